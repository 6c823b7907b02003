// Stand-in for Answers (Crashlytics, not served here): takes logged events and sends nothing.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }
}
