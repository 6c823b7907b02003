/*
 * Base handler that passes only ArrayList responses to subclasses. Its start, finish and failure
 * callbacks do nothing.
 */
package com.s2b.roadsdk.hendlers;

import java.util.ArrayList;

public abstract class ArrayListResponseHandler implements ResponseHandler {

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(String action, Object response) {
        // A null or non-list response fails this test and is dropped without calling the subclass.
        if (response instanceof ArrayList) {
            onSuccess(action, (ArrayList<?>) response);
        }
    }

    @Override
    public void onFailure(String action, int errorCode, String errorMsg, Throwable error) {
    }

    public abstract void onSuccess(String action, ArrayList<?> response);
}
