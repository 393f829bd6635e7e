/*
 * Validates ad request identifiers and converts maps, lists and ad network parameter objects into
 * org.json structures. The check methods test strings against fixed regular expressions or a
 * length limit. The conversion methods route each element through toJsonValue, which dispatches to
 * mapToJsonObject, listToJsonObject or adNetworkParamsToJsonObject for nested containers, so
 * nested input is converted recursively. Any failure inside is rethrown as AdException.
 */
package com.draratro.csx.ad.mobile.common;

import com.draratro.csx.ad.mobile.exception.AdException;
import com.draratro.csx.ad.mobile.param.AdNetworkParams;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdUtil {
    /**
     * entityId pattern.
     */
    private final static String ENTITY_ID_PATTERN = "^[0-9A-F]{16}$";

    /**
     * windowId pattern.
     */
    private final static String WINDOW_ID_PATTERN = "^[0-9A-Z]{10}$";

    /**
     * langCode pattern.
     */
    private final static String LANG_PATTERN = "^[a-z]{2}$";

    /**
     * countryCode pattern.
     */
    private final static String COUNTRY_PATTERN = "^[A-Z]{2}$";

    /**
     * uniqueId max length.
     */
    private final static int MAX_UNIQUE_ID_LENGTH = 64;

    /**
     * check entityId.
     * @param entityId entityID
     * @return true:OK, false:NG
     */
    public static boolean checkEntityId(String entityId) {
        // Accepts exactly 16 characters of digits or uppercase A-F. For example, 0123456789ABCDEF
        // passes, while the same value in lowercase, a 15-character value or null all fail.
        return (entityId == null) ? false : entityId.matches(ENTITY_ID_PATTERN);
    }

    /**
     * check windowId.
     * @param windowId windowID
     * @return true:OK, false:NG
     */
    public static boolean checkWindowId(String windowId) {
        // Requires exactly 10 digits or uppercase letters; null is rejected, unlike the language
        // and country checks below, which accept null.
        return (windowId == null) ? false : windowId.matches(WINDOW_ID_PATTERN);
    }

    /**
     * check langCode.
     * @param lang langCode
     * @return true:OK, false:NG
     */
    public static boolean checkLangCode(String lang) {
        //nullは許容する
        return (lang != null) ? lang.matches(LANG_PATTERN) : true;
    }

    /**
     * check countryCode.
     * @param country countryCode
     * @return true:OK, false:NG
     */
    public static boolean checkCountryCode(String country) {
        //nullは許容する
        return (country != null) ? country.matches(COUNTRY_PATTERN) : true;
    }

    /**
     * check uniqueId.
     * @param uniqueId uniqueId
     * @return 有効：uniqueId, 無効：null
     */
    public static String checkUniqueId(String uniqueId) {
        // Up to 64 characters is returned unchanged and 65 or more yields null; null input comes
        // back as null.
        if (uniqueId != null && uniqueId.length() > MAX_UNIQUE_ID_LENGTH) {
            return null;
        }
        return uniqueId;
    }

    /**
     * AdNetworkParams to JSONObject.
     * @param params AdNetworkparams
     * @return jsonObj
     * @throws AdException 例外
     */
    private static JSONObject adNetworkParamsToJsonObject(AdNetworkParams.AbstractAdNetworkParams params)
                                                   throws AdException {
        if (params == null) {
            return null;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            // Only fields declared on the concrete runtime class are read, so inherited fields are
            // not serialized; for XLParams the keys are adNetworkName and api_key.
            Class<?> testClass = params.getClass();
            Field[] fields = testClass.getDeclaredFields();

            for (Field field : fields) {
                // $がある場合は無視
                if (field.getName().contains("$")) {
                    continue;
                }
                boolean accessible = false;
                try {
                    accessible = field.isAccessible();
                    field.setAccessible(true);
                    jsonObj.put(field.getName(), toJsonValue(field.get(params)));
                } finally {
                    // Restores the field's previous accessibility even when reading or putting the
                    // value throws.
                    field.setAccessible(accessible);
                }
            }
        } catch (Exception e) {
            // Any reflection or JSON error, including an AdException from a nested conversion, is
            // rewrapped with this prefix.
            throw new AdException("adNetworkParamsToJsonObject failure. " + e.getMessage());
        }

        return jsonObj;
    }

    /**
     * primitive型、String型判断.
     * @param obj 判断オブジェクト
     * @return true:OK, false:NG
     */
    private static boolean isPrimitiveValue(Object obj) {
        boolean ret = false;
        // Only these boxed types and String count as scalars; others such as Float, Short or a
        // Date object do not, and toJsonValue turns them into JSONObject.NULL.
        if (obj instanceof String
            || obj instanceof Integer
            || obj instanceof Double
            || obj instanceof Long
            || obj instanceof Boolean
            ) {
            ret = true;
        }
        return ret;
    }

    /**
     * List<?> to JSONArray.
     * @param list リスト
     * @return JSONArray
     * @throws AdException 例外
     */
    public static JSONArray listToJsonObject(List<?> list) throws AdException {
        if (list == null) {
            return null;
        }

        JSONArray jsonObj = new JSONArray();
        try {
            for (Object entity : list) {
                jsonObj.put(toJsonValue(entity));
            }
        } catch (Exception e) {
            throw new AdException("listToJsonObject failure.\n cause : " + e.getMessage());
        }
        return jsonObj;
    }

    /**
     * Map<?, ?> tp JSONObject.
     * @param sourceMap Map
     * @return JSONObject
     * @throws AdException 例外
     */
    public static JSONObject mapToJsonObject(Map<?, ?> sourceMap) throws AdException {
        if (sourceMap == null) {
            return null;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            for (Map.Entry<?, ?> entry : sourceMap.entrySet()) {
                Object key = entry.getKey();
                // Entries with a null key are dropped; other keys go through toString, so two keys
                // with equal strings share one JSON key and the last one iterated wins.
                if (key != null) {
                    Object value = entry.getValue();
                    jsonObj.put(key.toString(), toJsonValue(value));
                }
            }
        } catch (Exception e) {
            throw new AdException("mapToJsonObject failure.\n cause : " + e.getMessage());
        }

        return jsonObj;
    }

    /**
     * JSON用にフォーマットを対応.
     * @param value 該当オブジェクト
     * @return JSON用にフォーマット
     * @throws AdException 例外
     */
    private static Object toJsonValue(Object value) throws AdException {
        Object ret = null;
        // プリミィティブ型、リスト、Mapの場合のみ
        if (value != null) {
            if (value instanceof Map<?, ?>) {
                ret = mapToJsonObject((Map<?, ?>)value);
            } else if (value instanceof List<?>) {
                ret = listToJsonObject((List<?>)value);
            } else if (value instanceof AdNetworkParams.AbstractAdNetworkParams) {
                ret = adNetworkParamsToJsonObject((AdNetworkParams.AbstractAdNetworkParams)value);
            } else  if (isPrimitiveValue(value)) {
                ret = value;
            }
        }

        // Null input and unsupported types both become JSONObject.NULL, so the key is still
        // written, with a JSON null, instead of being left out.
        return (ret == null) ? JSONObject.NULL : ret;
    }
}
