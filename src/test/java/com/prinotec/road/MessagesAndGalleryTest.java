/*
 * Drives the Messages chat and the Photos gallery through the side menu. menu logs in and opens
 * one item, and openChat and sendMedia build on it for the chat tests; photo writes real PNG files
 * that the gallery tests supply as a picked photo, as photos already in the cache directory, or as
 * a camera shot. The checks read chat rows, bitmap sizes, started intents and the files left in
 * the app's image cache directory. main is set only by menu, so every test reaches it, directly or
 * through openChat, before using main.
 */
package com.prinotec.road;

import static com.prinotec.road.AppRun.button;
import static com.prinotec.road.AppRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.activity.MainChatMessengerActivity;
import com.prinotec.road.activity.OrderImageGalleryViewerActivity;
import com.prinotec.road.image.ImageFileCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.Servers;

/** Messages (demo chat) and the photo gallery, from the side menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "h1200dp")
public class MessagesAndGalleryTest {
    @Rule
    public final AppRun run = new AppRun();
    /**
     * Set by menu; the gallery tests use it for started intents and results.
     */
    private MainActivity main;

    /** Logs in, opens the side menu with the drawer button and taps the item; returns the content's view. */
    private View menu(String item) {
        // The action bar's back button opens the side menu here; frames lets the pane finish
        // opening before the item is tapped.
        main = (MainActivity) run.login();
        run.tap(main.findViewById(R.id.abh_view__back_btn));
        run.frames();
        run.tap(button(main.findViewById(R.id.left_pane_frame), item, R.id.item_btn));
        run.frames();
        return main.getContent().getView();
    }

    /** The chat row of the n-th message from the end (1 = last), scrolled into view. */
    private static View fromEnd(ListView list, int n) {
        // Selecting the last row and forcing a layout makes the list build its children for the
        // tail; the last child is the footer, so n = 1 picks index childCount - 2, the last
        // message.
        list.setSelection(list.getCount() - 1);
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(list.getChildCount() - 1 - n);
    }

    /** Messages → a new demo chat → its conversation. */
    private Activity openChat() {
        View chats = menu("Messages");
        // A new account has no chats; the floating button, then the message button, starts the
        // demo chat.
        assertNotNull(find(chats, "No chats"));
        run.tap(chats.findViewById(R.id.floating_btn));
        return run.tap(chats.findViewById(R.id.msg_btn));
    }

    /** Sends a demo photo (0) or location (1) and lets the map and address load. */
    private void sendMedia(Activity chat, int which) throws Exception {
        // The media button opens a list dialog whose item 0 sends a photo and item 1 a location. A
        // real 300 ms pause sits between two settles so loading started by the first has time to
        // finish before the second.
        run.tap(chat.findViewById(R.id.message_send_new_media_btn));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        run.settle();
        Thread.sleep(300);
        run.settle();
    }

    private static Bitmap bitmap(View image) {
        // Assumes an ImageView holding a BitmapDrawable; anything else fails the cast.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void chatSendsTextPhotoAndLocation() throws Exception {
        Activity chat = openChat();
        assertTrue(chat instanceof MainChatMessengerActivity);
        ListView list = (ListView) chat.findViewById(R.id.list);
        assertEquals(20 + 1, list.getCount()); // demo messages and the footer

        ((TextView) chat.findViewById(R.id.message_text_field)).setText(" Gate 4 in ten minutes ");
        // The text has leading and trailing spaces; the row must show it trimmed and the field
        // must be cleared.
        run.tap(chat.findViewById(R.id.message_send_new_btn));
        sendMedia(chat, 0); // Photo
        sendMedia(chat, 1); // Location

        // Counting from the end, the photo is 2 and the location 1, so the text sent before them
        // is 3.
        assertEquals("Gate 4 in ten minutes", ((TextView) fromEnd(list, 3).findViewById(R.id.to__msg_txt_btn)).getText().toString());
        String date = ((TextView) fromEnd(list, 3).findViewById(R.id.to__msg_date)).getText().toString(); // in the driver's own bubble
        // Day, month word, comma, then hours and minutes.
        assertTrue(date, date.matches("\\d+ \\w+, \\d+:\\d\\d"));
        assertEquals("", ((TextView) chat.findViewById(R.id.message_text_field)).getText().toString());
        View location = fromEnd(list, 1);
        assertEquals(350, bitmap(location.findViewById(R.id.to__img)).getWidth()); // the stand-in's static map
        String address = ((TextView) location.findViewById(R.id.to__img_title)).getText().toString();
        // The shown address must appear as a quoted string in the gazetteer data file.
        assertTrue(address, new String(Files.readAllBytes(Paths.get(Servers.DATA + "gazetteer.json"))).contains("\"" + address + "\""));

        // Tapping the photo row opens the gallery viewer, not the chat's own view.
        Activity viewer = run.tap(fromEnd(list, 2).findViewById(R.id.to__img_btn));
        assertTrue(viewer instanceof OrderImageGalleryViewerActivity);
        assertNotNull(run.text("driver")); // the sender's name
        assertEquals(320, bitmap(viewer.findViewById(R.id.gallery_image)).getWidth()); // the demo photo as stored
    }

    @Test
    public void locationMessageOpensItsAddressMenuNotTheViewer() throws Exception {
        Activity chat = openChat();
        sendMedia(chat, 1);
        View location = fromEnd((ListView) chat.findViewById(R.id.list), 1);
        String address = ((TextView) location.findViewById(R.id.to__img_title)).getText().toString();

        // The location row's image opens a list dialog titled with the address; the main looper is
        // idled so the dialog exists before it is read.
        location.findViewById(R.id.to__img_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(address, shadowOf(menu).getTitle().toString());
        // Item 0 starts a "geo" URI intent and item 1 a chooser wrapping ACTION_SEND with the
        // address as text.
        shadowOf(menu).clickOnItem(0); // Show on the map
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals("geo", map.getData().getScheme());

        location.findViewById(R.id.to__img_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Share
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(address, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void galleryKeepsDevicePhotoAndShowsIt() throws Exception {
        View gallery = menu("Photos");
        assertNotNull(find(gallery, "No photos"));
        run.tap(gallery.findViewById(R.id.floating_btn));
        run.tap(button(gallery, "From the device", R.id.item_btn));
        // The pick must be started for a result so the test can answer it with a file URI.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 40x30 PNG under the external storage's DCIM folder stands in the picked result.
        File png = photo(new File(Environment.getExternalStorageDirectory(), "DCIM"), "picked.png");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        run.settle();

        // Exactly one file is copied into the app's image directory.
        File[] saved = ImageFileCache.getOwnCacheDirectory(main, "Pictures/RoadDriverImages").listFiles(File::isFile);
        assertEquals(1, saved.length);
        View cell = gallery.findViewById(R.id.order_image_btn);
        Activity viewer = run.tap(cell);
        assertTrue(viewer instanceof OrderImageGalleryViewerActivity);
        Bitmap shown = bitmap(viewer.findViewById(R.id.gallery_image));
        // The viewer's bitmap may be scaled but must keep 30/40 = 0.75 height to width within
        // 0.01.
        assertEquals(30 / 40.0, shown.getHeight() / (double) shown.getWidth(), 0.01);
    }

    /** A 40x30 PNG. */
    private static File photo(File dir, String name) throws Exception {
        // Creates the folder if needed; an existing file of the same name is overwritten.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Epoch milliseconds for that day and hour of a fixed month in the default time zone; the
     * gallery test puts them into file names after the "road_driver__" prefix.
     */
    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Collects visible image cells in depth-first view order; the test reads index 0 as the newest
     * photo and index 2 as the older day's.
     */
    private static void cells(View v, List<View> out) {
        if (v.isShown() && v.getId() == R.id.order_image_btn) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) cells(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void galleryGroupsByDayNewestFirstAndDeletesOnlySelected() throws Exception {
        // The files are written before the menu opens, so the gallery lists them when it first
        // loads.
        File dir = ImageFileCache.getOwnCacheDirectory(RuntimeEnvironment.getApplication(), "Pictures/RoadDriverImages");
        File older = photo(dir, "road_driver__" + at(4, 12) + ".png");
        File morning = photo(dir, "road_driver__" + at(5, 9) + ".png");
        File later = photo(dir, "road_driver__" + at(5, 10) + ".png");
        View gallery = menu("Photos");
        // Day headers are the texts ending in the year, newer day first.
        assertEquals(List.of("5 Mar 2024", "4 Mar 2024"), AppRun.texts(gallery).stream().filter(t -> t.endsWith("2024")).toList());

        List<View> cells = new ArrayList<>();
        cells(gallery, cells);
        // A long-press starts selection mode, so the next tap selects instead of opening the
        // viewer, leaving main on top.
        cells.get(0).performLongClick(); // 5 Mar, 10:00
        run.tap(cells.get(2)); // in selection mode a tap selects (4 Mar) instead of opening the viewer
        assertSame(main, run.top());
        assertEquals("Selected - 2", ((TextView) main.findViewById(R.id.abh_view__title_txt)).getText().toString());
        // The action button offers Delete, which removes only the two selected files; the morning
        // photo stays and one day header remains.
        run.tap(main.findViewById(R.id.abh_view__action_btn_1));
        run.tap(find(gallery, "Delete"));
        assertEquals(List.of(false, true, false), List.of(later.exists(), morning.exists(), older.exists()));
        assertEquals(List.of("5 Mar 2024"), AppRun.texts(gallery).stream().filter(t -> t.endsWith("2024")).toList());
    }

    @Test
    public void cameraPhotoIsSavedToTheGalleryAndItsTempFileRemoved() throws Exception {
        View gallery = menu("Photos");
        run.tap(gallery.findViewById(R.id.floating_btn));
        run.tap(button(gallery, "Take a photo", R.id.item_btn));
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT gives the path where the test writes the file as the camera would; the
        // result carries no data intent.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = photo(new File(output.getPath()).getParentFile(), output.getLastPathSegment()); // the camera writes it
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        run.settle();

        // After the result the temporary file is gone, one file sits in the image directory and
        // one day header is shown.
        assertFalse(shot.exists());
        assertEquals(1, ImageFileCache.getOwnCacheDirectory(main, "Pictures/RoadDriverImages").listFiles(File::isFile).length);
        assertEquals(1, AppRun.texts(gallery).stream().filter(t -> t.matches("\\d+ \\w+ \\d{4}")).count());
    }
}
