/*
 * Names the JSON keys for error code, id and description that RoadUtils reads from server
 * responses, plus numeric error id constants.
 */
package com.s2b.roadsdk;

public class RoadConstants {
    /**
     * RoadUtils.isJsonValid checks error_id first and falls back to this key.
     */
    public static final String ERROR_CODE_TAG = "error_code";
    public static final String ERROR_ID_TAG = "error_id";
    public static final String ERROR_DESC_TAG = "error_desc";

    //Error Id
    public static final int ERROR_ID__TIMEOUT = 1001;
    public static final int ERROR_ID__ACCESS_DENIED = 1001;
    public static final int ERROR_ID__RPC = 1000;
    public static final int ERROR_ID__SDK_INTERNAL = 1002;
    public static final int ERROR_ID__INVALID_RESPONSE = 1003;
    public static final int ERROR_ID__INTERNAL_SERVER_ERROR = 1004;
    public static final int ERROR_ID__EMPTY2 = 5;
}
