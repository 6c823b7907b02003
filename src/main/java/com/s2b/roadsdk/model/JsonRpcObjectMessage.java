/*
 * JSON-RPC message whose result is read as a JSON object. The error code and message fall back to
 * fields inside that result when the error object gives none.
 */
package com.s2b.roadsdk.model;

import android.text.TextUtils;

import com.s2b.roadsdk.L;
import com.s2b.roadsdk.RoadUtils;

import org.json.JSONObject;

public class JsonRpcObjectMessage extends JsonRpcMessage {
    
    public JsonRpcObjectMessage(JSONObject response) {
        super(response);
    }
    
    public JsonRpcObjectMessage(int code, String message) {
        super(code, message);
    }
    
    /**
     * Parses the result string again on every call. It returns null when the result is absent,
     * accepted by RoadUtils.isJsonArray, or not a valid object, such as the empty string stored
     * for a missing result.
     */
    @Override
    public JSONObject getResult() {
        Object result = super.getResult();
        
        JSONObject resultJson = null;
        
        if (result != null) {
            String resultStr = (String) result;
            
            if (!RoadUtils.isJsonArray(resultStr)) {
                try {
                    resultJson = new JSONObject(resultStr);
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
        
        // With no error code, a result such as {"code":5,"message":"x"} yields 5 here and "x" from
        // getErrorMessage, so isError returns true.
        if (result == 0) {
            JSONObject resultJson = getResult();
            if (resultJson != null) {
                result = resultJson.optInt("code");
            }
        }
        
        return result;
    }
    
    @Override
    public String getErrorMessage() {
        String result = super.getErrorMessage();
        
        if (TextUtils.isEmpty(result)) {
            JSONObject resultJson = getResult();
            if (resultJson != null) {
                result = resultJson.optString("message");
            }
        }
        
        return result;
    }
    
    @Override
    public boolean isError() {
        return getErrorCode() != 0;
    }
}
