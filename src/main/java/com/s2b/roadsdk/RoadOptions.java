/*
 * Carries options for Road authorization, built through a nested Builder. build sets
 * hasOnSessionListener only when a listener was given. Unlike RoadConfiguration, no default
 * listener is supplied, so callers must check the flag, because onSessionListener is null
 * otherwise.
 */
package com.s2b.roadsdk;

import com.s2b.roadsdk.listeners.OnSessionListener;

public class RoadOptions {
    final boolean hasOnSessionListener;
    final OnSessionListener onSessionListener;

    private RoadOptions(Builder builder) {
        onSessionListener = builder.onSessionListener;
        hasOnSessionListener = builder.hasOnSessionListener;
    }

    /**
     * Creates default options for Road authorization
     *
     * @return default options
     */
    public static RoadOptions createDefault() {
        // With nothing set, the result has hasOnSessionListener false and a null listener.
        return new Builder().build();
    }

    public static class Builder {
        private boolean hasOnSessionListener;
        private OnSessionListener onSessionListener;


        public Builder setOnSessionListener(OnSessionListener onSessionListener) {
            this.onSessionListener = onSessionListener;
            return this;
        }

        public RoadOptions build() {
            initFieldsWithDefaultValues();
            return new RoadOptions(this);
        }

        private void initFieldsWithDefaultValues() {
            if (onSessionListener != null) {
                hasOnSessionListener = true;
            }
        }
    }


}
