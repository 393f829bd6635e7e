/*
 * Resolves the app's display locale and formats locale-dependent text: help, trademark,
 * information and EULA pages, numbers, names, and dates. initAppLocale decides the locale, pushes
 * it into the app Resources, and caches it together with a snapshot of the JVM default locale in
 * two static fields. Every locale-aware method goes through getAppLocale or getDeviceLocale. These
 * re-run initAppLocale lazily when nothing is cached or the default locale has changed since the
 * snapshot, so callers never need to initialise first. Most date methods build their calendar in
 * GMT and format in UTC, so the date they show does not follow the device time zone.
 */
package com.draratro.pmo.pmoa.application.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.draratro.tablet.PersonalSpace.R;

public class LocaleUtil {

    /**
     * Log tag passed to PmoLog for the null-argument and invalid-month errors below.
     */
    private static final String TAG = "LocaleUtil";

    /**
     * Snapshot of Locale.getDefault() taken by the last initAppLocale call. The getters compare
     * the current default against it to detect a system language change and trigger
     * re-initialisation.
     */
    private static Locale sDeviceLocale = null;
    /**
     * Cached result of the last initAppLocale call, returned by getAppLocale. It stays null until
     * the first call with a Context.
     */
    private static Locale sAppLocale = null;

    /**
     * アプリ用のロケールを取得します.<br>
     * アプリのロケールは基本的にはシステムのロケールになります.<br>
     * システムのロケールがアプリ対応でない場合はアプリのデフォルトロケールになります.<br>
     */
    public static Locale initAppLocale(Context context) {

        // デバイスのロケールを保持
        sDeviceLocale = Locale.getDefault();

        // システムのロケールを取得
        Resources resources = context.getResources();
        // The app locale starts as LocaleConst.DEFAULT_LOCALE and is replaced only in the two
        // cases below. If the system locale has a country but is not in SUPPORTED_LOCALE, the
        // default remains.
        Configuration configuration = resources.getConfiguration();
        Locale systemLocale = configuration.locale;

        String systemCountry = systemLocale.getCountry();
        Locale appLocale = LocaleConst.DEFAULT_LOCALE;

        // CountryCodeを持たないシステムロケールの場合は再度生成
        if (!TextUtils.isEmpty(systemCountry)) {
            // システムのロケールが対応しているかチェック
            if (LocaleConst.SUPPORTED_LOCALE.contains(systemLocale)) {
                // SUPPORTED_LOCALE.contains uses Locale.equals, so language, country and variant
                // must all match exactly. For example, a supported fr-FR does not accept fr-CA.
                appLocale = systemLocale;
            }
        } else {
            // In this branch the language comes from a string resource rather than from the system
            // locale. The resulting locale is not checked against SUPPORTED_LOCALE.
            String systemLanguage = context.getString(R.string.locale_util_lang);
            String defaultCountry = Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH);
            appLocale = new Locale(systemLanguage, defaultCountry);
        }

        // アプリのConfigurationを更新
        Configuration config = new Configuration();
        config.locale = appLocale;
        // Replacing the Resources configuration makes later getString calls on this Context
        // resolve against the app locale. Passing null keeps the current display metrics.
        resources.updateConfiguration(config, null);

        // The cache is written last, after the configuration update, so getAppLocale never hands
        // out a locale that the Resources do not yet use.
        sAppLocale = appLocale;

