/*
 * Holds the fixed locale data for the application's locale code: the set of supported
 * language-country pairs, a default of en_US, and tables that turn a country or language code into
 * a EULA file, help page, trademarks page, news address or date pattern. Each table is a HashSet
 * or HashMap filled by an anonymous-subclass initializer while the class initializes, so every
 * field a table reads must already hold its value at that moment. Country-keyed tables take
 * upper-case codes as Locale.getCountry returns them, and language-keyed ones take lower-case
 * codes as Locale.getLanguage returns them. A code missing from a map yields null from get.
 */
package com.draratro.pmo.pmoa.application.locale;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Package-private, so only classes in this package can read these values; it declares no methods,
 * only static fields.
 */
class LocaleConst {

    /*********************************************************************************************
     * Locale
     *********************************************************************************************/

    public static final Locale LOCALE_EN_US = new Locale("en", "US");
    /**
     * The Locale constructor lower-cases the language and upper-cases the country, and equals also
     * compares script, variant and extensions. So new Locale("EN", "us") equals LOCALE_EN_US, but
     * a locale carrying a variant or script does not.
     */
    public static final Locale LOCALE_EN_CA = new Locale("en", "CA");
    public static final Locale LOCALE_FR_CA = new Locale("fr", "CA");
    public static final Locale LOCALE_EN_GB = new Locale("en", "GB");
    public static final Locale LOCALE_FR_FR = new Locale("fr", "FR");
    public static final Locale LOCALE_DE_DE = new Locale("de", "DE");
    public static final Locale LOCALE_JA_JP = new Locale("ja", "JP");
    public static final Locale LOCALE_EN_MX = new Locale("en", "MX");
    public static final Locale LOCALE_FR_BE = new Locale("fr", "BE");
    public static final Locale LOCALE_NL_BE = new Locale("nl", "BE");
    public static final Locale LOCALE_NL_NL = new Locale("nl", "NL");
    public static final Locale LOCALE_IT_IT = new Locale("it", "IT");
    public static final Locale LOCALE_ES_ES = new Locale("es", "ES");
    public static final Locale LOCALE_RU_RU = new Locale("ru", "RU");
    public static final Locale LOCALE_EN_IE = new Locale("en", "IE");
    public static final Locale LOCALE_EN_SE = new Locale("en", "SE");
    public static final Locale LOCALE_SV_SE = new Locale("sv", "SE");
    public static final Locale LOCALE_EN_DK = new Locale("en", "DK");
    public static final Locale LOCALE_DA_DK = new Locale("da", "DK");
    public static final Locale LOCALE_EN_FI = new Locale("en", "FI");
    public static final Locale LOCALE_FI_FI = new Locale("fi", "FI");
    public static final Locale LOCALE_EN_NO = new Locale("en", "NO");
    public static final Locale LOCALE_NB_NO = new Locale("nb", "NO");
    public static final Locale LOCALE_EN_AU = new Locale("en", "AU");
    public static final Locale LOCALE_EN_NZ = new Locale("en", "NZ");
    public static final Locale LOCALE_EN_TW = new Locale("en", "TW");
    public static final Locale LOCALE_ZH_TW = new Locale("zh", "TW");
    public static final Locale LOCALE_EN_HK = new Locale("en", "HK");
    public static final Locale LOCALE_ZH_HK = new Locale("zh", "HK");
    public static final Locale LOCALE_DE_AT = new Locale("de", "AT");
    public static final Locale LOCALE_EN_BR = new Locale("en", "BR");
    public static final Locale LOCALE_PT_BR = new Locale("pt", "BR");
    public static final Locale LOCALE_EN_IN = new Locale("en", "IN");
    public static final Locale LOCALE_ES_MX = new Locale("es", "MX");
    public static final Locale LOCALE_EN_PL = new Locale("en", "PL");
    public static final Locale LOCALE_PL_PL = new Locale("pl", "PL");
    public static final Locale LOCALE_EN_SG = new Locale("en", "SG");
    public static final Locale LOCALE_FR_CH = new Locale("fr", "CH");
    public static final Locale LOCALE_DE_CH = new Locale("de", "CH");
    public static final Locale LOCALE_IT_CH = new Locale("it", "CH");

