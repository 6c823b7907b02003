/*
 * Exercises the photos of order 1001 through the UI, with the test servers recording uploads and
 * edits. Each test logs in, taps the Orders tile and then the current card's options button to
 * reach the photo grid. It then drives dialogs and activity results. The app decodes, uploads and
 * fetches on worker threads, so checks go through until(), which settles up to twenty times for a
 * condition before asserting it. One test feeds a device image into the add flow and compares the
 * uploaded bytes with the app's temporary upload file. The other opens the viewer on the first
 * seed photo and edits its description.
 */
package com.prinotec.road;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotec.road.activity.OrderImageGalleryActivity;
import com.prinotec.road.activity.OrderImageGalleryViewerActivity;
import com.prinotec.road.image.ImageFileCache;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Order photos and the photo viewer, reached from the current order card's options button. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderPhotosTest {
    @Rule
    public final AppRun run = new AppRun();

    /** Login → Orders tile → options button of the current order 1001's card → its photo grid. */
    private Activity openGallery() {
        run.login();
        run.tap(run.button("Orders", R.id.item_btn));
        // The card is found by its title text. The tap returns the activity then on top, which
        // must be the gallery.
        Activity gallery = run.tap(run.button("Furniture to Krakow", R.id.order_options_btn));
        assertTrue(gallery instanceof OrderImageGalleryActivity);
        return gallery;
    }

    /** Lets the app run until its worker threads have brought it to the condition. */
    private void until(Callable<Boolean> done) throws Exception {
        // The twenty-round bound makes a condition that never comes fail the final assertion
        // instead of looping forever. A condition that is already true costs no settle.
        for (int i = 0; i < 20 && !done.call(); i++) {
            run.settle();
        }
        assertTrue(done.call());
    }

    /** Types the description into the photo dialog and taps its OK button. */
    private void describeAndOk(String desc) throws Exception {
        // The dialog shows only after the picked image has been handled off the main thread, so
        // wait until its description field exists.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.image_desc_edt) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.image_desc_edt)).setText(desc);
        run.tap(dialog.findViewById(R.id.ok_btn));
    }

    @Test
    public void devicePhotoIsUploadedAsWrittenAndShownInGrid() throws Exception {
        Activity gallery = openGallery();
        assertNotNull(run.text("Pallets"));
        assertNotNull(run.text("CMR"));

        run.tap(gallery.findViewById(R.id.order_imgs__add_new_btn));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // "From the device"
        run.settle();
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // the picker app answers with a real PNG on the device's storage
        File png = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.png");
        // The picker result must point at a real, decodable file, so a 40×30 red PNG is written
        // under external storage first.
        png.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // An empty description is refused with a toast and nothing is uploaded, so the order still
        // has its two seed photos.
        describeAndOk("");
        assertEquals(gallery.getString(R.string.check_requirements_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(2, run.servers.api.photos("1001").size());

        describeAndOk("Seal on the trailer");
        // The upload ends on a worker thread, so wait for a third server photo. Index 2 is then
        // the new one.
        until(() -> run.servers.api.photos("1001").size() == 3);
        JSONObject added = run.servers.api.photos("1001").get(2);
        assertEquals("Seal on the trailer", added.getString("desc"));
        // The bytes sent are those of temp_upic.png in the app's upload cache directory, so the
        // server's copy must equal that file rather than the picked PNG.
        File sent = new File(ImageFileCache.getOwnCacheDirectory(gallery, "Android/data/com.prinotec.road/cache/img/up_tmp"), "temp_upic.png");
        assertArrayEquals(Files.readAllBytes(sent.toPath()), run.servers.api.file(added.getString("file")));
        until(() -> run.text(gallery.getString(R.string.main_dashboard__photo_item__title)) != null);
    }

    @Test
    public void viewerLoadsOriginAndSavesEditedDescription() throws Exception {
        Activity gallery = openGallery();
        Activity viewer = run.tap(gallery.findViewById(R.id.order_image_btn)); // "Pallets"
        assertTrue(viewer instanceof OrderImageGalleryViewerActivity);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // The pager may hold a neighbour page at child 0. The page whose left edge equals the
        // scroll offset is the one on screen.
        View page = pager.getChildAt(0).getLeft() == pager.getScrollX() ? pager.getChildAt(0) : pager.getChildAt(1);
        ImageView image = (ImageView) page.findViewById(R.id.gallery_image);
        until(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth()); // the seed photo's full size, in its seed colour
        assertEquals(0xff3366cc, shown.getPixel(10, 10));
        // The recorded request path shows the viewer fetched the first photo's file from the
        // origin folder.
        assertTrue(run.servers.photoPaths.contains("/photos/origin/" + run.servers.api.photos("1001").get(0).getString("file")));

        // The floating button opens the same description dialog that adding a photo uses.
        run.tap(viewer.findViewById(R.id.floating_btn));
        describeAndOk("Cargo after loading");
        until(() -> run.text("Cargo after loading") != null);
        JSONObject edited = run.servers.api.photos("1001").get(0);
        assertEquals("Cargo after loading", edited.getString("desc"));

        // Back in the grid, the old caption must vanish and the photo's name appear, which shows
        // the grid reloaded the edited record.
        run.back();
        until(() -> run.text("Pallets") == null);
        assertNotNull(run.text(edited.getString("name")));
    }
}
