/*
 * Base handler for JSON-RPC array messages in which every inherited callback, including the
 * JsonRpcMessage overloads, does nothing.
 */
package com.s2b.roadsdk.hendlers;

import com.s2b.roadsdk.model.JsonRpcArrayMessage;
import com.s2b.roadsdk.model.JsonRpcMessage;

public abstract class JsonRpcArrayResponseHandler implements JsonRpcResponseHandler {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(String action, Object response) {
    }

    @Override
    public void onFailure(String action, int errorCode, String errorMsg, Throwable error) {
    }

    @Override
    public void onSuccess(String action, JsonRpcMessage response) {
    }

    @Override
    public void onFailure(String action, JsonRpcMessage response, Throwable error) {
    }

    /**
     * Nothing in this class forwards to these two abstract overloads, so they run only when a
     * caller invokes them directly with a JsonRpcArrayMessage.
     */
    public abstract void onSuccess(String action, JsonRpcArrayMessage response);
    public abstract void onFailure(String action, JsonRpcArrayMessage response, Throwable error);
}
