/*
 * Concrete handler in which all four callbacks do nothing, for use where a ResponseHandler is
 * required but no reaction is needed.
 */
package com.s2b.roadsdk.hendlers;

public class BaseResponseHandler implements ResponseHandler {
    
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
}
