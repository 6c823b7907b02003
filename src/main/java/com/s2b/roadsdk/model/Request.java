/*
 * Holds the parts of one SDK call: an action name, an optional tag, a method string, a key/value
 * parameter map, a response handler and options. They are filled through setters and read back
 * through getters, and two getters fall back to defaults when nothing was set.
 */
package com.s2b.roadsdk.model;

import android.text.TextUtils;

import com.s2b.roadsdk.RoadOptions;
import com.s2b.roadsdk.hendlers.BaseResponseHandler;
import com.s2b.roadsdk.hendlers.ResponseHandler;

import java.util.HashMap;
import java.util.Map;

public class Request {

    private String action;
    private String actionTag;
    private String method;
    private RequestParams requestParams;
    private ResponseHandler responseHandler;
    private RoadOptions options;

    public String getAction() {
        return action;
    }

    /**
     * Builds a log label. Action "login" with no tag gives "SDK Action: login", and with tag "t"
     * gives "SDK Action: login ActionTag: t".
     */
    public String getActionTag() {
        return "SDK Action: " + action + (TextUtils.isEmpty(actionTag) ? "" : " ActionTag: " + actionTag);
    }

    public String getMethod() {
        return method;
    }

    public RequestParams getRequestParams() {
        return requestParams;
    }

    /**
     * The fallback is not stored, so each call made while unset returns a new BaseResponseHandler.
     */
    public ResponseHandler getResponseHandler() {
        return responseHandler == null ? new BaseResponseHandler() : responseHandler;
    }

    public RoadOptions getOptions() {
        // The default is created once and kept, so later calls return the same object until
        // setOptions replaces it.
        if (options == null) options = RoadOptions.createDefault();
        return options;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    public void setActionTag(String actionTag) {
        this.actionTag = actionTag;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRequestParams(RequestParams requestParams) {
        this.requestParams = requestParams;
    }

    public void setResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setOptions(RoadOptions options) {
        this.options = options;
    }

    public static class RequestParams {

        /**
         * getParams returns this live map, so edits through it change the request, and put
         * overwrites an earlier value for the same key.
         */
        private Map<String, Object> params;

        public RequestParams() {
            params = new HashMap<>();
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public void put(String key, Object value) {
            params.put(key, value);
        }

    }
}
