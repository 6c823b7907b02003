/*
 * Base handler whose onSuccess hands responses to subclasses as AuthParams. Its other callbacks do
 * nothing.
 */
package com.s2b.roadsdk.hendlers;

import com.s2b.roadsdk.model.AuthParams;

public abstract class AuthResponseHandler implements ResponseHandler {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(String action, Object response) {
        // The cast is unchecked: null arrives as null, and any other non-AuthParams type throws
        // ClassCastException.
        onSuccess(action, (AuthParams)response);
    }

    @Override
    public void onFailure(String action, int errorCode, String errorMsg, Throwable error) {
    }

    public abstract void onSuccess(String action, AuthParams response);
}
