/*
 * Keeps the signed-in user's local state and offers small Android helpers. The single app-user row
 * (marked app_user = 1) and the current order row (marked is_current = 1) live in content-provider
 * tables. Their setters update the marked row first and insert only when no row matched. Login,
 * location and locale values are kept as default SharedPreferences strings. Logout chains the SDK,
 * AuthUtils and clearLastUserData before the auth screen is started. The rest covers bitmap
 * cropping and scaling, saving a bitmap, directory lookup and cleanup, intent and service checks,
 * and error toasts.
 */
package com.prinotec.road.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.model.Order;
import com.s2b.roadsdk.model.User;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.AuthActivity;
import com.prinotec.road.database.TableNotification;
import com.prinotec.road.database.TableOrder;
import com.prinotec.road.database.TableUser;
import com.prinotec.road.image.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;

public class AppUtils {

    /**
     * Same as the two-argument form with showWarning false, so an Activity context is also
     * finished.
     */
    public static void logoutAppUser(Context ctx) {
        logoutAppUser(ctx, false);
    }

    /**
     * When showWarning is true the calling screen is left open after the auth screen starts. A
     * non-Activity context is never finished. An exception from finish is logged and swallowed.
     */
    public static void logoutAppUser(Context ctx, boolean showWarning) {
        L.d("AppUtils logoutAppUser() called!!! showWarning - " + showWarning);
        // Clear auth params.
        RoadSdk.getInstance().clearAuthParams();


        // Writes empty strings over the three stored auth keys, so AuthUtils.getAuthParams returns
        // null afterwards.
        AuthUtils.deleteAuthData(ctx);
        // Clear last login user additional data.
        clearLastUserData(ctx);

        // Open the auth screen, from where we can login again.
        ctx.startActivity(AuthActivity.getIntent(ctx));

        // Close the current screen unless a warning should be shown.
        if (!showWarning) {
            if (ctx instanceof Activity) {
                try {
                    Activity activity = (Activity) ctx;
                    activity.finish();
                } catch (Exception ex) {
                    L.ex(ex);
                }
            }
        }
    }

    /**
     * The null selections delete every row of the user, notification and order tables, not just
     * the marked ones. The locale and language keys are set to "" rather than removed. commit
     * writes synchronously. The login email and password keys are left as they are.
     */
    public static void clearLastUserData(Context ctx) {
        L.d("AppUtils clearLastUserData() clear additional settings!!!");
        ContentResolver contentResolver = ctx.getContentResolver();
        contentResolver.delete(TableUser.CONTENT_URI, null, null);
        contentResolver.delete(TableNotification.CONTENT_URI, null, null);
        contentResolver.delete(TableOrder.CONTENT_URI, null, null);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor sharedPerfEditor = sharedPref.edit();
        sharedPerfEditor.putString("pref_main__last_sys_locale_key", "");
        sharedPerfEditor.putString("pref_main__language_key", "");
        sharedPerfEditor.commit();

        ImageLoader.getInstance().clearCache();

        setLoginPhoneNumber(ctx, null);

        PrefUtils.setLocationGpsEnabledDialogHide(ctx, false);
    }

