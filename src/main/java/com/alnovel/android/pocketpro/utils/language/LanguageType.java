/*
 * Holds the display strings that serve both as the stored language keys and as the names shown for
 * choices, plus the list of choices actually offered.
 */
package com.alnovel.android.pocketpro.utils.language;

import java.util.ArrayList;

/**
 * 语种标识类
 */
public class LanguageType {
    /**
     * Each value is compared verbatim with the stored choice in getSetLanguageLocale, so editing a
     * string orphans users who saved the old text.
     */
    static final String LANGUAGE_FOLLOW_SYSTEM = "跟随系统";//跟随系统
    static final String LANGUAGE_EN = "English";//英文
    static final String LANGUAGE_CHINESE_SIMPLE = "简体中文";//中文简体
    static final String LANGUAGE_CHINESE_TRADITIONAL = "繁體中文";//中文繁体
    static final String LANGUAGE_JAPANESE = "日本語";//日语
    static final String LANGUAGE_RUSSIAN = "P\u0443\u0441\u0441\u043a\u0438\u0439";//俄语
    static final String LANGUAGE_GERMAN = "Deutsch";//德语
    static final String LANGUAGE_INDONESIAN = "Orang indonesia";//印尼语
    public static final String LANGUAGE_FRENCH = "Français";//法语
    static final String LANGUAGE_KOREA = "한국어";//韩语
    static final String LANGUAGE_SPANISH = "Español";//西班牙语

    private static ArrayList<String> languageList = new ArrayList<>();

    /**
     * Fills the shared list on the first call, French then English, and returns that same mutable
     * list, so a caller's changes persist for later calls.
     */
    public static ArrayList<String> getLanguageList() {
        //默认添加到集合
        if (languageList.isEmpty()) {
            languageList.add(LANGUAGE_FRENCH);
            languageList.add(LANGUAGE_EN);
        }
        return languageList;
    }
}
