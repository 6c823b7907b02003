/*
 * Bitmap helpers for showing images: cropping to a circle, turning a decoded photo upright from
 * its file's EXIF orientation, and resolving a Uri to a file path. The methods are static and
 * share no state. A path from getPath can go straight into modifyOrientation, which returns the
 * input unchanged when that path is null.
 */
package com.prinotec.road.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.prinotec.road.L;

import java.io.IOException;

public class ImageUtils {

    /**
     * Delegates unchanged to AppUtils; the result is whatever that method returns.
     */
    public static Bitmap getBitmapWithMaxSide(Bitmap bitmap, int maxSideInPx) {
        return AppUtils.getBitmapWithMaxSide(bitmap, maxSideInPx);
    }

    /** Centre square of the bitmap cut to a circle, transparent outside. */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // Side of the largest centred square; a 300x200 bitmap gives side 200.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as an opaque mask over the empty output.
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        // SRC_IN keeps source pixels only where the circle is already drawn, so the bitmap drawn
        // next shows inside it and stays transparent outside; drawing the bitmap before the circle
        // would give a plain square.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Offsets centre the crop: for 300x200, left = (300 - 200) / 2 = 50 and top = 0, so the
        // source rect spans x 50..250 and y 0..200.
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
        return output;
    }

    /** Rotates the bitmap upright as the EXIF orientation of the image file says. */
    public static Bitmap modifyOrientation(Bitmap bitmap, String imageAbsolutePath) throws IOException {
        if (imageAbsolutePath == null) {
            return bitmap;
        }
        // Reading EXIF opens the file; an unreadable path throws IOException to the caller.
        ExifInterface ei = new ExifInterface(imageAbsolutePath);
        // A missing tag reads as NORMAL and so reaches the default branch.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            // Normal, undefined and mirrored orientations return the same bitmap object, not a
            // copy.
            default: return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result is sized to the rotated bounds, so a 4000x3000 bitmap turned 90 degrees
        // becomes 3000x4000; filter true smooths the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** File path behind a file:// or media content Uri, or null when there is none. */
    public static String getPath(Context ctx, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Any other Uri is queried for the DATA column; a provider without that column makes
        // getColumnIndexOrThrow throw, and the catch turns that into null.
        String[] projection = {MediaStore.Images.Media.DATA};
        try {
            Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row is read; an empty cursor leaves path null.
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    // Closing in finally releases the cursor even when reading the column throws.
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            // Every exception, including a rejected query, ends here and the method returns null.
            L.ex(ex);
        }
        return path;
    }
}
