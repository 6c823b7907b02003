/*
 * Singleton client that turns each public API call into a JSON-RPC 2.0 POST and routes the
 * server's reply to a handler supplied by the caller. Each call method fills a Request with an
 * action group, a server method name, a fixed action tag and parameters, then hands it to
 * sendRequestWithCallbacks. That method builds the envelope (id, jsonrpc, action, method, params,
 * token), posts it through RoadClient and parses the reply into the message type that matches the
 * handler's class. The shared state is the current RoadConfiguration: init must run before any
 * request, and updateAuthParams, updateServerDebug and clearAuthParams replace it by building a
 * copy and calling init again. Each call method returns its action tag, and transport or parse
 * failures reach the same handler's onFailure as numeric SDK error codes.
 */
package com.s2b.roadsdk;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.s2b.roadsdk.hendlers.JsonRpcArrayResponseHandler;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.hendlers.JsonRpcResponseHandler;
import com.s2b.roadsdk.hendlers.ResponseHandler;
import com.s2b.roadsdk.model.AuthParams;
import com.s2b.roadsdk.model.JsonRpcArrayMessage;
import com.s2b.roadsdk.model.JsonRpcMessage;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.Request;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class RoadSdk {

    private static final Boolean RESULT_OK = true;
    private static final Boolean RESULT_FAILURE = false;

    private static final String ROOT_TAG = "response";
    private static final String TEXT_EMPTY = "";

    // Volatile so that the double-checked locking in getInstance hands other threads a fully
    // constructed instance, not a partly initialised one.
    private static volatile RoadSdk mInstance;
    // Holds the context, auth token and debug flag that every request reads; it is null until init
    // runs, and the update methods replace it whole rather than editing it.
    private RoadConfiguration mConfiguration;

    // These values go into the envelope's action field and pick the server-side group that a
    // method name belongs to.
    public static class Actions {
        public static final String ACTION_AUTH = "Auth";
        public static final String ACTION_COMPANY = "Company";
        public static final String ACTION_DRIVER = "Driver";
        public static final String ACTION_HELPER = "Helper";
        public static final String ACTION_ORDER = "Order";
        public static final String ACTION_MOBILE = "mobile";
    }

    // Protected, so instances come from getInstance or a subclass and callers share the one
    // singleton.
    protected RoadSdk() {
    }

    // Double-checked locking: the unlocked first test keeps the common path free of the lock, and
    // the second test inside the lock stops two threads that both saw null from each creating an
    // instance.
    public static RoadSdk getInstance() {
        if (mInstance == null) {
            synchronized (RoadSdk.class) {
                if (mInstance == null)
                    mInstance = new RoadSdk();
            }
        }
        return mInstance;
    }

    // Synchronized so that two threads replacing the configuration cannot interleave the field
    // write with RoadClient.init. A null configuration throws before anything changes, and a
    // repeat call overwrites the earlier configuration.
    public synchronized void init(RoadConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("ROAD SDK: CONFIGURATION NOT INITIALIZED");

        if (mConfiguration != null) {
            L.w("FIND AND REPLACE OLD CONFIGURATION");
        }

        // This field and RoadClient receive the same object, so request building and transport
        // stay in step.
        this.mConfiguration = configuration;
        RoadClient.init(configuration);
    }

    // Posts the caller's url and RequestParams unchanged through RoadClient.postFile, without the
    // JSON-RPC envelope or token that sendRequestWithCallbacks adds.
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        RoadClient.postFile(url, params, responseHandler);
    }

    // True once init has run with a configuration; nothing in this class sets the field back to
    // null.
    public boolean isInited() {
        return mConfiguration != null;
    }

    // Precondition: init has already run, because the current configuration supplies the context,
    // listener, timeout and debug flag that are copied into the new one. A null argument throws
    // before any state changes.
    public void updateAuthParams(AuthParams params) {
        if (params == null)
            throw new IllegalArgumentException("ROAD SDK: AUTH PARAMS NOT INITIALIZED");

        L.d(" updateAuthParams() ---------------------------------");
        L.d(" updateAuthParams() getUserId: " + params.getUserId());
        // Only whether a token is present shows here: a non-empty token prints as *** and an empty
        // or null one as an empty string.
        L.d(" updateAuthParams() getUserToken: " + (TextUtils.isEmpty(params.getUserToken()) ? "" : "***"));
        L.d(" updateAuthParams() getUserTokenExpired: " + params.getUserTokenExpired());
        L.d(" updateAuthParams() ---------------------------------");

        // A fresh configuration is built instead of changing the current one, then passed to init
        // so that RoadClient is re-initialised with the new auth params as well.
        RoadConfiguration newConfig = new RoadConfiguration.Builder(mConfiguration.context)
                .onSessionListener(mConfiguration.onSessionListener)
                .serverTimeoutLimit(mConfiguration.serverTimeoutLimit)
                .debugServer(mConfiguration.debugServer)
                .authParams(params)
                .build();

        init(newConfig);
    }

    // Rebuilds the configuration only when the flag actually changes, so a call with the current
    // value does nothing and RoadClient is not re-initialised. Like the other update methods, it
    // needs init to have run first.
    public void updateServerDebug(boolean debug) {
        // Switching debug on: every other field, auth params included, is carried over unchanged.
        if (debug && !mConfiguration.debugServer) {
            RoadConfiguration newConfig = new RoadConfiguration.Builder(mConfiguration.context)
                    .onSessionListener(mConfiguration.onSessionListener)
                    .serverTimeoutLimit(mConfiguration.serverTimeoutLimit)
                    .debugServer(debug)
                    .authParams(mConfiguration.authParams)
                    .build();

            init(newConfig);
        } else if (!debug && mConfiguration.debugServer) {
            // Switching debug off: the same copy, with the flag set to false.
            RoadConfiguration newConfig = new RoadConfiguration.Builder(mConfiguration.context)
                    .onSessionListener(mConfiguration.onSessionListener)
                    .serverTimeoutLimit(mConfiguration.serverTimeoutLimit)
                    .debugServer(debug)
                    .authParams(mConfiguration.authParams)
                    .build();

            init(newConfig);
        }
    }

    public void clearAuthParams() {
        // Every field except the auth params is copied over, so debugServer keeps its current
        // setting.
        RoadConfiguration newConfig = new RoadConfiguration.Builder(mConfiguration.context)
                .onSessionListener(mConfiguration.onSessionListener)
                .serverTimeoutLimit(mConfiguration.serverTimeoutLimit)
                .debugServer(mConfiguration.debugServer)
                .authParams(new AuthParams())
                .build();

        // Goes through init like the other update methods, so RoadClient is also re-initialised
        // with the emptied auth params.
        init(newConfig);
    }

    // Sends Auth.getPing with no parameters. Every call method below follows the same steps: build
    // the Request, send it, return the tag.
    public String getPing(JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        Request request = new Request();
        request.setAction(Actions.ACTION_AUTH);
        // The tag is a fixed string, not a per-call id, so two concurrent getPing calls return the
        // same tag and their handlers receive the same first argument.
        request.setActionTag("getPing");
        request.setMethod("getPing");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        // The tag is returned at once; the handler is called later, when the POST completes.
        return request.getActionTag();
    }

    // The server method is getAuth, but the tag returned and passed to the handler is getLogined.
    public String getLogined(String imei, String email, String password, JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();
        // A null email or password drops out of the params when they are copied into a JSONObject,
        // because org.json's put removes the key for a null value.
        params.put("useremail", email);
        params.put("userpass", password);

        Request request = new Request();
        request.setAction(Actions.ACTION_AUTH);
        request.setActionTag("getLogined");
        request.setMethod("getAuth");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Registers a user through Auth.createUser; the tag is setRegisterUserAccount.
    public String setRegisterUserAccount(String firstName, String lastName, String email, String password, String phone, String locale, String imei, JsonRpcObjectResponseHandler responseHandler) {
        L.d("setRegisterUserAccount() firstName: " + firstName);
        L.d("setRegisterUserAccount() lastName: " + lastName);
        L.d("setRegisterUserAccount() email: " + email);
        // The password is masked in this output, while the other fields appear as given.
        L.d("setRegisterUserAccount() password: ***");
        L.d("setRegisterUserAccount() phone: " + phone);
        L.d("setRegisterUserAccount() locale: " + locale);
        L.d("setRegisterUserAccount() imei: " + imei);
        L.d("setRegisterUserAccount() company: " + "0");

        Request.RequestParams params = new Request.RequestParams();
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        params.put("useremail", email);
        params.put("userpass", password);
        params.put("phone", phone);
        params.put("locale", locale);
        // Every account created here is sent with profiletype fixed at 1.
        params.put("profiletype", "1");

        Request request = new Request();
        request.setActionTag("setRegisterUserAccount");
        request.setAction(Actions.ACTION_AUTH);
        request.setMethod("createUser");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // The token to end is sent explicitly in params; the envelope's own token field still comes
    // from the current configuration.
    public String getLogout(String token, JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();
        params.put("token", token);

        Request request = new Request();
        request.setAction(Actions.ACTION_AUTH);
        request.setActionTag("getLogout");
        request.setMethod("getLogout");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Asks for orders whose status is any of statusIds, sent as a JSON array under status; for {1,
    // 3} the params become {"status":[1,3]}.
    public String getOrdersByStatus(int[] statusIds, JsonRpcArrayResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        final JSONArray statusJArr = new JSONArray();
        // A null statusIds throws at .length inside this try, so the catch leaves statusJArr empty
        // and the request still goes out with status [].
        try {
            for (int i = 0; i < statusIds.length; i++)
                statusJArr.put(statusIds[i]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        params.put("status", statusJArr);

        Request request = new Request();
        request.setAction(Actions.ACTION_ORDER);
        request.setActionTag("getOrdersByStatus");
        request.setMethod("getOrdersByStatus");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    public String getOrderImagesCategories(JsonRpcArrayResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();
        // action=order tells the Helper group's getFileCategories which kind of file categories to
        // return.
        params.put("action", "order");

        Request request = new Request();
        request.setAction(Actions.ACTION_HELPER);
        request.setActionTag("getOrderImagesCategories");
        request.setMethod("getFileCategories");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    public String getUserSettings(JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        Request request = new Request();
        request.setActionTag("getUserSettings");
        request.setAction(Actions.ACTION_AUTH);
        request.setMethod("getUserSettings");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Only the non-null arguments go into the properties object, so a null argument leaves that
    // key out, while an empty string is sent as an empty value.
    public String setUserSettings(String userName, String firstName, String lastName, String email, String phoneNumber, String locale, String timezoneId, String countryId, String regionId, String cityId, String password, JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        JSONObject propJson = new JSONObject();
        try {
            if (userName != null)
                propJson.put("username", userName);
            if (firstName != null)
                propJson.put("firstname", firstName);
            if (lastName != null)
                propJson.put("lastname", lastName);
            if (email != null)
                propJson.put("useremail", email);
            if (phoneNumber != null)
                propJson.put("phone", phoneNumber);
            if (locale != null)
                propJson.put("locale", locale);
            if (timezoneId != null)
                propJson.put("timezone", timezoneId);
            if (countryId != null)
                propJson.put("countryid", countryId);
            if (regionId != null)
                propJson.put("regionid", regionId);
            if (cityId != null)
                propJson.put("cityid", cityId);
            if (password != null)
                propJson.put("password", password);

            // properties is added inside the try, so if any put above threw, the request would go
            // out with no properties key.
            params.put("properties", propJson);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Request request = new Request();
        request.setActionTag("setUserSettings");
        request.setAction(Actions.ACTION_AUTH);
        request.setMethod("setUserSettings");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // The locale, timezone and country lookups take no parameters; regions are filtered by
    // countryid and cities by regionid in the two methods that follow.
    public String getSysLocaleList(JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        Request request = new Request();
        request.setActionTag("getSysLocaleList");
        request.setAction(Actions.ACTION_HELPER);
        request.setMethod("getSysLocaleList");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    public String getSysTimezoneList(JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        Request request = new Request();
        request.setActionTag("getSysTimezoneList");
        request.setAction(Actions.ACTION_HELPER);
        request.setMethod("getSysTimezoneList");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    public String getSysCountriesList(JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        Request request = new Request();
        request.setActionTag("getSysCountriesList");
        request.setAction(Actions.ACTION_HELPER);
        request.setMethod("getSysCountriesList");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    public String getSysRegionsList(String countryId, JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();
        params.put("countryid", countryId);

        Request request = new Request();
        request.setActionTag("getSysRegionsList");
        request.setAction(Actions.ACTION_HELPER);
        request.setMethod("getSysRegionsList");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    public String getSysCitiesList(String regionId, JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();
        params.put("regionid", regionId);

        Request request = new Request();
        request.setActionTag("getSysCitiesList");
        request.setAction(Actions.ACTION_HELPER);
        request.setMethod("getSysCitiesList");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Both the current and the next status are sent, so the server receives the transition being
    // requested, not only its target.
    public String setOrderStatus(String orderId, String currentStatusId, String newStatusId, JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();
        params.put("orderid", orderId);
        params.put("curstatusid", currentStatusId);
        params.put("nextstatusid", newStatusId);

        Request request = new Request();
        request.setActionTag("setOrderStatus");
        request.setAction(Actions.ACTION_ORDER);
        request.setMethod("setStatus");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Uploads through Order.uploadFile; file travels as a string value in the JSON params, so the
    // whole upload is a single JSON-RPC document.
    public String setOrderImage(String orderId, String catid, String file, String fileSize, String filemimeType, String name, String desc, JsonRpcObjectResponseHandler responseHandler) {
        L.d(" setOrderImage() orderId: " + orderId);
        L.d(" setOrderImage() catid: " + catid);
        L.d(" setOrderImage() fileSize: " + fileSize);
        L.d(" setOrderImage() filemimeType: " + filemimeType);
        L.d(" setOrderImage() name: " + name);
        L.d(" setOrderImage() desc: " + desc);

        Request.RequestParams params = new Request.RequestParams();
        params.put("orderid", orderId);
        params.put("catid", catid);
        params.put("file", file);
        params.put("mimetype", filemimeType);
        // Empty or null name and desc become "", so these keys are always present; a plain null
        // would drop out when the params become a JSONObject.
        params.put("name", (TextUtils.isEmpty(name)) ? "" : name);
        params.put("desc", (TextUtils.isEmpty(desc)) ? "" : desc);

        Request request = new Request();
        request.setActionTag("setOrderImage");
        request.setAction(Actions.ACTION_ORDER);
        request.setMethod("uploadFile");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Changes category, name and description of an uploaded file, nested under properties; unlike
    // setUserSettings, all three keys are always set, and an empty name or desc is sent as "".
    public String editOrderImageAttributes(String fileId, String catid, String name, String desc, JsonRpcObjectResponseHandler responseHandler) {
        L.d(" setOrderImage() fileid: " + fileId);
        L.d(" setOrderImage() catid: " + catid);
        L.d(" setOrderImage() name: " + name);
        L.d(" setOrderImage() desc: " + desc);

        Request.RequestParams params = new Request.RequestParams();
        params.put("fileid", fileId);

        try {
            JSONObject attrJson = new JSONObject();
            attrJson.put("catid", catid);
            attrJson.put("name", (TextUtils.isEmpty(name)) ? "" : name);
            attrJson.put("desc", (TextUtils.isEmpty(desc)) ? "" : desc);

            params.put("properties", attrJson);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Request request = new Request();
        request.setActionTag("editOrderImageAttributes");
        request.setAction(Actions.ACTION_ORDER);
        request.setMethod("setFileAttributes");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // The tag returned and passed to the handler is getFilesPreview, the server method name, not
    // this method's name.
    public String getOrderImages(String orderId, JsonRpcArrayResponseHandler responseHandler) {
        L.d(" setOrderImages() orderId: " + orderId);

        Request.RequestParams params = new Request.RequestParams();
        params.put("orderid", orderId);

        Request request = new Request();
        request.setActionTag("getFilesPreview");
        request.setAction(Actions.ACTION_ORDER);
        request.setMethod("getFilesPreview");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Uses the Company group, whereas the two company lists that follow use the Driver group.
    public String getCompanyListAll(JsonRpcArrayResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        Request request = new Request();
        request.setActionTag("getCompanyListAll");
        request.setAction(Actions.ACTION_COMPANY);
        request.setMethod("getCompanyListAll");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    public String getCompanyListOfferTo(JsonRpcArrayResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        Request request = new Request();
        request.setActionTag("getCompanyListOfferTo");
        request.setAction(Actions.ACTION_DRIVER);
        request.setMethod("getCompanyListOfferTo");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    public String getCompanyListTrusted(JsonRpcArrayResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();

        Request request = new Request();
        request.setActionTag("getCompanyListTrusted");
        request.setAction(Actions.ACTION_DRIVER);
        request.setMethod("getCompanyListTrusted");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Sends one companyid to Driver.createOfferToCompany; removeOfferToCompany below sends the
    // same key to its own server method.
    public String createOfferToCompany(String companyid, JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();
        params.put("companyid", companyid);

        Request request = new Request();
        request.setActionTag("createOfferToCompany");
        request.setAction(Actions.ACTION_DRIVER);
        request.setMethod("createOfferToCompany");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    public String removeOfferToCompany(String companyid, JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();
        params.put("companyid", companyid);

        Request request = new Request();
        request.setActionTag("removeOfferToCompany");
        request.setAction(Actions.ACTION_DRIVER);
        request.setMethod("removeOfferToCompany");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Sends the device identifier to Driver.imeiVerification.
    public String imeiVerification(String imei, JsonRpcObjectResponseHandler responseHandler) {
        Request.RequestParams params = new Request.RequestParams();
        params.put("imei", imei);

        Request request = new Request();
        request.setActionTag("imeiVerification");
        request.setAction(Actions.ACTION_DRIVER);
        request.setMethod("imeiVerification");
        request.setRequestParams(params);
        request.setResponseHandler(responseHandler);

        sendRequestWithCallbacks(request, new OnSuccessTask() {

            @Override
            public Object doTask(JSONObject jsonObject) {
                return null;
            }
        });

        return request.getActionTag();
    }

    // Plain GET through RoadClient with no envelope, token or response parsing; the caller's
    // handler receives the raw HTTP callbacks.
    public void sentSimplyRequest(String url, AsyncHttpResponseHandler responseHandler) {
        RoadClient.get(url, responseHandler);
    }

    // Post-success hook type that sendRequestWithCallbacks accepts; every call method here passes
    // one that returns null.
    protected interface OnSuccessTask {
        Object doTask(JSONObject jsonObject);
    }

    // Builds the JSON-RPC envelope from the request, posts it, then maps the reply or the failure
    // onto the request's handler. The tag and handler are copied into final locals because the
    // anonymous callback runs after this method returns; replies reach their handler through this
    // closure, not through the envelope id.
    private void sendRequestWithCallbacks(Request request, final OnSuccessTask task) {

        final String actionToReturn = request.getActionTag();
        final ResponseHandler respHandler = request.getResponseHandler();

        Request.RequestParams rp = request.getRequestParams();
        JSONObject jsonParams = new JSONObject();
        try {
            // Every param is copied into a JSONObject; a null value removes its key instead of
            // adding it, so nulls are left out of the request.
            Set<String> kays = rp.getParams().keySet();
            for (String key : kays) {
                jsonParams.put(key, rp.getParams().get(key));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        JSONObject jsonRequest = new JSONObject();
        try {
            // A random int taken from the UUID's hash; it can be negative and is not checked
            // against earlier ids.
            jsonRequest.put("id", UUID.randomUUID().hashCode());
            jsonRequest.put("jsonrpc", "2.0");
            jsonRequest.put("action", request.getAction());
            jsonRequest.put("method", request.getMethod());
            // params can be an empty object, as for getPing, but the key is always present.
            jsonRequest.put("params", jsonParams);

            // The configuration is read when the request is sent, so a token set by
            // updateAuthParams applies to later requests, not to ones already in flight.
            AuthParams authParams = mConfiguration.authParams;
            if (authParams != null && !TextUtils.isEmpty(authParams.getUserToken())) {
                jsonRequest.put("token", authParams.getUserToken());
            } else {
                // No session yet: send a throwaway token
                Random random = new Random();
                // nextInt(90000) returns 0 to 89999, so the token looks like random4217.
                jsonRequest.put("token", "random" + random.nextInt(90000));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        L.d("sendRequestWithCallbacks() jsonRequest: " + jsonRequest.toString());
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to run
        // and entity is not left null in practice.
        HttpEntity entity = null;
        try {
            entity = new JSONEntity(jsonRequest, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // onStart and onFinish are passed on to the request's handler unchanged, whatever its
        // type; only the success and failure paths are dispatched by type.
        RoadClient.post(mConfiguration.context, entity, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                L.d("*-----------");
                L.d("onStart()");
                respHandler.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                L.d("*-----------");
                L.d("onFinish()");
                respHandler.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                L.d("*-----------");
                printLog("onSuccess()", content);

                try {
                    // A reply that is not a JSON object, such as an HTML error page, throws here
                    // and goes to onFailure, where the resulting JSONException maps to code 1003.
                    JSONObject jsonObject = new JSONObject(content);

                    // The handler's runtime type picks the message wrapper; the tests run in this
                    // order, so a handler matching more than one type takes the first branch. A
                    // reply that parses but reports a JSON-RPC error goes to onFailure with the
                    // server's error message, even though the HTTP call succeeded.
                    if (respHandler instanceof JsonRpcObjectResponseHandler) {
                        JsonRpcObjectMessage rpcMsg = new JsonRpcObjectMessage(jsonObject);
                        if (!rpcMsg.isError()) {
                            ((JsonRpcObjectResponseHandler) respHandler).onSuccess(actionToReturn, rpcMsg);
                        } else {
                            ((JsonRpcObjectResponseHandler) respHandler).onFailure(actionToReturn, rpcMsg, new Throwable(rpcMsg.getErrorMessage()));
                        }
                    } else if (respHandler instanceof JsonRpcArrayResponseHandler) {
                        JsonRpcArrayMessage rpcMsg = new JsonRpcArrayMessage(jsonObject);
                        if (!rpcMsg.isError()) {
                            ((JsonRpcArrayResponseHandler) respHandler).onSuccess(actionToReturn, rpcMsg);
                        } else {
                            ((JsonRpcArrayResponseHandler) respHandler).onFailure(actionToReturn, rpcMsg, new Throwable(rpcMsg.getErrorMessage()));
                        }
                    } else if (respHandler instanceof JsonRpcResponseHandler) {
                        JsonRpcMessage rpcMsg = new JsonRpcMessage(jsonObject);
                        if (!rpcMsg.isError()) {
                            ((JsonRpcResponseHandler) respHandler).onSuccess(actionToReturn, rpcMsg);
                        } else {
                            ((JsonRpcResponseHandler) respHandler).onFailure(actionToReturn, rpcMsg, new Throwable(rpcMsg.getErrorMessage()));
                        }
                    } else {
                        // Any other handler receives the raw reply text, but only after that text
                        // has parsed as a JSON object above.
                        respHandler.onSuccess(actionToReturn, content);
                    }
                } catch (Exception ex) {
                    // The catch also covers exceptions thrown by the handler's own onSuccess, so
                    // such an exception turns into an onFailure call for the same request.
                    L.ex(ex);
                    // Passing content along keeps the raw body available for the debug file
                    // written in onFailure.
                    onFailure(statusCode, headers, content, ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                L.d("*-----------");

                // The failed body is written to a file first, because the debug branch below opens
                // it as a viewable file.
                final File file = RoadUtils.writeToFile(content);

                // In server debug mode, show the raw failed response as HTML
                if (mConfiguration.debugServer && file != null) {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
                        // that is not an Activity. Any failure to open a viewer is caught, so
                        // error delivery to the handler still goes ahead.
                        final Uri uri = Uri.fromFile(file);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(uri);
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        browserIntent.setDataAndType(uri, "text/html");
                        mConfiguration.context.startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ERR", "ERR: " + e.getMessage());
                    }
                }

                throwable.printStackTrace();

                // Fixed SDK codes: 1004 for an HTTP error status, 1001 for a connection or I/O
                // failure, 1003 for anything else. HttpResponseException is itself an IOException
                // in the HttpClient hierarchy, so it must be tested first to keep HTTP status
                // errors at 1004.
                final int errorCode;
                final String errorMsg;
                if (throwable instanceof HttpResponseException) {
                    errorCode = 1004;
                    errorMsg = "SDK: Internal Server Error";
                } else if (throwable instanceof ConnectException || throwable instanceof IOException) {
                    errorCode = 1001;
                    errorMsg = "SDK: Server timeout";
                } else {
                    // Parse failures passed in from onSuccess, such as a JSONException from a body
                    // that is not JSON, end up here with code 1003.
                    errorCode = 1003;
                    errorMsg = "SDK: Invalid response";
                }

                // The type order matches onSuccess. JSON-RPC handlers get a message built from the
                // code and text, while plain handlers get the code, the text and the original
                // throwable.
                if (respHandler instanceof JsonRpcObjectResponseHandler) {
                    ((JsonRpcObjectResponseHandler) respHandler).onFailure(actionToReturn, new JsonRpcObjectMessage(errorCode, errorMsg), new Throwable(errorMsg));
                } else if (respHandler instanceof JsonRpcArrayResponseHandler) {
                    ((JsonRpcArrayResponseHandler) respHandler).onFailure(actionToReturn, new JsonRpcArrayMessage(errorCode, errorMsg), new Throwable(errorMsg));
                } else if (respHandler instanceof JsonRpcResponseHandler) {
                    ((JsonRpcResponseHandler) respHandler).onFailure(actionToReturn, new JsonRpcMessage(errorCode, errorMsg), new Throwable(errorMsg));
                } else {
                    respHandler.onFailure(actionToReturn, errorCode, errorMsg, throwable);
                }
            }
        });
    }

    /**
     * {@link StringEntity} holding a JSON object's text; it always reports
     * "application/json-rpc" as its content type.
     */
    public class JSONEntity extends StringEntity {

        /**
         * @param jsonObject {@link JSONObject}
         * @throws UnsupportedEncodingException thrown when CharSet is invalid
         */
        public JSONEntity(final JSONObject jsonObject) throws UnsupportedEncodingException {
            super(jsonObject.toString());
        }

        /**
         * @param charset CharSet to be used
         * @throws UnsupportedEncodingException thrown when CharSet is invalid
         */
        public JSONEntity(final JSONObject jsonObject, final String charset) throws UnsupportedEncodingException {
            super(jsonObject.toString(), charset);
        }

        @Override
        public Header getContentType() {
            return new BasicHeader("Content-Type", "application/json-rpc");
        }
    }

    // Matches runs of whitespace and single square brackets, so Arrays.toString output is cut down
    // to comma-separated values.
    private static final String REGEX__SPACES_VS_BRACKETS = "\\s+|\\[|\\]";

    // Example: {1, 2, 3} becomes "[1, 2, 3]" and then "1,2,3". A null array becomes the text null.
    private String formatArray(final int[] arr) {
        String str = Arrays.toString(arr).replaceAll(REGEX__SPACES_VS_BRACKETS, "");
        return str;
    }

    // Strings get the same stripping, which also removes spaces inside elements: {"a b", "c"}
    // gives "ab,c".
    private String formatArray(final String[] arr) {
        String str = Arrays.toString(arr).replaceAll(REGEX__SPACES_VS_BRACKETS, "");
        return str;
    }

    // Converts nested Object arrays into nested JSONArrays by recursion, so {1, {2, 3}} gives
    // [1,[2,3]]. Nested arrays must be Object arrays for the cast to succeed: a primitive array
    // such as int[] throws ClassCastException, and a null item throws NullPointerException at
    // getClass.
    protected static JSONArray getJSONArray(final Object[] array) {
        JSONArray arr = new JSONArray();
        for (Object item : array) {
            if (item.getClass().isArray()) {
                arr.put(getJSONArray((Object[]) item));
            } else {
                arr.put(item);
            }
        }
        return arr;
    }

    // Public and static, so callers can pass long bodies to it too. Null or empty text, and text
    // of 1500 characters or fewer, is passed on in a single call.
    public static void printLog(final String tag, final String txt) {
        if (!TextUtils.isEmpty(txt)) {
            final int errTxtLineMax = 1500;

            // Log long texts in chunks of errTxtLineMax characters
            if (txt.length() > errTxtLineMax) {
                try {
                    String errTxt = txt;
                    // Ceiling division: 3200 characters give 3200 / 1500 = 2, plus one for the
                    // remainder of 200, so 3 chunks covering [0,1500), [1500,3000) and [3000,end).
                    int chunkCount = errTxt.length() / errTxtLineMax;
                    if (errTxt.length() % errTxtLineMax > 0) chunkCount++;
                    for (int i = 0; i < chunkCount; i++) {
                        int max = errTxtLineMax * (i + 1);
                        // The last chunk takes the rest of the string. When the length is an exact
                        // multiple such as 3000, max equals the length at i = 1, so
                        // substring(1500) ends there and no empty chunk follows.
                        if (max >= errTxt.length()) {
                            L.d("* " + tag + " = " + i + ": " + errTxt.substring(errTxtLineMax * i));
                        } else {
                            L.d("* " + tag + " = " + i + ": " + errTxt.substring(errTxtLineMax * i, max));
                        }
                    }
                } catch (Exception ex) {
                    // If slicing throws, the whole text is passed on in one piece instead.
                    L.d("* " + tag + " = " + txt);
                }
            } else L.d("* " + tag + " = " + txt);
        } else L.d("* " + tag + " = " + txt);
    }
}
