// Stand-in for Play services (analytics), which no registry here serves: only members this project calls.
package com.google.android.gms.analytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>(Collections.singletonMap("&t", "screenview"));
        }
    }

    public static class EventBuilder {
        private final Map<String, String> myParams = new HashMap<>();

        public EventBuilder setCategory(String category) {
            myParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            myParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            myParams.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>(myParams);
            params.put("&t", "event");
            return params;
        }
    }
}
