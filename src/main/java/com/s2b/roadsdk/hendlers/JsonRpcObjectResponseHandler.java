/*
 * Base handler for JSON-RPC object messages in which every inherited callback, including the
 * JsonRpcMessage overloads, does nothing.
 */
package com.s2b.roadsdk.hendlers;

import com.s2b.roadsdk.model.JsonRpcMessage;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;

public abstract class JsonRpcObjectResponseHandler implements JsonRpcResponseHandler {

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
     * caller invokes them directly with a JsonRpcObjectMessage.
     */
    public abstract void onSuccess(String action, JsonRpcObjectMessage response);
    public abstract void onFailure(String action, JsonRpcObjectMessage response, Throwable error);
}