    public static void setLoginPhoneNumber(Context ctx, String phone) {
        String phoneNumber = phone;
        // Null and empty input are both stored as "", so getLoginPhoneNumber then returns "", the
        // same as when nothing was ever saved.
        if(TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "";
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor sharedPrefEditor = sp.edit();
        sharedPrefEditor.putString("LOGIN_PHONE_NUMBER", phoneNumber);
        sharedPrefEditor.commit();
    }

    public static String getLoginPhoneNumber(Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPreferences.getString("LOGIN_PHONE_NUMBER", "");
    }
    /* Keep user data. */

    public static void setAppUserData(Context ctx, User authUser) {
        // The user's time zone is applied only when it is non-empty and the device time-zone
        // preference is off. authUser must be non-null because its fields are read directly.
        if (!TextUtils.isEmpty(authUser.timezoneName) && !PrefUtils.isTimeZoneDevice(ctx)) {
            PrefUtils.setTimeZone(ctx, authUser.timezoneName);
        }

        ContentValues values = TableUser.userToValues(new ContentValues(), authUser);
        values.put("app_user", 1);
        String selectArgs[] = {String.valueOf(1)};
        String where = "app_user = ?";
        int updated = ctx.getContentResolver().update(TableUser.CONTENT_URI, values, where, selectArgs);
        L.d("AppUtils setAppUserData().updated row: " + updated);

        // No app-user row existed, so the same values, already carrying app_user = 1, become a new
        // row.
        if (updated == 0) {
            Uri uri = ctx.getContentResolver().insert(TableUser.CONTENT_URI, values);
            L.d("AppUtils setAppUserData().updated uri = " + uri.toString());
        }
    }

    /**
     * Returns the first app_user = 1 row mapped into a new User. It returns null when no row
     * matches, the cursor is null or the query throws; the exception is logged. The cursor is
     * closed in finally.
     */
    public static User getAppUserData(Context ctx) {
        User user = null;
        try {
            String where = "app_user = ?";
            String[] selectionArgs = {String.valueOf(1)};
            Cursor cursor = ctx.getContentResolver().query(TableUser.CONTENT_URI, null, where, selectionArgs, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    user = TableUser.cursorToUser(cursor, new User());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception ex) {
            L.ex(ex);
        }

        return user;
    }

    /**
     * Same update-then-insert as setAppUserData, without the time-zone step. A null context is
     * only logged.
     */
    public static void updateAppUserInfo(Context ctx, User authUser) {
        if (ctx == null) {
            L.d("updateAppUserInfo() Context is null");
            return;

        } else {
            ContentValues values = TableUser.userToValues(new ContentValues(), authUser);
            values.put("app_user", "1");
            String selectArgs[] = {String.valueOf(1)};
            String where = "app_user = ?";
            int updated = ctx.getContentResolver().update(TableUser.CONTENT_URI, values, where, selectArgs);
            L.d("AppUtils updateAppUserInfo().updated row: " + updated);

            if (updated == 0) {
                Uri uri = ctx.getContentResolver().insert(TableUser.CONTENT_URI, values);
                L.d("AppUtils updateAppUserInfo().updated uri = " + uri.toString());
            }
        }
    }

    /**
     * Deletes only rows flagged app_user = 1; the deleted count is just logged.
     */
    public static void deleteAppUserData(Context ctx) {
        String selectArgs[] = {String.valueOf(1)};
        String where = "app_user = ?";
        int updated = ctx.getContentResolver().delete(TableUser.CONTENT_URI, where, selectArgs);
        L.d("AppUtils deleteAppUserData().updated row: " + updated);
    }

    /**
     * Projects only user_id and returns 0 when no app-user row exists. Unlike getAppUserData,
     * exceptions from the query are not caught here.
     */
    public static int getAppUserId(Context ctx) {
        int userID = 0;
        String where = "app_user = ?";
        String selectArgs[] = {String.valueOf(1)};
        Cursor cursor = ctx.getContentResolver().query(TableUser.CONTENT_URI,
                new String[]{"user_id"}, where, selectArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                userID = cursor.getInt(cursor.getColumnIndex("user_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return userID;
    }


    public static void setOrderCurrent(Context ctx, Order order, JSONObject orderData) {
        // The row is built from both the Order and its JSONObject, so getOrderCurrentFullData can
        // rebuild it later.
        ContentValues values = TableOrder.toValues(new ContentValues(), order, orderData, true);
        String selectArgs[] = {String.valueOf(1)};
        String where = "is_current = ?";
        int updated = ctx.getContentResolver().update(TableOrder.CONTENT_URI, values, where, selectArgs);
        L.d("AppUtils setOrderCurrent().updated row: " + updated);

        // No current order row matched, so the values become a new row.
        if (updated == 0) {
            Uri uri = ctx.getContentResolver().insert(TableOrder.CONTENT_URI, values);
            L.d("AppUtils setOrderCurrent().updated uri = " + uri.toString());
        }
    }

    public static Order getOrderCurrent(Context ctx) {
        Order order = null;
        try {
            // Reads only these five columns into TableOrder.toModel, so fields outside them stay
            // at their defaults on the returned Order.
            String[] projection = {"order_id", "order_name", "order_status_id",
                    "order_status_name", "is_current"};
            String selectionArgs[] = {String.valueOf(1)};
            String where = "is_current = ?";
            Cursor cursor = ctx.getContentResolver().query(TableOrder.CONTENT_URI, projection, where, selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    order = TableOrder.toModel(cursor, new Order());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception ex) {
            L.ex(ex);
        }

        return order;
    }

    /**
     * Reads every column of the is_current = 1 row and builds the Order through
     * TableOrder.toModelFromJsonData. It returns null when no row exists or anything throws; the
     * exception is logged.
     */
    public static Order getOrderCurrentFullData(Context ctx) {
        Order order = null;
        try {
            String selectionArgs[] = {String.valueOf(1)};
            String where = "is_current = ?";
            Cursor cursor = ctx.getContentResolver().query(TableOrder.CONTENT_URI, null, where, selectionArgs, null);
            try {
                L.d(" getOrderCurrentFullData() cursor != null: " + String.valueOf(cursor != null));
                L.d(" getOrderCurrentFullData() cursor.getCount(): " + cursor.getCount());
                if (cursor != null && cursor.moveToFirst()) {
                    L.d(" getOrderCurrentFullData() cursor != null && cursor.moveToFirst()");
                    order = TableOrder.toModelFromJsonData(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception ex) {
            L.ex(ex);
        }

        return order;
    }

    public static boolean removeOrderCurrentFullData(Context ctx) {
        String selectArgs[] = {String.valueOf(1)};
        String where = "is_current = ?";
        int updated = ctx.getContentResolver().delete(TableOrder.CONTENT_URI, where, selectArgs);
        L.d("AppUtils deleteAppUserData().updated row: " + updated);
        // Reports whether any current-order row was removed, e.g. 1 deleted gives true and 0 gives
        // false.
        return (updated > 0 ? true : false);
    }


    /**
     * Null coordinates store empty strings, which getLastDeviceLocation reads back as no location.
     * A null context returns without writing.
     */
    public static void setLastDeviceLocation(Context ctx, LatLng coordinates) {
        if(ctx == null) {
            return;
        }
        try {
            String strLatitude = "";
            String strLongitude = "";
            if(coordinates != null) {
                // Coordinates are stored as decimal strings because SharedPreferences has no
                // double type.
                strLatitude = String.valueOf(coordinates.latitude);
                strLongitude = String.valueOf(coordinates.longitude);
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor sharedPrefEditor = sp.edit();
            sharedPrefEditor.putString("LAST_DEVICE_COORDINATES_LAT", strLatitude);
            sharedPrefEditor.putString("LAST_DEVICE_COORDINATES_LNG", strLongitude);
            sharedPrefEditor.commit();

        } catch (Exception ex) {
            L.ex(ex);
        }
    }

    public static LatLng getLastDeviceLocation(Context ctx) {
        LatLng latLng = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String strLatitude = sp.getString("LAST_DEVICE_COORDINATES_LAT", "");
        String strLongitude = sp.getString("LAST_DEVICE_COORDINATES_LNG", "");
        // Both keys must be non-empty, e.g. "48.1" and "11.5" give LatLng(48.1, 11.5); otherwise
        // null is returned.
        if(!TextUtils.isEmpty(strLatitude) && !TextUtils.isEmpty(strLongitude)) {
            latLng = new LatLng(Double.valueOf(strLatitude), Double.valueOf(strLongitude));
        }

        return latLng;
    }

    /* Bitmap */

    /**
     * Method crops the drawable's longer side to the layout size, keeping it centered.
     */
    public static Bitmap drawableToBitmapDisplay(Drawable drawable, int layoutWidth, int layoutheight) {
        // A BitmapDrawable's own bitmap is returned as is, without any cropping to the layout
        // size.
        if(drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        int bitmapWidth;
        int bitmapHeight;
        int leftSide;
        int rightSide;
        int topSide;
        int bottomSide;

        // The longer side is cropped to at most the layout size and shifted so the crop stays
        // centered. For example, width 400, height 200 and layoutWidth 300 give bitmapWidth 300
        // and bounds -50..350. With layoutWidth 500 the width stays 400.
        if(height < width) {
            bitmapHeight = height;
            bitmapWidth = Math.min(width, layoutWidth);
            topSide = 0;
            bottomSide = bitmapHeight;
            leftSide = -(width - bitmapWidth) / 2;
            rightSide = leftSide + width;
        } else if(height > width) {
            bitmapHeight = Math.min(height, layoutheight);
            bitmapWidth = width;
            topSide = -(height - bitmapHeight) / 2;
            bottomSide = topSide + height;
            leftSide = 0;
            rightSide = bitmapWidth;
        } else {
            bitmapWidth = width;
            bitmapHeight = height;
            topSide = 0;
            bottomSide = bitmapHeight;
            leftSide = 0;
            rightSide = bitmapWidth;
        }

        // Bitmap.createBitmap throws for a width or height of 0 or less, so the drawable needs a
        // positive intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(leftSide, topSide, rightSide, bottomSide);
        drawable.draw(canvas);

        return bitmap;
    }

    public static boolean isIntentAvailable(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, i.e. those an
        // implicit startActivity with this action could reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static Bitmap getBitmapWithMaxSide(Bitmap bitmap, int maxSideInPx) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) maxSideInPx) / width;
        float scaleHeight = ((float) maxSideInPx) / height;

        // The smaller ratio wins so the longer side ends at maxSideInPx. For example, 1000x500
        // with max 200 gives ratios 0.2 and 0.4, so 0.2 is used and the result is 200x100. A
        // 100x50 bitmap is scaled up to 200x100 the same way.
        if(scaleWidth > scaleHeight) {
            scaleWidth = scaleHeight;
        } else {
            scaleHeight = scaleWidth;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // A filtered copy is returned; the input bitmap is not recycled here.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return bitmap;
    }

    public static File saveBitmap(Context ctx, Bitmap bitmap, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so compress ignores the quality 90. A false result makes the method
            // return null, though the stream is still closed in finally.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)) {
                file = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        } finally {
            // Returns null when the file could not be opened or written, or the stream failed to
            // close; otherwise the same file is returned.
            if (fileOutputStream == null) {
                // The file could not be opened for writing.
                file = null;
            } else {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    file = null;
                }
            }
        }

        return file;
    }

    /**
     * The directory comes from getFileDir, which creates it when missing.
     */
    public static void clearDir(Context ctx, String dirPath) {
        File dir = getFileDir(ctx, dirPath);
        if(dir != null) {
            clearDir(dir);
        }
    }

    /**
     * Deletes only direct children. File.delete fails on non-empty subdirectories and any failure
     * is ignored. listFiles returns null when dir is not a directory, which is skipped.
     */
    public static void clearDir(File dir) {
        File[] files = dir.listFiles();
        if(files != null && files.length > 0) {
            for(File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Whether a service with this class name is running. Returns false both when it is not listed
     * and when the lookup throws.
     */
    public static boolean isServiceRunning(Context ctx, String className) {
        try {
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // className is compared with the fully qualified class name of each listed service.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(service.service.getClassName()))
                    return true;
            }
        } catch (Exception ex) {
            L.ex(ex);
        }
        return false;
    }

    public static File getFileDir(Context ctx, String directoryPath) {
        File cacheDir;
        // With external storage mounted, directoryPath is resolved under the storage root.
        // Otherwise the app cache dir is used and directoryPath is ignored.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), directoryPath);
        } else {
            cacheDir = ctx.getCacheDir();
        }
        // The result of mkdirs is not checked, so the returned directory may still not exist.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    /** Toast message. */
    public static void showServerResponseError(Context ctx, int errorID, String errorTxt) {
        if(ctx != null) {
            try {
                // 1001 and 1003 map to fixed string resources. Any other id shows the server text
                // when it is non-empty, e.g. 500 with "Bad order" shows "Bad order"; otherwise a
                // generic error shows. A null context shows nothing.
                if (errorID == 1001) {
                    Toast.makeText(ctx, R.string.server_timeout_error, Toast.LENGTH_SHORT).show();

                } else if (errorID == 1003) {
                    Toast.makeText(ctx, R.string.server_response_error, Toast.LENGTH_SHORT).show();

                } else if (!TextUtils.isEmpty(errorTxt)) {
                    Toast.makeText(ctx, errorTxt, Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            } catch (NullPointerException ex) {
                L.ex(ex);
            }
        }
    }

    public static void showErrorMessage(Context ctx, int errorCode) {
        // The raw code is shown after a fixed English prefix, not a string resource.
        Toast.makeText(ctx, "APP: Internal exception CODE: " + errorCode, Toast.LENGTH_SHORT).show();
    }


    /** User data */

    public static void setLoginEmail(Context ctx, String email) {
        // Stored as given; getLoginEmail returns "" when nothing was saved.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor sharedPerfEditor = sharedPref.edit();
        sharedPerfEditor.putString("pref_main__login_email_key", email);
        sharedPerfEditor.commit();
    }

    public static String getLoginEmail(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String email = sharedPref.getString("pref_main__login_email_key", "");
        return email;
    }

    public static void setLoginPass(Context ctx, String email) {
        // The parameter named email holds the value saved under the password key.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor sharedPerfEditor = sharedPref.edit();
        sharedPerfEditor.putString("pref_main__login_pass_key", email);
        sharedPerfEditor.commit();
    }

    public static String getLoginPass(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String email = sharedPref.getString("pref_main__login_pass_key", "");
        return email;
    }
}
