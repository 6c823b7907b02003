/*
 * Base handler that passes only JSONObject responses to subclasses. Its start, finish and failure
 * callbacks do nothing.
 */
package com.s2b.roadsdk.hendlers;

import org.json.JSONObject;

public abstract class JsonResponseHandler implements ResponseHandler {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(String action, Object response) {
        // A null or non-JSONObject response fails this test and is dropped without reaching the
        // subclass.
        if (response instanceof JSONObject) {
            onSuccess(action, (JSONObject) response);
        }
    }

    @Override
    public void onFailure(String action, int errorCode, String errorMsg, Throwable error) {
    }

    public abstract void onSuccess(String action, JSONObject response);
}
