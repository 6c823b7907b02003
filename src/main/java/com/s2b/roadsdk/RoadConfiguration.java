/*
 * Holds the settings passed to SDK initialization, built through a nested Builder. The build step
 * fills in defaults, then copies every field into an immutable configuration. RoadClient.init
 * reads the timeout and debugServer flag from it. The has- and custom- flags record whether the
 * caller supplied auth params or a timeout instead of taking a default.
 */
package com.s2b.roadsdk;

import android.content.Context;

import com.s2b.roadsdk.listeners.OnSessionListener;
import com.s2b.roadsdk.model.AuthParams;

public class RoadConfiguration {
    final boolean hasAuthParams;
    final Context context;
    final AuthParams authParams;
    final int serverTimeoutLimit;
    final boolean customServerTimeoutLimit;
    final OnSessionListener onSessionListener;
    final boolean debugServer;

    private RoadConfiguration(Builder builder) {
        context = builder.context;
        authParams = builder.authParams;
        hasAuthParams = builder.hasAuthParams;
        serverTimeoutLimit = builder.serverTimeoutLimit;
        customServerTimeoutLimit = builder.customServerTimeoutLimit;
        onSessionListener = builder.onSessionListener;
        debugServer = builder.debugServer;
    }

    /**
     * Creates default configuration for Road initialization
     *
     * @param context application context
     * @return default configuration
     */
    public static RoadConfiguration createDefault(Context context) {
        return new Builder(context).build();
    }

    public static class Builder {
        private boolean hasAuthParams;
        private Context context;
        private AuthParams authParams;
        private int serverTimeoutLimit = 0;// in milliseconds
        private boolean customServerTimeoutLimit;
        private OnSessionListener onSessionListener;
        private boolean debugServer;

        public Builder(Context context) {
            // Only the application context is kept, so the configuration does not hold on to an
            // activity; a null context throws NullPointerException here.
            this.context = context.getApplicationContext();
        }

        public Builder authParams(AuthParams authParams) {
            this.authParams = authParams;
            return this;
        }

        public Builder serverTimeoutLimit(int timeoutLimit) {
            // Zero means unset: build then replaces it with the 60,000 ms default, while any other
            // value, negative included, is kept and marked custom.
            this.serverTimeoutLimit = timeoutLimit;
            return this;
        }

        public Builder debugServer(boolean debugServ) {
            this.debugServer = debugServ;
            return this;
        }


        public Builder onSessionListener(OnSessionListener onSessionListener) {
            this.onSessionListener = onSessionListener;
            return this;
        }


        public RoadConfiguration build() {
            initFieldsWithDefaultValues();
            return new RoadConfiguration(this);
        }


        private void initFieldsWithDefaultValues() {
            // Defaults run in build, so a null authParams becomes a new AuthParams and a null
            // listener becomes a no-op; the built configuration therefore never holds null for
            // either.
            if (authParams == null) {
                authParams = new AuthParams();
            } else {
                hasAuthParams = true;//it shows if authParams were customized
            }

            if (serverTimeoutLimit == 0) {
                serverTimeoutLimit = 60 * 1000; //default timeout value
            } else {
                customServerTimeoutLimit = true;
            }
            if (onSessionListener == null) {
                onSessionListener = new OnSessionListener() {
                    @Override
                    public void onSessionDestroy(String errorDescription, String exception) {
                    }
                };
            }
        }
    }
}
