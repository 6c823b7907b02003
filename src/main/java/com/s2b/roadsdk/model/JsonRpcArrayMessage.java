/*
 * JSON-RPC message whose result is read as a JSON array. The error accessors only delegate to the
 * base class.
 */
package com.s2b.roadsdk.model;

import com.s2b.roadsdk.L;
import com.s2b.roadsdk.RoadUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRpcArrayMessage extends JsonRpcMessage {
    
    public JsonRpcArrayMessage(JSONObject response) {
        super(response);
    }

    public JsonRpcArrayMessage(int code, String message) {
        super(code, message);
    }
    
    /**
     * Parses the stored result string on every call. It returns null when there is no result or
     * when RoadUtils.isJsonArray rejects the string, and a parse failure also yields null.
     */
    @Override
    public JSONArray getResult() {
        Object result = super.getResult();
        
        JSONArray resultJson = null;
        
        if (result != null) {
            // The base class stores the result through optString, so any non-null result here is a
            // String.
            String resultStr = (String) result;
            
            if (RoadUtils.isJsonArray(resultStr)) {
                try {
                    resultJson = new JSONArray(resultStr);
                } catch (Exception ex) {
                    L.ex(ex);
                }
            }
        }
        
        return resultJson;
    }
    
    @Override
    public int getErrorCode() {
        int result = super.getErrorCode();
        
        return result;
    }
    
    @Override
    public String getErrorMessage() {
        String result = super.getErrorMessage();
        
        return result;
    }
    
    @Override
    public boolean isError() {
        return super.isError();
    }
}
