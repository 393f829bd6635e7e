/*
 * Converts between ISO 8601 style timestamp strings and Date values or epoch milliseconds.
 */
package com.draratro.pmo.pmoa.pmolib.util;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * データ変換を行う。
 */
public class DataConverter {
    public static final String LogTag = "DataConverter";

    public static Date fromIso8601(String srcString) {
        String[] dateFormat = new String[1];
        FastDateFormat isoDatetimeFormat = DateFormatUtils.ISO_DATETIME_FORMAT;
        dateFormat[0] = isoDatetimeFormat.getPattern();

        Date dstDate = null;
        try {
            // Parses only with the pattern of DateFormatUtils.ISO_DATETIME_FORMAT; input that does
            // not match returns null rather than throwing.
            dstDate = DateUtils.parseDate(srcString, dateFormat);
        } catch (DateParseException e) {
            // 解析できない場合はnullを返す
        }

        return dstDate;
    }

    static public String toIso8601(long timeinMillis) {
        // Always formats in GMT with milliseconds and no zone suffix; for example, 0 gives
        // 1970-01-01T00:00:00.000.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone("GMT"));
        String suWeb = dateFormat.format(timeinMillis);

        return suWeb;
    }
}