    /**
     * Tests membership by Locale.equals on the whole locale, so en_US matches while plain en or
     * en_ZA does not. The LOCALE_ fields are not compile-time constants; they are assigned in
     * declaration order, so a Locale constant moved below this field would be added here as null.
     * HashSet keeps no insertion order, so iterating it does not follow the alphabetical list
     * below.
     */
    public static final HashSet<Locale> SUPPORTED_LOCALE = new HashSet<Locale>() {
        // The anonymous subclass of a Serializable HashSet is itself serializable and so declares
        // its own serialVersionUID; the same holds for each map below.
        private static final long serialVersionUID = 1L;
        {
            // 値はアルファベット順
            add(LOCALE_DA_DK);
            add(LOCALE_DE_AT);
            add(LOCALE_DE_CH);
            add(LOCALE_DE_DE);
            add(LOCALE_EN_AU);
            add(LOCALE_EN_BR);
            add(LOCALE_EN_CA);
            add(LOCALE_EN_DK);
            add(LOCALE_EN_FI);
            add(LOCALE_EN_GB);
            add(LOCALE_EN_HK);
            add(LOCALE_EN_IE);
            add(LOCALE_EN_IN);
            add(LOCALE_EN_MX);
            add(LOCALE_EN_NO);
            add(LOCALE_EN_NZ);
            add(LOCALE_EN_PL);
            add(LOCALE_EN_SE);
            add(LOCALE_EN_SG);
            add(LOCALE_EN_TW);
            add(LOCALE_EN_US);
            add(LOCALE_ES_ES);
            add(LOCALE_ES_MX);
            add(LOCALE_FI_FI);
            add(LOCALE_FR_BE);
            add(LOCALE_FR_CA);
            add(LOCALE_FR_CH);
            add(LOCALE_FR_FR);
            add(LOCALE_IT_CH);
            add(LOCALE_IT_IT);
            add(LOCALE_JA_JP);
            add(LOCALE_NB_NO);
            add(LOCALE_NL_BE);
            add(LOCALE_NL_NL);
            add(LOCALE_PL_PL);
            add(LOCALE_PT_BR);
            add(LOCALE_RU_RU);
            add(LOCALE_SV_SE);
            add(LOCALE_ZH_HK);
            add(LOCALE_ZH_TW);
        }
    };

    /**
     * Both arguments are read by qualified name before their declarations. This compiles and
     * yields en and US only because DEFAULT_LANGUAGE and DEFAULT_COUNTRY are constant variables,
     * whose values are inlined at compile time. If either were computed at run time, this line
     * would pass null, which the Locale constructor rejects with a NullPointerException. The
     * result equals LOCALE_EN_US, so SUPPORTED_LOCALE contains it and DATE_FORMATS maps it to
     * DATE_MM_DD_YYYY.
     */
    public static final Locale DEFAULT_LOCALE = new Locale(LocaleConst.DEFAULT_LANGUAGE, LocaleConst.DEFAULT_COUNTRY);

    /*********************************************************************************************
     * Default Country/Language
     *********************************************************************************************/

    public static final String DEFAULT_COUNTRY = LocaleConst.COUNTRY_UNITED_STATES;
    public static final String DEFAULT_LANGUAGE = LocaleConst.LANGUAGE_ENGLISH;

    /*********************************************************************************************
     * EULA
     *********************************************************************************************/

    public static final String EULA_PATH = "file:///android_asset/eula/";

    /**
     * A file name under EULA_PATH shared by AU, IN, IE, NZ, SG and GB, which have no file of their
     * own.
     */
    public static final String EULA_ANYWHERE = "Sony_EULA_INTERNATIONAL_ENG.html";

