// Stand-in for the Google Analytics Tracker (Play services, not usable here): keeps each hit in a
// list, with the screen name set at the time, and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("screen", screenName);
        hits.add(hit);
    }

    public List<Map<String, String>> getHits() { return hits; }
}
