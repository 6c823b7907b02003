/*
 * Base handler that hands success responses to subclasses as a Boolean. Its other callbacks do
 * nothing.
 */
package com.s2b.roadsdk.hendlers;

public abstract class ResultResponseHandler implements ResponseHandler {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(String action, Object response) {
        // The cast is unchecked: null passes through, and any non-Boolean response throws
        // ClassCastException.
        onSuccess(action, (Boolean) response);
    }

    @Override
    public void onFailure(String action, int errorCode, String errorMsg, Throwable error) {
    }

    public abstract void onSuccess(String action, Boolean response);
}
