// Stand-in for the Answers CustomEvent (Crashlytics, not served here): a named event; the name is not kept.
package com.crashlytics.android.answers;

public class CustomEvent {
    public CustomEvent(String name) {
    }
}
