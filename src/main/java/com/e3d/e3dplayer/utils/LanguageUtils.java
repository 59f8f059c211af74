/*
 * Picks the app's display language from the device locale and applies it to the app resources.
 * setLanguage maps the system locale to a short code and stores it in shared preferences.
 * getLanguage reads that stored code back, getCurrentLocale turns it into a Locale, and
 * setLangauge writes that Locale into a Context's resource configuration. initLanguage runs these
 * steps in store-then-apply order. A shared list of code and display-name pairs is rebuilt from
 * string resources each time it is requested, so the names follow the language currently applied.
 */
package com.e3d.e3dplayer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.pelvevik.base.BaseApplication;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 支持的多语言工具类
 */
public class LanguageUtils {

    /**
     * Preference key under which the current short language code is stored.
     */
    private static final String LANGUAGE_SP_KEY = "LANGUAGE_SP_KEY";//缓存的语言key


    public static final String KO = "KR";
    public static final String EN = "EN";
    public static final String JA = "JA";
    public static final String CN = "CN";
    public static final String TC = "TC";

    /**
     * Maps each short code to the Locale it selects. Its keys are the codes getCurrentLocale
     * accepts directly. The languages of its values decide whether a system locale counts as
     * supported.
     */
    private static HashMap<String, Locale> supportLanguage = new HashMap<String, Locale>(4) {
        {
            put(KO, Locale.KOREAN);
            put(EN, Locale.ENGLISH);
            put(JA, Locale.JAPAN);
            put(CN, Locale.SIMPLIFIED_CHINESE);
            put(TC, Locale.TRADITIONAL_CHINESE);
        }
    };
    /**
     * Shared, mutable list filled by getLanduageLists; every call clears and refills it, so a
     * reference held elsewhere changes along with it.
     */
    public static List<LangaugeBean> landuageLists = new ArrayList<>();

    /**
     * Names come from the app's current resources, so calling this after a locale change gives
     * names in the new language; the order is simplified Chinese, traditional Chinese, English,
     * Japanese, Korean.
     */
    public static List<LangaugeBean> getLanduageLists() {
        landuageLists.clear();
        landuageLists.add(new LangaugeBean(getString(AppE3D.getInstance(), R.string.chinese_simpli), CN));
        landuageLists.add(new LangaugeBean(getString(AppE3D.getInstance(), R.string.traditional_chinese), TC));
        landuageLists.add(new LangaugeBean(getString(AppE3D.getInstance(), R.string.english), EN));
        landuageLists.add(new LangaugeBean(getString(AppE3D.getInstance(), R.string.japanese), JA));
        landuageLists.add(new LangaugeBean(getString(AppE3D.getInstance(), R.string.korean), KO));
        return landuageLists;
    }

    static {
        // Runs at class load, so AppE3D.getInstance() must already return the application before
        // this class is first used.
        getLanduageLists();
    }

    public static void initLanguage() {
        setLanguage();
        setLangauge(AppE3D.getInstance());
    }

    /**
     * Pairs a display name with its short code, e.g. the simplified-Chinese name with CN.
     */
    public static class LangaugeBean {

        public String name;
        public String value;

        public LangaugeBean(String name, String value) {
            this.name = name;
            this.value = value;
        }


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * 获取语言名称
     */
    public static String getCurrentLanguageName() {
        String value = getLanguage();
        // Rebuilds the shared list before searching, so the returned name is in the language
        // currently applied.
        for (LangaugeBean langaugeBean : getLanduageLists()) {
            if (value.equals(langaugeBean.getValue())) {
                return langaugeBean.getName();
            }
        }
        // Reached when the stored code is none of the five listed codes.
        return "";
    }

    /**
     * sp中获取 没有则取系统的
     */
    public static void setLangauge(Context mContext) {
        //默认中文
        Locale currentLocale = getCurrentLocale();
        // The Configuration returned here is changed in place and then pushed back with
        // updateConfiguration, so later resource lookups through this Context use currentLocale.
        Resources res = mContext.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(currentLocale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * 获取string
     */
    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * sp中获取 没有则取系统的 或者不支持的 返回中文
     */
    public static Locale getCurrentLocale() {
        String language = getLanguage();
        Locale locale = null;
        // A stored code that is a key of supportLanguage resolves straight to its Locale, e.g. TC
        // gives TRADITIONAL_CHINESE.
        if (supportLanguage.containsKey(language)) {
            locale = supportLanguage.get(language);
        } else {
            // Otherwise the system locale is kept as is if its language matches any supported
            // Locale's language, with the country ignored, so ja-JP passes. If nothing matches,
            // simplified Chinese is used.
            Locale systemLocal = getSystemLocal();

            String stLanguage = systemLocal.getLanguage();
            boolean isSupport = false;
            for (String key : supportLanguage.keySet()) {
                String lncLanguage = supportLanguage.get(key).getLanguage();
                if (TextUtils.equals(lncLanguage, stLanguage)) {
                    locale = systemLocal;
                    isSupport = true;
                    break;
                }
            }
            if (!isSupport) {
                locale = Locale.SIMPLIFIED_CHINESE;
            }
        }
        return locale;
    }


    public static Locale getSystemLocal() {
        // Resources.getSystem() reflects the device settings rather than the app's overridden
        // configuration, so this returns the user's first preferred locale even after setLangauge
        // has run.
        Configuration config = Resources.getSystem().getConfiguration();
        return config.getLocales().get(0);
    }

    /**
     * 转成支持的简单表示
     */
    public static String getLanguage() {
        // setLanguage runs first and overwrites the stored code with one derived from the system
        // locale, so the value read below is that freshly stored code; EN is only the default for
        // an absent key.
        setLanguage();
        String language = (String) SPUtils.get(BaseApplication.AppContext, LANGUAGE_SP_KEY, EN);
        String newLanguage = language;
        // Longer locale-style values are mapped to the short codes; any other value is returned
        // unchanged.
        if ("zh_CN".equals(language)) {
            newLanguage = CN;
        } else if ("zh_FT".equals(language)) {
            newLanguage = TC;
        } else if ("en".equals(language)) {
            newLanguage = EN;
        } else if ("ja".equals(language)) {
            newLanguage = JA;
        } else if (language.equals("ko")) {
            newLanguage = KO;
        }
        return newLanguage;
    }

    /**
     * 目前只支持 中 繁 英 日/韩
     * 其中的中:要分清楚 繁体默认中文地区繁体要分清繁体和简体，其他地区一律统一都是英文
     */
    public static void setLanguage() {
        Locale systemLocal = getSystemLocal();
        String language = systemLocal.getLanguage();
        String country = systemLocal.getCountry();
        LogUtil.e("huang==language==" + language);
        LogUtil.e("huang==language==" + country);

        // Every language other than Chinese, Japanese and Korean included, maps to EN. Chinese
        // maps to CN only with country CN; zh-TW, zh-HK or zh with no country give TC.
        String newLanguage = EN;
        if ("zh".equals(language)) {
            newLanguage = CN;
            if (!"CN".equals(country)) {
                newLanguage = TC;
            }
        }
        SPUtils.put(BaseApplication.AppContext, LANGUAGE_SP_KEY, newLanguage);
    }
}
