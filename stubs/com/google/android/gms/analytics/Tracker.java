// Stand-in for Play services (analytics), which no registry here serves: only members this project calls.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
    private String myScreenName;

    public void setScreenName(String screenName) {
        myScreenName = screenName;
    }

    /**
     * Logs only; the library sends hits.
     */
    public void send(Map<String, String> params) {
        Log.i("Analytics", "hit: screen=" + myScreenName + " " + params);
    }
}
