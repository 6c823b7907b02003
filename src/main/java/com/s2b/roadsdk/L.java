package com.s2b.roadsdk;

import android.util.Log;

/**
 * Static class, used for logging info during development
 */
public final class L {
    // DEVELOP: =====================================================
    // | Don't forget to set DEBUG = false for production build!    |
    // | Otherwise your log will include sensitive data such tokens |
    // DEVELOP: =====================================================
    protected static final boolean DEBUG = false;

    private static final String DEFAULT_TAG = "Road SDK";

    /**
     * With DEBUG false, every method in this class does nothing. With DEBUG true, a null
     * messageText throws here.
     */
    public static void d(String messageText) {
        if (DEBUG) {
            // Chunk size is counted in chars, not bytes. Example: 4500 chars gives chunkCount 2,
            // logged as 0-2000, 2000-4000 and 4000-4500.
            int byteCount = 2000; // an arbitrary length you want for your chunks
            if (messageText.length() > byteCount) {
                int chunkCount = messageText.length() / byteCount;     // integer division
                // The loop runs to chunkCount inclusive, so "of N" names the last index, not the
                // total.
                for (int i = 0; i <= chunkCount; i++) {
                    int max = byteCount * (i + 1);
                    if (max >= messageText.length()) {
                        Log.d(DEFAULT_TAG, "chunk " + i + " of " + chunkCount + ":" + messageText.substring(byteCount * i, messageText.length()));
                    } else {
                        Log.d(DEFAULT_TAG, "chunk " + i + " of " + chunkCount + ":" + messageText.substring(byteCount * i, max));
                    }
                }
            } else {
                Log.d(DEFAULT_TAG, messageText);
            }
        }

    }

    public static void w(String messageText) {
        if (DEBUG) {
            Log.w(DEFAULT_TAG, messageText);
        }
    }


    public static void i(String messageText) {
        if (DEBUG) {
            Log.i(DEFAULT_TAG, messageText);
        }
    }


    /**
     * This prints to standard error, not under DEFAULT_TAG.
     */
    public static void ex(Throwable throwable) {
        if (DEBUG) {
            throwable.printStackTrace();
        }
    }
}
