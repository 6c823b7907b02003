/*
 * Static helpers around Android system services and intents: device and locale data, screen size
 * and window flags, the soft keyboard, and handing off to other apps for images, maps, dialing,
 * the store and the clipboard. Each call stands alone and holds no state.
 */
package com.prinotec.road.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.prinotec.road.L;

public class DeviceUtils {

    public static String getDeviceId(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Needs the phone-state permission and may return null, e.g. on devices without telephony.
        return tm.getDeviceId();
    }

    public static String getDeviceLocaleCountryCode(Context ctx) {
        return ctx.getResources().getConfiguration().locale.getCountry();
    }

    public static boolean isTabletDevice(Context ctx) {
        // Masks the size bits of screenLayout; large and xlarge both count as tablet.
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Layout params of the whole screen size. */
    public static LinearLayout.LayoutParams getFullScreenLayoutParams(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks the dimension up by name in the platform's own resources; 0 when it is not found.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /** Height of the window content area, 0 until it is laid out. */
    public static int getContentHeight(Activity activity) {
        return activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();
    }

    public static void setScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void showKeyboard(Context ctx, View view) {
        // Focus comes first, since the input method shows only for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Asks for an image from the device; the result comes to the activity's onActivityResult. */
    public static void getImageFromGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any image MIME type; the chosen content comes back as a Uri in the result data.
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openMap(Context ctx, String lat, String lng) {
        // The q parameter repeats the coordinates as the query, e.g. lat 48.1 and lng 11.5 give
        // geo:48.1,11.5?q=48.1,11.5.
        Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng);
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void makePhoneCallDial(Context ctx, String phone) {
        // ACTION_DIAL only fills in the dialer; the user still places the call, so no call
        // permission is needed.
        ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void openGooglePlayMarket(Context ctx, String packageName) {
        // The market: scheme opens the store app; when no app handles it the store's web page is
        // opened instead, and that call is not guarded.
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean copyTextToClipBoard(Context ctx, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // The text doubles as the clip's label; any failure, such as a missing service, is
            // logged and returns false.
            cm.setPrimaryClip(ClipData.newPlainText(text, text));
            return true;
        } catch (Exception ex) {
            L.ex(ex);
            return false;
        }
    }
}
