/*
 * Base handler that turns the generic success callback into a typed JsonRpcMessage callback and
 * declares a typed failure callback. Its other callbacks do nothing.
 */
package com.s2b.roadsdk.hendlers;

import com.s2b.roadsdk.model.JsonRpcMessage;

public abstract class JsonRpcMessageResponseHandler implements ResponseHandler {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(String action, Object response) {
        if (response != null && response instanceof JsonRpcMessage) {
            onSuccess(action, (JsonRpcMessage) response);
        } else {
            // The cast selects the typed overload instead of recursing into this method, so
            // subclasses receive null for any non-message response.
            onSuccess(action, (JsonRpcMessage) null);
        }
    }

    @Override
    public void onFailure(String action, int errorCode, String errorMsg, Throwable error) {
    }

    public abstract void onSuccess(String action, JsonRpcMessage response);
    public abstract void onFailure(String action, JsonRpcMessage response, Throwable error);
}