    /**
     * Maps an upper-case country code to a file name that is appended to EULA_PATH, which ends in
     * a slash, to give an asset URL in the eula folder. All 27 COUNTRY_ codes have an entry, so
     * the country of every supported locale resolves, and any other country gets null. Some keys
     * share a file: AT uses the Germany file and MX the Spain file. The COUNTRY_ keys are declared
     * further down, but as String constants their values are already inlined here.
     */
    public static final HashMap<String, String> EULA_FILE_NAMES = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(COUNTRY_AUSTRIA, "Sony_EULA_Germany.html");
            put(COUNTRY_AUSTRALIA, EULA_ANYWHERE);
            put(COUNTRY_BELGIUM, "Sony_EULA_Belgium.html");
            put(COUNTRY_BRAZIL, "Sony_EULA_Brazil.html");
            put(COUNTRY_CANADA, "Sony_EULA_Canada.html");
            put(COUNTRY_DENMARK, "Sony_EULA_Denmark.html");
            put(COUNTRY_FINLAND, "Sony_EULA_Finland.html");
            put(COUNTRY_FRANCE, "Sony_EULA_France.html");
            put(COUNTRY_GERMANY, "Sony_EULA_Germany.html");
            put(COUNTRY_HONG_KONG, "Sony_EULA_Hong_Kong.html");
            put(COUNTRY_INDIA, EULA_ANYWHERE);
            put(COUNTRY_IRELAND, EULA_ANYWHERE);
            put(COUNTRY_ITALY, "Sony_EULA_Italy.html");
            put(COUNTRY_JAPAN, "Sony_EULA_JP.html");
            put(COUNTRY_MEXICO, "Sony_EULA_Spain.html");
            put(COUNTRY_NETHERLANDS, "Sony_EULA_Netherlands.html");
            put(COUNTRY_NEW_ZEALAND, EULA_ANYWHERE);
            put(COUNTRY_NORWAY, "Sony_EULA_Norway.html");
            put(COUNTRY_POLAND, "Sony_EULA_Poland.html");
            put(COUNTRY_RUSSIA, "Sony_EULA_Russian.html");
            put(COUNTRY_SINGAPORE, EULA_ANYWHERE);
            put(COUNTRY_SPAIN, "Sony_EULA_Spain.html");
            put(COUNTRY_SWEDEN, "Sony_EULA_Sweden.html");
            put(COUNTRY_SWITZERLAND, "Sony_EULA_Switzerland.html");
            put(COUNTRY_TAIWAN, "Sony_EULA_Taiwan.html");
            put(COUNTRY_UNITED_KINGDOM, EULA_ANYWHERE);
            put(COUNTRY_UNITED_STATES, "Sony_EULA_US.html");
        }
    };

    /*********************************************************************************************
     * External Service Link Url
     *********************************************************************************************/

    // Learn More (PMOアプリとしてのキャンペーン用ページ)
    public static final String PMO_LEARN_MORE_URL = "http://guide.playmemoriesonline.com/learnmore/index.html";

    // Privacy Policy (PMOアプリとして遷移するPrivacy Policy)
    public static final String PMO_PRIVACY_POLICY_URL = "http://guide.playmemoriesonline.com/link/tospp/pmopp.html";

    // Environment: Event Detection
    public static final String EVENT_DETECTION_HINT_URL = "http://guide.playmemoriesonline.com/link/app/eventdetection.html";

    // Environment: New Information(News)
    public static final String NEW_INFORMATION_URL = "http://guide.playmemoriesonline.com/link/app/group.html";

    // Environment: PMOへのログインヒント
    public static final String PMO_CAMPAIGN_URL = "http://guide.playmemoriesonline.com/link/app/b69fh5zba4agxgy.html";

    // SSプレゼンテーション：NFCご利用上のご注意
    public static final String SS_NFC_NOTES_URL = "http://guide.playmemoriesonline.com/link/app/nfcinfo.html";

    // SSプレゼンテーション：SSのご利用方法について
    public static final String SS_USAGE_URL = "http://guide.playmemoriesonline.com/link/app/group.html";

    /*********************************************************************************************
     * Help Url
     *********************************************************************************************/

    public static final String SHARE_HELP_FILE = "android-share.html#hint";

    /**
     * A page name appended to a HELP_ base URL, each of which ends in a slash; SHARE_HELP_FILE
     * likewise carries the hint fragment after its page name.
     */
    public static final String HELP_FILE = "android.html";

    public static final String HELP_JAPANESE = "http://guide.playmemoriesonline.com/help/ja/mobile/";
    public static final String HELP_ENGLISH = "http://guide.playmemoriesonline.com/help/en/mobile/";
    public static final String HELP_GERMAN = "http://guide.playmemoriesonline.com/help/de/mobile/";
    public static final String HELP_FRENCH = "http://guide.playmemoriesonline.com/help/fr/mobile/";
    public static final String HELP_DUTCH = "http://guide.playmemoriesonline.com/help/nl/mobile/";
    public static final String HELP_ITALIAN = "http://guide.playmemoriesonline.com/help/it/mobile/";
    public static final String HELP_RUSSIAN = "http://guide.playmemoriesonline.com/help/ru/mobile/";
    public static final String HELP_SWEDISH = "http://guide.playmemoriesonline.com/help/sv/mobile/";
    public static final String HELP_DANISH = "http://guide.playmemoriesonline.com/help/da/mobile/";
    public static final String HELP_FINNISH = "http://guide.playmemoriesonline.com/help/fi/mobile/";
    /**
     * The path segment here is no, while the matching map key, LANGUAGE_NORWEGIAN, is nb, so path
     * segments cannot be derived from the keys; the traditional Chinese path below likewise
     * differs from its key zh.
     */
    public static final String HELP_NORWEGIAN = "http://guide.playmemoriesonline.com/help/no/mobile/";
    public static final String HELP_CHINESE_TRADITIONAL = "http://guide.playmemoriesonline.com/help/zh-Hant/mobile/";
    public static final String HELP_SPANISH = "http://guide.playmemoriesonline.com/help/es/mobile/";
    public static final String HELP_SPANISH_MEXICO = "http://guide.playmemoriesonline.com/help/es-XL/mobile/";
    public static final String HELP_POLISH = "http://guide.playmemoriesonline.com/help/pl/mobile/";
    public static final String HELP_PORTUGUESE = "http://guide.playmemoriesonline.com/help/pt/mobile/";      //ポルトガル語対応サーバ

    public static final String HELP_ANYWHERE = "http://guide.playmemoriesonline.com/help/en/mobile/";

    /**
     * Keyed by the lower-case language code only, so the country never changes the result: es_ES
     * and es_MX both get HELP_SPANISH, and any zh locale gets the traditional Chinese page. One
     * entry exists for each of the 15 LANGUAGE_ constants, and get returns null for any other
     * language, such as ko.
     */
    public static final HashMap<String, String> HELP_URLS = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(LANGUAGE_ENGLISH, HELP_ENGLISH);
            put(LANGUAGE_GERMAN, HELP_GERMAN);
            put(LANGUAGE_FRENCH, HELP_FRENCH);
            put(LANGUAGE_JAPANESE, HELP_JAPANESE);
            put(LANGUAGE_DUTCH, HELP_DUTCH);
            put(LANGUAGE_ITALIAN, HELP_ITALIAN);
            put(LANGUAGE_RUSSIAN, HELP_RUSSIAN);
            put(LANGUAGE_SWEDISH, HELP_SWEDISH);
            put(LANGUAGE_DANISH, HELP_DANISH);
            put(LANGUAGE_FINNISH, HELP_FINNISH);
            put(LANGUAGE_NORWEGIAN, HELP_NORWEGIAN);
            put(LANGUAGE_CHINESE_TRADITIONAL, HELP_CHINESE_TRADITIONAL);
            put(LANGUAGE_SPANISH, HELP_SPANISH);
            put(LANGUAGE_POLISH, HELP_POLISH);
            put(LANGUAGE_PORTUGUESE, HELP_PORTUGUESE);
        }
    };

    /*********************************************************************************************
     * Trademarks Url
     *********************************************************************************************/

    public static final String TRADEMARKS_JAPANESE = "file:///android_asset/trademarks/Trademarks_Japanese.html";
    public static final String TRADEMARKS_ENGLISH = "file:///android_asset/trademarks/Trademarks_English.html";
    public static final String TRADEMARKS_GERMAN = "file:///android_asset/trademarks/Trademarks_German.html";
    public static final String TRADEMARKS_FRENCH = "file:///android_asset/trademarks/Trademarks_French.html";
    public static final String TRADEMARKS_DUTCH = "file:///android_asset/trademarks/Trademarks_Dutch.html";
    public static final String TRADEMARKS_ITALIAN = "file:///android_asset/trademarks/Trademarks_Italian.html";
    public static final String TRADEMARKS_RUSSIAN = "file:///android_asset/trademarks/Trademarks_Russian.html";
    public static final String TRADEMARKS_SWEDISH = "file:///android_asset/trademarks/Trademarks_Swedish.html";
    public static final String TRADEMARKS_DANISH = "file:///android_asset/trademarks/Trademarks_Danish.html";
    public static final String TRADEMARKS_FINNISH = "file:///android_asset/trademarks/Trademarks_Finnish.html";
    public static final String TRADEMARKS_NORWEGIAN = "file:///android_asset/trademarks/Trademarks_Norwegian.html";
    public static final String TRADEMARKS_CHINESE_TRADITIONAL = "file:///android_asset/trademarks/Trademarks_Chinese_Traditional.html";
    public static final String TRADEMARKS_SPANISH = "file:///android_asset/trademarks/Trademarks_Spanish.html";
    public static final String TRADEMARKS_SPANISH_MEXICO = "file:///android_asset/trademarks/Trademarks_Spanish_LatinAmerica.html";
    public static final String TRADEMARKS_POLISH = "file:///android_asset/trademarks/Trademarks_Polish.html";
    public static final String TRADEMARKS_PORTUGUESE = "file:///android_asset/trademarks/Trademarks_Portuguese.html";

    /**
     * The same String as TRADEMARKS_ENGLISH. Like every trademarks value, it is a full asset URL
     * that needs no base prepended, unlike the EULA file names.
     */
    public static final String TRADEMARKS_ANYWHERE = TRADEMARKS_ENGLISH;

    /**
     * Language-keyed with the same 15 keys as HELP_URLS, but each value is a complete asset URL.
     */
    public static final HashMap<String, String> TRADEMARKS_FILES = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(LANGUAGE_ENGLISH, TRADEMARKS_ENGLISH);
            put(LANGUAGE_GERMAN, TRADEMARKS_GERMAN);
            put(LANGUAGE_FRENCH, TRADEMARKS_FRENCH);
            put(LANGUAGE_JAPANESE, TRADEMARKS_JAPANESE);
            put(LANGUAGE_DUTCH, TRADEMARKS_DUTCH);
            put(LANGUAGE_ITALIAN, TRADEMARKS_ITALIAN);
            put(LANGUAGE_RUSSIAN, TRADEMARKS_RUSSIAN);
            put(LANGUAGE_SWEDISH, TRADEMARKS_SWEDISH);
            put(LANGUAGE_DANISH, TRADEMARKS_DANISH);
            put(LANGUAGE_FINNISH, TRADEMARKS_FINNISH);
            put(LANGUAGE_NORWEGIAN, TRADEMARKS_NORWEGIAN);
            put(LANGUAGE_CHINESE_TRADITIONAL, TRADEMARKS_CHINESE_TRADITIONAL);
            put(LANGUAGE_SPANISH, TRADEMARKS_SPANISH);
            put(LANGUAGE_POLISH, TRADEMARKS_POLISH);
            put(LANGUAGE_PORTUGUESE, TRADEMARKS_PORTUGUESE);
        }
    };

    /*********************************************************************************************
     * Information Url
     *********************************************************************************************/

    public static final String INFORMATION_FEED_FILE = "rss.xml";

    public static final String INFORMATION_JAPANESE = "http://blog.playmemoriesonline.com/ja_jp/";
    public static final String INFORMATION_ENGLISH = "http://blog.playmemoriesonline.com/en_ww/";

    /**
     * Only ja and en are mapped, so every other language gets null from get. Each value ends in a
     * slash, so a file name such as INFORMATION_FEED_FILE can be appended directly, for example
     * INFORMATION_ENGLISH followed by rss.xml.
     */
    public static final HashMap<String, String> INFORMATION_URLS = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(LANGUAGE_JAPANESE, INFORMATION_JAPANESE);
            put(LANGUAGE_ENGLISH, INFORMATION_ENGLISH);
        }
    };

    /**
     * An all-regions address with a path different from both mapped values; it is not in
     * INFORMATION_URLS.
     */
    public static final String INFORMATION_ANYWHERE = "http://blog.playmemoriesonline.com/all_ww/";

    /**
     * Two-letter upper-case country codes that key EULA_FILE_NAMES. As String constants they are
     * inlined into the initializers above, which is why those can name them before this
     * declaration.
     */
    public static final String COUNTRY_JAPAN = "JP";
    public static final String COUNTRY_UNITED_STATES = "US";
    public static final String COUNTRY_CANADA = "CA";
    public static final String COUNTRY_UNITED_KINGDOM = "GB";
    public static final String COUNTRY_FRANCE = "FR";
    public static final String COUNTRY_GERMANY = "DE";
    public static final String COUNTRY_SPAIN = "ES";
    public static final String COUNTRY_ITALY = "IT";
    public static final String COUNTRY_AUSTRALIA = "AU";
    public static final String COUNTRY_MEXICO = "MX";
    public static final String COUNTRY_BELGIUM = "BE";
    public static final String COUNTRY_NETHERLANDS = "NL";
    public static final String COUNTRY_RUSSIA = "RU";
    public static final String COUNTRY_IRELAND = "IE";
    public static final String COUNTRY_SWEDEN = "SE";
    public static final String COUNTRY_DENMARK = "DK";
    public static final String COUNTRY_FINLAND = "FI";
    public static final String COUNTRY_NORWAY = "NO";
    public static final String COUNTRY_NEW_ZEALAND = "NZ";
    public static final String COUNTRY_SINGAPORE = "SG";
    public static final String COUNTRY_TAIWAN = "TW";
    public static final String COUNTRY_HONG_KONG = "HK";
    public static final String COUNTRY_AUSTRIA = "AT";
    public static final String COUNTRY_BRAZIL = "BR";
    public static final String COUNTRY_INDIA = "IN";
    public static final String COUNTRY_POLAND = "PL";
    public static final String COUNTRY_SWITZERLAND = "CH";


    /**
     * Lower-case language codes that key HELP_URLS, TRADEMARKS_FILES and INFORMATION_URLS; like
     * the country codes, they are inlined into those initializers.
     */
    public static final String LANGUAGE_JAPANESE = "ja";
    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_GERMAN = "de";
    public static final String LANGUAGE_FRENCH = "fr";
    public static final String LANGUAGE_DUTCH = "nl";
    public static final String LANGUAGE_ITALIAN = "it";
    public static final String LANGUAGE_RUSSIAN = "ru";
    public static final String LANGUAGE_SWEDISH = "sv";
    public static final String LANGUAGE_DANISH = "da";
    public static final String LANGUAGE_FINNISH = "fi";
    /**
     * This is nb, the language LOCALE_NB_NO carries; a locale built with no as its language would
     * not match this key.
     */
    public static final String LANGUAGE_NORWEGIAN = "nb";
    public static final String LANGUAGE_CHINESE_TRADITIONAL = "zh";
    public static final String LANGUAGE_SPANISH = "es";
    public static final String LANGUAGE_POLISH = "pl";
    public static final String LANGUAGE_PORTUGUESE = "pt";

    /*********************************************************************************************
     * Date format
     *********************************************************************************************/

    public static final String DATE_YYYY_MM_DD = "%1$d-%2$02d-%3$02d";
    /**
     * Every pattern takes the same three int arguments, year, month and day, and reorders them by
     * position index. String.format(DATE_MM_DD_YYYY, 123, 4, 5) gives 04-05-123: month and day are
     * padded to two digits, the year is printed unpadded, and each number appears exactly as
     * passed. A non-integer argument makes String.format throw IllegalFormatConversionException.
     */
    public static final String DATE_MM_DD_YYYY = "%2$02d-%3$02d-%1$d";
    /**
     * Uses the same arguments with the day first: (123, 4, 5) gives 05-04-123.
     */
    public static final String DATE_DD_MM_YYYY = "%3$02d-%2$02d-%1$d";
    /**
     * An alias of the month-first pattern; DATE_FORMATS holds no fallback itself, so a locale
     * missing from it gets null.
     */
    public static final String DATE_DEFAULT = DATE_MM_DD_YYYY;

    /**
     * Keyed by the whole Locale like SUPPORTED_LOCALE, with an entry for each of its 40 locales,
     * so contains on the set and get here agree for every supported locale. This initializer also
     * reads LOCALE_ fields, which are assigned earlier in declaration order.
     */
    public static final HashMap<Locale, String> DATE_FORMATS = new HashMap<Locale, String>() {
        private static final long serialVersionUID = 1L;

        {
            // LocaleConst.SUPPORTED_LOCALE に記述されている順番に記述する。　値はアルファベット順
            put(LOCALE_DA_DK, DATE_DD_MM_YYYY);
            put(LOCALE_DE_AT, DATE_DD_MM_YYYY);
            put(LOCALE_DE_CH, DATE_DD_MM_YYYY);
            put(LOCALE_DE_DE, DATE_DD_MM_YYYY);
            put(LOCALE_EN_AU, DATE_DD_MM_YYYY);
            // en_BR is month first while pt_BR below is day first, because the pattern is chosen
            // per language-country pair, not per country.
            put(LOCALE_EN_BR, DATE_MM_DD_YYYY);
            put(LOCALE_EN_CA, DATE_MM_DD_YYYY);
            put(LOCALE_EN_DK, DATE_DD_MM_YYYY);
            put(LOCALE_EN_FI, DATE_DD_MM_YYYY);
            put(LOCALE_EN_GB, DATE_DD_MM_YYYY);
            // en_HK, like en_TW below, is year first, the same as the zh locale of that country.
            put(LOCALE_EN_HK, DATE_YYYY_MM_DD);
            put(LOCALE_EN_IE, DATE_DD_MM_YYYY);
            put(LOCALE_EN_IN, DATE_DD_MM_YYYY);
            put(LOCALE_EN_MX, DATE_DD_MM_YYYY);
            put(LOCALE_EN_NO, DATE_DD_MM_YYYY);
            put(LOCALE_EN_NZ, DATE_DD_MM_YYYY);
            put(LOCALE_EN_PL, DATE_MM_DD_YYYY);
            put(LOCALE_EN_SE, DATE_DD_MM_YYYY);
            put(LOCALE_EN_SG, DATE_DD_MM_YYYY);
            put(LOCALE_EN_TW, DATE_YYYY_MM_DD);
            put(LOCALE_EN_US, DATE_MM_DD_YYYY);
            put(LOCALE_ES_ES, DATE_DD_MM_YYYY);
            put(LOCALE_ES_MX, DATE_DD_MM_YYYY);
            put(LOCALE_FI_FI, DATE_DD_MM_YYYY);
            put(LOCALE_FR_BE, DATE_DD_MM_YYYY);
            put(LOCALE_FR_CA, DATE_MM_DD_YYYY);
            put(LOCALE_FR_CH, DATE_DD_MM_YYYY);
            put(LOCALE_FR_FR, DATE_DD_MM_YYYY);
            put(LOCALE_IT_CH, DATE_DD_MM_YYYY);
            put(LOCALE_IT_IT, DATE_DD_MM_YYYY);
            put(LOCALE_JA_JP, DATE_YYYY_MM_DD);
            put(LOCALE_NB_NO, DATE_DD_MM_YYYY);
            put(LOCALE_NL_BE, DATE_DD_MM_YYYY);
            put(LOCALE_NL_NL, DATE_DD_MM_YYYY);
            // pl_PL is year first, unlike the month-first en_PL above.
            put(LOCALE_PL_PL, DATE_YYYY_MM_DD);
            put(LOCALE_PT_BR, DATE_DD_MM_YYYY);
            put(LOCALE_RU_RU, DATE_DD_MM_YYYY);
            put(LOCALE_SV_SE, DATE_DD_MM_YYYY);
            put(LOCALE_ZH_HK, DATE_YYYY_MM_DD);
            put(LOCALE_ZH_TW, DATE_YYYY_MM_DD);
        }
    };


}
