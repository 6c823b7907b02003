/*
 * Callbacks for a request: start, finish, success with an action and an untyped response, and
 * failure with code, message and throwable.
 */
package com.s2b.roadsdk.hendlers;

public interface ResponseHandler {
    
    public void onStart();
    
    public void onFinish();
    
    public void onSuccess(String action, Object response);
    
    public void onFailure(String action, int errorCode, String errorMsg, Throwable error);
}
