/*
 * Checks StringParser's two readers of the camera's replies, which hold one var assignment per
 * line and may end lines with \r\n or \n. getKeyValueMap stores every key with its value, empty
 * values included, and returns how many it read. getStringList keeps only non-empty values, in
 * reply order. Text without any keys, null passed to the map reader and an empty string passed to
 * the list reader all give 0 and leave the target untouched.
 */
package com.selnelor.cameralib;

import com.selnelor.cameralib.utils.StringParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** StringParser on the camera's `var key="value";` replies. */
public class StringParserTest {

    @Test
    public void keyValueMapReadsEveryKeyEmptyValuesToo() {
        Map<String, String> map = new TreeMap<>();
        String reply = "var sdstate=\"SDOK\";\r\nvar total=\"29810 MB\";\nvar used=\"\";\r\n";
        // Trace: three var lines give three keys, and used maps to an empty string rather than
        // being dropped.
        assertEquals(3, StringParser.getKeyValueMap(reply, map));
        assertEquals("SDOK", map.get("sdstate"));
        assertEquals("29810 MB", map.get("total"));
        assertEquals("", map.get("used"));
    }

    @Test
    public void replyWithoutKeysGivesNothing() {
        Map<String, String> map = new TreeMap<>();
        assertEquals(0, StringParser.getKeyValueMap("<html>404</html>", map));
        assertEquals(0, StringParser.getKeyValueMap(null, map));
        assertTrue(map.isEmpty());
        List<String> list = new ArrayList<>();
        assertEquals(0, StringParser.getStringList("", list));
        assertTrue(list.isEmpty());
    }

    @Test
    public void stringListKeepsOrderAndSkipsEmptyValues() {
        List<String> list = new ArrayList<>();
        String reply = "var name0=\"DCIM/A.JPG\";\r\nvar name1=\"\";\r\nvar name2=\"DCIM/B.MP4\";\r\n";
        // Trace: name1 is empty, so only two of the three values are kept, and the count is 2.
        assertEquals(2, StringParser.getStringList(reply, list));
        assertEquals(List.of("DCIM/A.JPG", "DCIM/B.MP4"), list);
    }
}
