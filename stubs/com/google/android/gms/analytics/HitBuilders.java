/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders: builds the
 * screen-view and event hits that the stand-in Tracker logs.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            // Play services keys hits by protocol parameters such as "&t", but this stub uses
            // names such as "hitType".
            hit.put("hitType", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {

        private final String mCategory;
        private final String mAction;

        public EventBuilder(String category, String action) {
            mCategory = category;
            mAction = action;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("hitType", "event");
            hit.put("category", mCategory);
            hit.put("action", mAction);
            return hit;
        }
    }
}
