// Stand-in for the Google Analytics Tracker (Play services, not usable here): takes the screen name
// and hits, keeps neither and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
