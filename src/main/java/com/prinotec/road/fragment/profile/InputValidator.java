/*
 * Static form checks: a field is empty when null or zero-length, and an email must be non-empty
 * and match the platform address pattern.
 */
package com.prinotec.road.fragment.profile;

import android.text.TextUtils;
import android.util.Patterns;

public class InputValidator {

    public static boolean isFieldEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
