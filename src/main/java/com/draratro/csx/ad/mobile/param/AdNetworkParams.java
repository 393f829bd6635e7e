/*
 * Holds one parameter object per ad network for an ad request, keyed by the network's name. Each
 * network type subclasses AbstractAdNetworkParams, supplying its name and its own validate rule.
 * setAdNetworkParams validates an object and then stores it under that name. The subclasses are
 * non-static inner classes, so they are created through an AdNetworkParams instance, e.g.
 * params.new XLParams().
 */
package com.draratro.csx.ad.mobile.param;

import com.draratro.csx.ad.mobile.exception.AdException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class AdNetworkParams {

    /**
     * アドネットワークパラメータ抽象クラス.
     */
    public abstract class AbstractAdNetworkParams {
        public abstract String getAdNetworkName();
        public abstract void validate() throws AdException;
    }

    /**
     * アドネットワークごとの配信パラメータを格納.
     */
    private Map<String, AbstractAdNetworkParams> adNetworkParams = new HashMap<String, AbstractAdNetworkParams>();

    /**
     * Returns the map itself, not a copy, so a caller's changes show up here, and entries put
     * directly skip validate.
     */
    public Map<String, AbstractAdNetworkParams> getAdNetworkParams() {
        return adNetworkParams;
    }

    /**
     * XL用のアドネットワークパラメータ.
     */
    public class XLParams extends AbstractAdNetworkParams {
        /**
         * This is the key the object is stored under; a second XLParams set on the same
         * AdNetworkParams replaces the first.
         */
        private final String adNetworkName = "XL";
        private String api_key;

        @Override
        public String getAdNetworkName() {
            return adNetworkName;
        }

        public String getApi_key() {
            return api_key;
        }

        public void setApi_key(String api_key) {
            this.api_key = api_key;
        }

        @Override
        public void validate() throws AdException {
            // An empty string is rejected the same as null, so the key needs at least one
            // character.
            if (api_key == null || api_key.isEmpty()) {
                throw new AdException("api_key is required.");
            }
        }
    }

    /**
     * SAM用のアドネットワークパラメータ.
     */
    public class SAMParams extends AbstractAdNetworkParams {
        /** 広告配信枠ごとに異なる情報を指定する. */
        private Map<String, Object> flexibleParam = new HashMap<String, Object>();

        /** SAM環境. */
        private String env = null;

        /** アドネットワーク名. */
        private final String adNetworkName = "SCEWEB";

        @Override
        public String getAdNetworkName() {
            return adNetworkName;
        }

        public String getEnv() {
            return env;
        }

        public void setEnv(String env) {
            this.env = env;
        }

        public Map<String, Object> getFlexibleParam() {
            return flexibleParam;
        }

        /**
         * flexibleParam(Date)項目設定.
         *
         * @param key 項目キー
         * @param value 項目値
         */
        public void setFlexibleParamDateValue(String key, Date value) {
            // A null date stores nothing and leaves any earlier value under the key; the other
            // setters below store null as given.
            if (value != null) {
                // UTCのISO8601形式で格納
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                flexibleParam.put(key, dateFormat.format(value));
            }
        }

        /**
         * flexibleParam(String)項目設定.
         *
         * @param key 項目キー
         * @param value 項目値
         */
        public void setFlexibleParamStringValue(String key, String value) {
            flexibleParam.put(key, value);
        }

        /**
         * flexibleParam(Integer)項目設定.
         *
         * @param key 項目キー
         * @param value 項目値
         */
        public void setFlexibleParamIntegerValue(String key, Integer value) {
            flexibleParam.put(key, value);
        }

        /**
         * flexibleParam(Boolean)項目設定.
         *
         * @param key 項目キー
         * @param value 項目値
         */
        public void setFlexibleParamBooleanValue(String key, Boolean value) {
            flexibleParam.put(key, value);
        }

        /**
         * flexibleParam(List)項目設定.
         *
         * @param key 項目キー
         * @param value 項目値
         */
        public void setFlexibleParamListValue(String key, List<String> value) {
            // The list is stored as given; when serialized through AdUtil each element becomes one
            // JSON array entry.
            flexibleParam.put(key, value);
        }

        /**
         * SAMParams accepts any state, so setAdNetworkParams stores it without checks.
         */
        @Override
        public void validate() {
            // バリデートなし
        }
    }

    /**
     * SetNetworkParamに設定.
     *
     * @param params アットネットワークパラメータ
     * @throws AdException validethrow
     */
    public void setAdNetworkParams(AbstractAdNetworkParams params) throws AdException {
        if (params == null) {
            throw new AdException("AdNetworkParams is null.");
        }
        // validate runs before the put, so an object that throws is never stored and the map keeps
        // any earlier entry for that network.
        params.validate();
        adNetworkParams.put(params.getAdNetworkName(), params);
    }
}
