/*
 * Maps the language choice stored through SPUtil to a Locale and applies it in one of two ways: by
 * building a context for an Activity's base context, or by rewriting the application's shared
 * resources configuration. saveSelectLanguage stores the choice and then calls changeLanguage,
 * which reads it back, so the save has to happen first. Both ways of applying it also call
 * Locale.setDefault, which changes default-locale formatting across the whole process.
 */
package com.alnovel.android.pocketpro.utils.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.alnovel.android.pocketpro.application.MyApplication;
import com.alnovel.android.pocketpro.utils.SPUtil;

import java.util.Locale;

public class LanguageManagerUtil {

    /**
     * 获取选择的语言，从SharedPreferences中取
     *
     * @param context 上下文
     * @return 当前选择的语言
     */
    public static String getSelectLanguage(Context context) {
        return SPUtil.getInstance(context)
                .getSelectLanguage();
    }

    /**
     * 获取当前设置的语言Locale
     *
     * @param context 上下文
     * @return 当前设置的语言Locale
     */
    public static Locale getSetLanguageLocale(Context context) {
        // The stored value must equal one of the LanguageType display strings exactly, character
        // for character; any other text falls through every branch to simplified Chinese.
        String selectLanguage = SPUtil.getInstance(context)
                .getSelectLanguage();
        // For follow-system, Locale.getDefault() returns whatever updateResources or
        // changeLanguage last passed to Locale.setDefault in this process, or the system locale if
        // neither has run yet.
        if (selectLanguage.equals(LanguageType.LANGUAGE_FOLLOW_SYSTEM)) {
            //如果是跟随系统，则取当前系统的语言（需要用户在默认中设置语言）
            return Locale.getDefault();
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_EN)) {//英文
            return Locale.ENGLISH;
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_CHINESE_SIMPLE)) {//简体中文
            return Locale.SIMPLIFIED_CHINESE;
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_CHINESE_TRADITIONAL)) {//繁体中文
            return Locale.TRADITIONAL_CHINESE;
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_JAPANESE)) {//日语
            return Locale.JAPANESE;
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_RUSSIAN)) {//俄语
            return new Locale("ru", "RU");
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_GERMAN)) {//德语
            return new Locale("de");
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_INDONESIAN)) {//印尼语
            return new Locale("id", "ID");
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_FRENCH)) {//法语
            return new Locale("fr", "FR");
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_KOREA)) {//韩语
            return new Locale("ko", "KR");
        } else if (selectLanguage.equals(LanguageType.LANGUAGE_SPANISH)) {//西班牙语
            return new Locale("es", "ES");
        }
        //默认为简体中文
        return Locale.SIMPLIFIED_CHINESE;
    }

    /**
     * 保存用户选择的语言到SharedPreferences
     *
     * @param language 要选择的语言标识
     */
    public static void saveSelectLanguage(Context context, String language) {
        //保存选择的语言
        SPUtil.getInstance(context)
                .saveLanguage(language);
        //切换语言环境
        changeLanguage(context);
    }

    /**
     * 切换语言之后需要把context设为切换后的语言
     */
    public static Context attachBaseContext(Context context) {
        // Meant for attachBaseContext overrides; the caller must use the returned context, because
        // on API 24 and up the passed one is left untouched.
        Locale locale = getSetLanguageLocale(context);
        return updateResources(context, locale);
    }

    /**
     * Copies the configuration so that on API 24+ the source resources stay unchanged and a new
     * context carries the locale; below 24 there is no new context, so the shared resources are
     * updated in place and the same context comes back.
     */
    private static Context updateResources(Context context, Locale locale) {
        //设置默认语言
        Locale.setDefault(locale);
        //获取resources
        Resources resources = context.getResources();
        //获取Configuration
        Configuration configuration = new Configuration(resources.getConfiguration());
        //版本24及以上单独处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //设置新的语言
            configuration.setLocale(locale);
            //更新context
            context = context.createConfigurationContext(configuration);
        } else {
            //设置新的语言
            configuration.locale = locale;
            //更新resources
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    /**
     * 切换当前context的语言
     *
     * @param context 上下文
     */
    public static void changeLanguage(Context context) {
        // Only the application context's resources change; the passed context is used just to read
        // the stored choice.
        Resources resources = MyApplication.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the live configuration object, not a copy, so the chained assignment below edits
        // it directly before updateConfiguration pushes it.
        Configuration configuration = resources.getConfiguration();
        //设置当前配置的语言
        Locale systemManagerLocal = configuration.locale = getSetLanguageLocale(context);
        //SDK 高于7.0，单独处理LocalList
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The list holds only the chosen locale, so it replaces the whole default locale list
            // for the process, not just its first entry.
            LocaleList localeList = new LocaleList(systemManagerLocal);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        }
        MyApplication.getContext().createConfigurationContext(configuration);
        Locale.setDefault(systemManagerLocal);
        //更新context的configuration
        resources.updateConfiguration(configuration, metrics);
    }

}