        return appLocale;
    }

    /**
     * AppLocaleを取得する.
     */
    public static Locale getAppLocale(final Context context) {
        // Re-initialises when nothing is cached yet or when Locale.getDefault() differs from the
        // snapshot. The second case picks up a user language change without an app restart, at the
        // cost of calling updateConfiguration again.
        if (sAppLocale == null || !Locale.getDefault().equals(sDeviceLocale)) {
            initAppLocale(context);
        }

        return sAppLocale;
    }

    /**
     * DeviceLocaleを取得する.
     */
    private static Locale getDeviceLocale(final Context context) {
        // Uses the same staleness check as getAppLocale. initAppLocale refreshes both fields, so
        // the device locale and the app locale stay consistent with each other.
        if (sDeviceLocale == null || !Locale.getDefault().equals(sDeviceLocale)) {
            initAppLocale(context);
        }

        return sDeviceLocale;
    }

    /**
     * AppLocaleがインドかどうか
     */
    public static boolean isIndia(final Context context) {
        // Compares the app locale's country, not the device's. A device set to an unsupported
        // India locale therefore answers false, because the app locale has fallen back to
        // DEFAULT_LOCALE.
        return "IN".equalsIgnoreCase(getAppLocale(context).getCountry());
    }

    /**
     * EULAファイルのURLを取得します.<br>
     * 現在のデバイスの国に合ったEULAファイルのURLを返します.<br>
     */
    public static String getEulaFileUrl(Context context) {

        // Unlike the help and trademark lookups, the EULA is chosen by the device locale's
        // country. The license shown follows the user's country even when the UI language falls
        // back.
        Locale deviceLocale = getDeviceLocale(context);
        String locale = deviceLocale.getCountry();
        // EULA_FILE_NAMES is keyed by upper-case country code, so the country is upper-cased with
        // Locale.ENGLISH. This keeps case conversion independent of the current locale. An empty
        // country or an unmapped one falls through to the international file.
        String eulaFileName = LocaleConst.EULA_FILE_NAMES.get(locale.toUpperCase(Locale.ENGLISH));
        if (TextUtils.isEmpty(eulaFileName)) {
            eulaFileName = "Sony_EULA_INTERNATIONAL_ENG.html";
        }
        return "file:///android_asset/eula/" + eulaFileName;
    }

    /**
     * Helpページのトップ画面のURLを取得します.<br>
     * リソースなどからロケールを考慮して取得します.<br>
     */
    public static String getHelpUrl(Context context) {

        Locale appLocale = getAppLocale(context);
        String url = null;
        // Mexican Spanish is the only locale matched on language plus country. HELP_URLS is keyed
        // by language alone, so es-MX would otherwise get the generic "es" page.
        Locale locale_mxindex = new Locale("es", "MX");

        if (appLocale.equals(locale_mxindex)) {
            url = "http://guide.photoservice.example/help/es-XL/mobile/";
        }
        else {
            String language = appLocale.getLanguage();
            // Any locale other than es-MX is looked up by lower-case language only. For example,
            // both pt-BR and pt-PT resolve through the key "pt".
            url = LocaleConst.HELP_URLS.get(language.toLowerCase(Locale.ENGLISH));
        }

        if (TextUtils.isEmpty(url)) {
            // 未対応言語は英語ページを表示する
            url = "http://guide.photoservice.example/help/en/mobile/";
        }

        // The page name is appended after the fallback. Every result is therefore a base directory
        // plus the Android help page, and each HELP_URLS value must end with a slash.
        return url + "android.html";
    }

    /**
     * 共有機能のヘルプページのURLを取得します.<br>
     * リソースなどからロケールを考慮して取得します.<br>
     */
    public static String getSsHelpUrl(Context context) {

        Locale appLocale = getAppLocale(context);
        String url = null;
        Locale locale_mxindex = new Locale("es", "MX");

        // Uses the same es-MX special case and language lookup as getHelpUrl. Only the appended
        // page and its "#hint" anchor differ.
        if (appLocale.equals(locale_mxindex)) {
            url = "http://guide.photoservice.example/help/es-XL/mobile/";
        }
        else {
            String language = appLocale.getLanguage();
            url = LocaleConst.HELP_URLS.get(language.toLowerCase(Locale.ENGLISH));
        }

        if (TextUtils.isEmpty(url)) {
            // 未対応言語は英語ページを表示する
            url = "http://guide.photoservice.example/help/en/mobile/";
        }

        return url + "android-share.html#hint";
    }

    /**
     * 商標のページのURLを取得します.<br>
     * リソースなどからロケールを考慮して取得します.<br>
     */
    public static String getTrademarksFile(Context context) {

        Locale appLocale = getAppLocale(context);
        String url = null;
        Locale locale_mxindex = new Locale("es", "MX");

        // Uses the same selection as the help URLs, but the map values are complete asset paths,
        // so nothing is appended afterwards.
        if (appLocale.equals(locale_mxindex)) {
            url = "file:///android_asset/trademarks/Trademarks_Spanish_LatinAmerica.html";
        }
        else {
            String language = appLocale.getLanguage();
            url = LocaleConst.TRADEMARKS_FILES.get(language.toLowerCase(Locale.ENGLISH));
        }

        if (TextUtils.isEmpty(url)) {
            // 未対応言語は英語ページを表示する
            url = "file:///android_asset/trademarks/Trademarks_English.html";
        }
        return url;
    }

    /**
     * PlayMemories Online設定のプライバシーポリシーのURLを取得します.<br>
     */
    public static String getPmoPrivacyPolicyUrl() {
        // Returns a fixed address that does not depend on the locale, which is why this method and
        // those below take no Context.
        return "http://guide.photoservice.example/link/tospp/pmopp.html";
    }

    /**
     * PlayMemories Online設定のさらに詳しくのURLを取得します.<br>
     */
    public static String getPmoLearnMoreUrl() {
        return "http://guide.photoservice.example/learnmore/index.html";
    }

    /**
     * PlayMemoriesキャンペーン情報のURLを取得します.<br>
     */
    public static String getPmoCampaignUrl() {
        return "http://guide.photoservice.example/link/app/b69fh5zba4agxgy.html";
    }

    /**
     * 新機能情報のURLを取得します.<br>
     */
    public static String getNewInformationUrl() {
        return "http://guide.photoservice.example/link/app/group.html";
    }

    /**
     * SmartShareの使い方のURLを取得します.<br>
     */
    public static String getSsUsageUrl() {
        // Returns the same address as getNewInformationUrl.
        return "http://guide.photoservice.example/link/app/group.html";
    }

    /**
     * NFCの注意事項のURLを取得します.
     * 
     * @return NFCの注意事項のURL
     */
    public static String getNfcNotesUrl() {
        return "http://guide.photoservice.example/link/app/nfcinfo.html";
    }

    /**
     * イベント検出ON/OFF機能の説明ページのURLを取得します.
     * 
     * @return イベント検出ON/OFF機能ページのURL
     */
    public static String getEventDetectionHintUrl() {
        return "http://guide.photoservice.example/link/app/eventdetection.html";
    }

    /**
     * Informationのトップ画面のURLを取得します.<br>
     * 現在のロケールの言語を考慮して取得します.<br>
     */
    public static String getInformationUrl(Context context) {

        // 言語のみ考慮する
        Locale appLocale = getAppLocale(context);
        // Only the language is used here. Every country variant of a language shares one
        // information page, and es-MX gets no special case.
        String language = appLocale.getLanguage();

        // An unmapped language gets the worldwide blog address. The result is therefore never
        // empty.
        String url = LocaleConst.INFORMATION_URLS.get(language.toLowerCase(Locale.ENGLISH));
        if (TextUtils.isEmpty(url)) {
            // 未対応言語は英語ページを表示する
            url = "http://blog.photoservice.example/all_ww/";
        }
        return url;
    }

    /**
     * Informationフィードのトップ画面のURLを取得します。<br>
     */
    public static String getInformationFeedUrl(Context context) {

        String infoURL = getInformationUrl(context);
        String feedURL = null;
        if (!TextUtils.isEmpty(infoURL)) {
            // Appends the feed file name to the information page address. The fallback address
            // ends with a slash, so it yields a feed path directly under it.
            feedURL = infoURL + "rss.xml";
        }
        return feedURL;
    }

    /**
     * 名前の並び順をロケールに合わせて変更するかどうかを返します.<br>
     */
    public static boolean switchOrderOfNames(Context context) {

        // 言語のみで判断する
        Locale appLocale = getAppLocale(context);
        String language = appLocale.getLanguage();

        // Returns true only for Japanese, whatever the country. Callers use this to put the family
        // name first.
        return (language.compareToIgnoreCase("ja") == 0);
    }

    /**
     * ファーストネームとラストネームからフルネームを返します.<br>
     * 片方のみ指定されている場合はその値を返します.<br>
     * 
     * @param context
     *            その他必要な値を取得する為のコンテキスト
     * @param first
     *            ファーストネーム
     * @param last
     *            ラストネーム
     * @return フルネーム
     */
    public static String getFullName(Context context, String first, String last) {

        // Empty is the result when both parts are null or empty. TextUtils.isEmpty treats null and
        // "" alike, so the method never returns null.
        String fullname = "";

        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last)) {
            // 両方空の場合は空文字のまま
        }
        else if (TextUtils.isEmpty(first)) {
            fullname = last;
        }
        else if (TextUtils.isEmpty(last)) {
            fullname = first;
        }
        else {
            // The resource string receives first and last as positional arguments. Each
            // translation can reorder them, so the display order is decided by the resources
            // rather than here.
            fullname = context.getString(R.string.str_format_name, first, last);
        }

        return fullname;
    }

    /**
     * 現在のロケールに合わせてDouble型数値を表示用の文字列に変換します.<br>
     */
    public static String formatDoubleString(Context context, double value) {

        Locale appLocale = getAppLocale(context);
        // Casting to DecimalFormat relies on getNumberInstance returning one for the app locale.
        // Grouping and decimal symbols still come from that locale after applyPattern replaces the
        // digit layout.
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(appLocale);
        // Truncates toward zero to exactly one decimal place. For example, 1234.56 becomes
        // "1,234.5" in an English locale rather than the rounded "1,234.6".
        df.setRoundingMode(RoundingMode.DOWN); // 切り捨て
        df.applyPattern("#,##0.0");

        return df.format(value);
    }

    /**
     * 現在のロケールに合わせてINT型数値を表示用の文字列に変換します.<br>
     */
    public static String formatIntString(Context context, int value) {

        Locale appLocale = getAppLocale(context);
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(appLocale);
        // Groups by thousands with no decimals. For example, 1234567 becomes "1,234,567" in
        // English, and locales with a different grouping symbol substitute their own.
        df.applyPattern("#,###");

        return df.format(value);
    }

    // ###########################
    // Date Format
    // ###########################

    /**
     * 今日の日付文字列を現在のロケールに合わせて表示用に変換します.<br>
     */
    public static String getTodayText(Context context) {

        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return null;
        }

        // This calendar uses the default time zone, unlike the GMT calendars below. "Today" here
        // is the local date.
        Calendar calendar = GregorianCalendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to give a month from 1 to 12 for the
        // format string.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);

        Locale locale = getAppLocale(context);
        // DATE_FORMATS is keyed by the full Locale, language and country, rather than by language
        // alone. A locale not listed exactly uses the default pattern.
        String format = LocaleConst.DATE_FORMATS.get(locale);
        if (TextUtils.isEmpty(format)) {
            // 未対応言語なのでデフォルトフォーマットを使用
            format = "%2$02d-%3$02d-%1$d";
        }

        // The arguments are always passed as year, month, day, and the format picks them by
        // position. With the default pattern, month 3 and day 7 give "03-07-" followed by the
        // unpadded year.
        return String.format(format, year, month, day);
    }

    /**
     * 今日の日付文字列を現在のロケールに合わせて、簡潔な表示用に変換します.<br>
     */
    public static String getAbbreviatedTodayText(Context context) {

        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return null;
        }

        Calendar calendar = GregorianCalendar.getInstance();
        // The same instant is passed as both start and end, so a single date is formatted. Because
        // the zone is "UTC", the date shown near midnight can differ from the local date.
        String abbreviated = DateUtils.formatDateRange(context, new Formatter(), calendar.getTimeInMillis(),
                calendar.getTimeInMillis(),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR, "UTC")
                .toString();

        return abbreviated;
    }

    /**
     * 指定時刻を表す文字列を年月の文字列に変換します。<br>
     */
    public static String getYearMonthText(Context context, long time) {

        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return null;
        }

        // A GMT calendar makes the year and month those of the UTC date for the given instant.
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        calendar.setTimeInMillis(time);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Returns null when getMonthText fails, so that no partial "year only" text is produced.
        String monthText = getMonthText(context, month);

        if (TextUtils.isEmpty(monthText)) {
            PmoLog.e(TAG, "monthText == empty");
            return null;
        }

        // Always puts the month name first and then the year after a space, whatever the locale's
        // usual order. Only the month name is localised.
        return new StringBuilder(monthText).append(" ").append(year).toString();
    }

    /**
     * 今日の月の文字列と年の文字列を組み合わせた文字列を返します.
     */
    public static String getYearMonthTextOfToday(Context context) {

        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return null;
        }

        // Like getTodayText, this uses the default time zone, so the month and year follow the
        // local date.
        Calendar calendar = GregorianCalendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        String monthText = getMonthText(context, month);

        if (TextUtils.isEmpty(monthText)) {
            PmoLog.e(TAG, "monthText == empty");
            return null;
        }

        return new StringBuilder(monthText).append(" ").append(year).toString();
    }

    /**
     * 指定時刻を表す文字列を現在のロケールに合わせて表示用に変換します.<br>
     * 現在のタイムゾーンと無関係にUTCで表示用に変換
     */
    public static String getYearMonthDayText(Context context, long time) {

        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return null;
        }

        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        calendar.setTimeInMillis(time);

        // Formats in UTC with year and date shown. For the same instant, the result agrees with
        // getYearMonthText's choice of year and month.
        String formated = DateUtils.formatDateRange(context, new Formatter(), calendar.getTimeInMillis(),
                calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR,
                "UTC").toString();

        return formated;
    }

    /**
     * 指定時刻を表す文字列を現在のロケールに合わせて、簡潔な表示用に変換します.<br>
     */
    public static String getAbbreviatedYearMonthDayText(Context context, long time) {

        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return null;
        }

        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        calendar.setTimeInMillis(time);

        String abbreviated = DateUtils.formatDateRange(context, new Formatter(), calendar.getTimeInMillis(),
                calendar.getTimeInMillis(),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR, "UTC")
                .toString();

        return abbreviated;
    }

    /**
     * 3つのint値を現在のロケールに合わせて日付の表示用に変換します.<br>
     * 現在のタイムゾーンと無関係にUTCで表示用に変換<br>
     * 当日・前日の場合は、"今日","昨日"に置き換えます.<br>
     */
    public static String getYearMonthDayText(Context context, int year, int month, int day) {

        /* 年・月・日 から当日や前日であるかを判定 */
        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return null;
        }

        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        // getInstance starts at the current instant, and set() below only replaces year, month and
        // date. The resulting time keeps the current GMT time of day.
        Calendar calendar = GregorianCalendar.getInstance(timeZone);

        /* Calendarに年月日をセット */
        calendar.set(year, month - 1, day); // Calendar月指定は0から開始なので month-1としている
        long time = calendar.getTimeInMillis();

        String formated;
        // DateUtils.isToday compares against the device's local date. The instant built in GMT is
        // therefore judged by its local date.
        if (DateUtils.isToday(time)) {
            // 当日なので「今日」
            formated = context.getResources().getString(R.string.str_format_today);
        }
        else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            // 前日なので「昨日」
            formated = context.getResources().getString(R.string.str_format_yesterday);
        }
        else {
            // 日付文字列を生成
            formated = DateUtils.formatDateRange(context, new Formatter(), calendar.getTimeInMillis(),
                    calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR, "UTC")
                    .toString();
        }

        return formated;
    }

    /**
     * Date型の日付を現在のロケールに合わせて日付の表示用に変換します.<br>
     * 現在のタイムゾーンと無関係にUTCで表示用に変換<br>
     * 当日・前日の場合は、"今日","昨日"に置き換えます.<br>
     */
    public static String getYearMonthDayText(Context context, Date date) {

        String formated = null;

        /* 年・月・日 から当日や前日であるかを判定 */
        if (context == null || date == null) {
            PmoLog.e(TAG, "context == null || date == null");
            // Returns null for a missing context or date, in the same way as the other null
            // checks.
            return formated;
        }

        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar calendar = GregorianCalendar.getInstance(timeZone);

        /* Calendarに年月日をセット */
        calendar.setTime(date);
        long time = calendar.getTimeInMillis();

        if (DateUtils.isToday(time)) {
            // 当日なので「今日」
            formated = context.getResources().getString(R.string.str_format_today);
        }
        else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            // 前日なので「昨日」
            formated = context.getResources().getString(R.string.str_format_yesterday);
        }
        else {
            // 日付文字列を生成
            formated = DateUtils.formatDateRange(context, new Formatter(), calendar.getTimeInMillis(),
                    calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR, "UTC")
                    .toString();
        }

        return formated;
    }

    /**
     * Date型の日付を現在のロケールに合わせてハイフン付きの日付の表示用に変換します.<br>
     * 現在のタイムゾーンと無関係にUTCで表示用に変換<br>
     * 当日・前日の場合は、"今日","昨日"に置き換えます.<br>
     */
    public static String getYearMonthDayWithHyphenText(Context context, Date date) {

        String formated;

        /* 年・月・日 から当日や前日であるかを判定 */
        if (context == null || date == null) {
            PmoLog.e(TAG, "context == null || date == null");
            formated = null;
            return formated;
        }

        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar calendar = GregorianCalendar.getInstance(timeZone);

        /* Calendarに年月日をセット */
        calendar.setTime(date);
        long time = calendar.getTimeInMillis();

        if (DateUtils.isToday(time)) {
            // 当日なので「今日」
            formated = context.getResources().getString(R.string.str_format_today);
        }
        else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            // 前日なので「昨日」
            formated = context.getResources().getString(R.string.str_format_yesterday);
        }
        else {
            // These fields come from the GMT calendar, so the hyphenated text shows the UTC date.
            // The today and yesterday tests above still use the local date.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);

            Locale locale = getAppLocale(context);
            // Uses the same locale-to-pattern lookup and default as getTodayText, so both produce
            // matching date layouts.
            String format = LocaleConst.DATE_FORMATS.get(locale);
            if (TextUtils.isEmpty(format)) {
                // 未対応言語なのでデフォルトフォーマットを使用
                format = "%2$02d-%3$02d-%1$d";
            }
            formated = String.format(format, year, month, day);
        }

        return formated;
    }

    /**
     * 3つのint値を現在のロケールに合わせて曜日付きの月日の文字列に変換します.<br>
     */
    public static String getMonthDayText(Context context, int year, int month, int day) {

        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return null;
        }

        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        // The year is used only to place the date, which determines the weekday. The flags below
        // show the weekday and month-day but not the year.
        calendar.set(year, month - 1, day); // Calendar月指定は0から開始なので month-1としている

        // 日付文字列を生成(曜日と月日)
        String formated = DateUtils.formatDateRange(context, new Formatter(), calendar.getTimeInMillis(),
                calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY, "UTC")
                .toString();
        return formated;
    }

    /**
     * 指定時刻を表す文字列を現在のロケールに合わせて日付と時刻の表示用に変換します.<br>
     * 現在のタイムゾーンと無関係にUTCで表示用に変換
     */
    public static String getDateTimeText(Context context, Date date) {

        String formated;

        if (context == null || date == null) {
            PmoLog.e(TAG, "context == null || date == null");
            formated = null;
            return formated;
        }

        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        calendar.setTime(date);

        // Adds weekday and time to the date. Because the zone is "UTC", the time shown is the UTC
        // time of the instant.
        formated = DateUtils.formatDateRange(context, new Formatter(), calendar.getTimeInMillis(),
                calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_TIME,
                "UTC").toString();

        return formated;
    }

    /**
     * 指定時刻を表す文字列を現在のロケールに合わせて日付と時刻の表示用に変換します.<br>
     * 現在のタイムゾーンを考慮して変換.
     */
    public static String getDateTimeTextByLocalTime(Context context, Date date) {

        String formated;

        if (context == null || date == null) {
            PmoLog.e(TAG, "context == null || date == null");
            formated = null;
            return formated;
        }

        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        calendar.setTime(date);

        // formatDateTime receives no zone argument, so it formats in the device's default time
        // zone. The GMT calendar only carries the instant through unchanged.
        formated = DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_TIME);

        return formated;
    }

    /**
     * int型の月数値を月の文字列に変換します.<br>
     * 例: 1       ＞ January
     */
    public static String getMonthText(Context context, int month) {

        String monthText = null;

        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return monthText;
        }

        // Rejects values outside 1 to 12 before indexing, so months[month - 1] can never go out of
        // range. For example, 0 or 13 logs an error and returns null.
        if ((month < 1) || (12 < month)) {
            PmoLog.e(TAG, "invalid month: " + month);
            return monthText;
        }

        // Month names come from the app locale rather than the device locale. They match the
        // language of the rest of the UI.
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(getAppLocale(context));
        String[] months = dateFormatSymbols.getMonths();
        monthText = months[month - 1];

        return monthText;
    }
}
