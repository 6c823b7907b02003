/*
 * Base handler that hands success responses to subclasses as a Parcelable. Its other callbacks do
 * nothing.
 */
package com.s2b.roadsdk.hendlers;

import android.os.Parcelable;

public abstract class SimplyResponseHandler implements ResponseHandler {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(String action, Object response) {
        // The conditional has type Parcelable, so null also reaches the typed overload instead of
        // recursing here. A non-Parcelable response throws ClassCastException.
        onSuccess(action, response != null ? (Parcelable) response : null);
    }

    @Override
    public void onFailure(String action, int errorCode, String errorMsg, Throwable error) {
    }

    public abstract void onSuccess(String action, Parcelable response);
}
