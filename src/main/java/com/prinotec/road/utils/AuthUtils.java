/*
 * Persists the SDK's AuthParams as three default-SharedPreferences strings: user id, token and
 * expiration. Saving null blanks all three, and deleteAuthData is exactly that null save.
 * getAuthParams rebuilds an object only when the stored token is non-empty, so blanked data reads
 * back as null.
 */
package com.prinotec.road.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.s2b.roadsdk.model.AuthParams;

public class AuthUtils {

    public static void saveAuthParams(Context ctx, AuthParams authParams) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor sharedPrefEditor = sp.edit();
        // Non-null params are stored as their getters return them, and commit writes
        // synchronously.
        if(authParams != null) {
            sharedPrefEditor.putString("AUTH__USER_ID", authParams.getUserId());
            sharedPrefEditor.putString("AUTH__AUTH_TOKEN", authParams.getUserToken());
            sharedPrefEditor.putString("AUTH__EXPIRATION", authParams.getUserTokenExpired());
            sharedPrefEditor.commit();

        } else {
            sharedPrefEditor.putString("AUTH__USER_ID", "");
            sharedPrefEditor.putString("AUTH__AUTH_TOKEN", "");
            sharedPrefEditor.putString("AUTH__EXPIRATION", "");
            sharedPrefEditor.commit();
        }
    }

    public static AuthParams getAuthParams(Context ctx) {
        AuthParams authParams = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String token = sp.getString("AUTH__AUTH_TOKEN", "");
        // The token alone decides the result. User id and expiration fall back to "", so a stored
        // token with missing companions still yields an object.
        if(!TextUtils.isEmpty(token)) {
            authParams = new AuthParams();
            authParams.setUserId(sp.getString("AUTH__USER_ID", ""));
            authParams.setUserToken(token);
            authParams.setUserTokenExpired(sp.getString("AUTH__EXPIRATION", ""));
        }

        return authParams;
    }

    public static void deleteAuthData(Context ctx) {
        saveAuthParams(ctx, null);
    }
}
