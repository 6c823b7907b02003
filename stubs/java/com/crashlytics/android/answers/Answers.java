// Stand-in for Answers (Crashlytics, not served here): keeps logged events in a list, sends nothing.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final Answers INSTANCE = new Answers();
    private final List<CustomEvent> events = new ArrayList<CustomEvent>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        events.add(event);
    }

    public List<CustomEvent> getEvents() { return events; }
}
