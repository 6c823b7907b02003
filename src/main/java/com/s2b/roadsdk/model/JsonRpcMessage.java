/*
 * Holds the fields of one JSON-RPC message, either read from a response object or built locally as
 * an error with a code and text. isError and both error accessors read only the error object, so a
 * message counts as an error exactly when that object holds a non-zero code.
 */
package com.s2b.roadsdk.model;

import com.s2b.roadsdk.L;

import org.json.JSONObject;

public class JsonRpcMessage {
    private String jsonrpc;
    private String action;
    private String method;
    private String id;
    
    private JSONObject errorJson;
    private JSONObject paramsJson;
    private Object resultJson;
    
    public JsonRpcMessage(JSONObject response) {
        jsonrpc = response.optString("jsonrpc");
        action = response.optString("action");
        method = response.optString("method");
        id = response.optString("id");
        
        paramsJson = response.optJSONObject("params");
        
        L.d(" * ------- JsonRpcMessage result isNull " + response.isNull("result") + " ------- *");
        
        // optString returns an empty string when result is missing and the text form of a value
        // that is present, so after this constructor the result is always a non-null String, even
        // for an object or array.
        resultJson = response.optString("result");
        
        errorJson = response.optJSONObject("error");
    }
    
    /**
     * Leaves every other field null, including the result. A code of 0 builds a message that
     * isError treats as not an error.
     */
    public JsonRpcMessage(int code, String message) {
        JSONObject errorJson = new JSONObject();
        
        try {
            errorJson.put("code", code);
            errorJson.put("message", message);
            
            this.errorJson = errorJson;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public int getErrorCode() {
        return errorJson != null ? errorJson.optInt("code") : 0;
    }
    
    public String getErrorMessage() {
        return errorJson != null ? errorJson.optString("message") : null;
    }
    
    public boolean isError() {
        return getErrorCode() != 0;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public String getAction() {
        return action;
    }

    public String getMethod() {
        return method;
    }

    public String getId() {
        return id;
    }

    public JSONObject getParams() {
        return paramsJson;
    }

    public Object getResult() {
        return resultJson;
    }
}
