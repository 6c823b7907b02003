/*
 * Adds success and failure callbacks that take a parsed JsonRpcMessage to the generic response
 * callbacks.
 */
package com.s2b.roadsdk.hendlers;

import com.s2b.roadsdk.model.JsonRpcMessage;

public interface JsonRpcResponseHandler extends ResponseHandler {
    
    public void onSuccess(String action, JsonRpcMessage response);
    public void onFailure(String action, JsonRpcMessage response, Throwable error);
}
