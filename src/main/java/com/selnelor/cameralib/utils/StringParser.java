package com.selnelor.cameralib.utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the camera's CGI replies, one {@code var key="value";} entry per value.
 */
public class StringParser {
    private static final Pattern ENTRY = Pattern.compile("var\\s+([^\\s=]+)\\s*=\\s*\"([^\"\\r\\n]*)\"\\s*;");

    /**
     * Puts every key with its value (possibly empty) into map and returns how many entries were
     * read; 0 when the reply holds none or is null.
     */
    public static int getKeyValueMap(String content, Map<String, String> map) {
        if (content == null || map == null) {
            return 0;
        }
        int count = 0;
        Matcher matcher = ENTRY.matcher(content);
        while (matcher.find()) {
            map.put(matcher.group(1), matcher.group(2));
            count++;
        }
        return count;
    }

    /**
     * Adds the non-empty values, in reply order, to list and returns how many were added.
     */
    public static int getStringList(String content, List<String> list) {
        if (content == null || list == null) {
            return 0;
        }
        int count = 0;
        Matcher matcher = ENTRY.matcher(content);
        while (matcher.find()) {
            if (!matcher.group(2).isEmpty()) {
                list.add(matcher.group(2));
                count++;
            }
        }
        return count;
    }
}
