/*
 * Runs the profile screen and its edit dialogs against the test servers' user record for
 * Servers.EMAIL, reading that record back through user() to see what each save sent. open() taps a
 * profile button and keeps the dialog it opens. field(), type() and pick() then act on that dialog
 * until it is replaced. pick() opens a selector list from the kept dialog and clicks the entry
 * whose text matches. The tests cover server data and an avatar pick, required-field and password
 * checks, language and zone saving from the dashboard notice, and a location dialog dropped on
 * rotation.
 */
package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.prinotec.road.fragment.profile.UserProfileEditLocationDialogFragment;
import com.prinotec.road.image.ImageFileCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import stubs.Servers;

/** The profile screen and its edit dialogs, reached from the dashboard's Account tile. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileTest {
    @Rule
    public final AppRun run = new AppRun();
    /**
     * Set by open() or directly. Every field helper reads this dialog, so it must be set before
     * type(), field() or pick().
     */
    private Dialog edit;

    /** Logs in and opens the profile from the dashboard's Account tile. */
    private void profile() throws Exception {
        run.login();
        account();
    }

    private void account() {
        run.tap(run.button("Account", R.id.item_btn));
    }

    private Map<String, String> user() {
        return run.servers.api.user(Servers.EMAIL);
    }

    private List<String> screen() {
        return AppRun.texts(run.top().getWindow().getDecorView());
    }

    /** Taps a profile button and keeps the edit dialog it opens. */
    private void open(int button) {
        run.tap(run.top().findViewById(button));
        // Taken right after the tap, so it is the dialog this button showed.
        edit = ShadowDialog.getLatestDialog();
    }

    private TextView field(int id) {
        return (TextView) edit.findViewById(id);
    }

    private void type(int id, String text) {
        field(id).setText(text);
    }

    /** Taps a selector button of the open dialog and picks the item with this text. */
    private void pick(int button, String item) {
        run.tap(field(button));
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items are compared by their string form, so the label on screen must equal the adapter
        // item's toString.
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (item.equals(String.valueOf(list.getListView().getItemAtPosition(i)))) {
                shadowOf(list).clickOnItem(i);
                run.settle();
                return;
            }
        }
        // A missing label fails here, naming the item, instead of failing later on an unchanged
        // field.
        throw new AssertionError("no item " + item);
    }

    @Test
    public void profileShowsServerDataAndTakesAvatarFromDevice() throws Exception {
        run.login();
        // The returned map is the server's live record, so this edit changes what the server
        // answers. Seeing Janek on screen shows the profile fetched the record after login.
        user().put("firstname", "Janek"); // changed at the server after login: the profile fetches it
        account();
        List<String> shown = screen();
        for (String s : new String[]{"Janek", "Nowak", Servers.EMAIL, "+48501234567", "Poland", "Masovia", "Warsaw"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }

        run.tap(run.top().findViewById(R.id.icon_btn));
        // Item 0 is the device source, which starts a GET_CONTENT pick that the test answers with
        // a PNG from the cache directory.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        File picked = new File(run.top().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent started = shadowOf(run.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        shadowOf(run.top()).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File logo = new File(ImageFileCache.getOwnCacheDirectory(run.top(), "Android/data/com.prinotec.road/cache/img/logo_tmp"), "temp_logo.png");
        // Waits up to twenty settles for the cached logo file to get content. The assertion fails
        // if it stays empty.
        for (int i = 0; i < 20 && logo.length() == 0; i++) {
            run.settle(); // the picked image is decoded and saved on worker threads
        }
        assertTrue(logo.length() > 0);
    }

    @Test
    public void editMainDataSavesNameAndLocationAndRefusesEmptyName() throws Exception {
        profile();
        open(R.id.main_profile_settings_edit_btn);
        type(R.id.main_settings__first_name_text, "");
        // An empty first name is refused with a toast, and the server keeps Jan.
        run.tap(field(R.id.ok_btn));
        assertEquals("Please fill in the required fields", ShadowToast.getTextOfLatestToast());
        assertEquals("Jan", user().get("firstname"));

        type(R.id.main_settings__first_name_text, "Janek");
        // Country and region are picked but no city. The saved city 222, shown as Drohobych, is
        // one the app filled in itself.
        pick(R.id.location_settings__country_text, "Ukraine");
        pick(R.id.location_settings__region_text, "Lviv Oblast");
        run.tap(field(R.id.ok_btn));
        assertEquals("Janek", user().get("firstname"));
        assertEquals("2", user().get("countryid"));
        assertEquals("22", user().get("regionid"));
        assertEquals("222", user().get("cityid"));
        List<String> shown = screen();
        assertTrue(shown.toString(), shown.containsAll(List.of("Janek", "Ukraine", "Lviv Oblast", "Drohobych")));
    }

    /** The app checks the old password against the one the login screen saved ("save password" ticked). */
    @Test
    public void editEmailNeedsTheOldPassword() throws Exception {
        // Logs in by hand instead of with run.login() because the save-password box must be
        // ticked, giving the old-password check a stored password to compare.
        Activity auth = run.launch();
        ((TextView) auth.findViewById(R.id.emailEdt)).setText(Servers.EMAIL);
        ((TextView) auth.findViewById(R.id.passwordEdt)).setText(Servers.PASSWORD);
        run.tap(auth.findViewById(R.id.checkbox_save_pass_btn));
        run.tap(auth.findViewById(R.id.login_btn));
        account();
        open(R.id.main_profile_auth_edit_btn);
        type(R.id.new_password_edt, "newpass1");
        type(R.id.new_password_edt_repeat, "newpass2");
        type(R.id.new_email_edt, "jan@road.test");
        // A wrong old password is reported before the new pair's mismatch. No refused attempt
        // changes the e-mail on the server.
        type(R.id.old_password_edt, "wrong");
        run.tap(field(R.id.ok_btn));
        assertEquals("Wrong password", String.valueOf(field(R.id.old_password_edt).getError()));
        assertEquals(Servers.EMAIL, user().get("useremail"));

        type(R.id.old_password_edt, Servers.PASSWORD);
        run.tap(field(R.id.ok_btn));
        assertEquals("The passwords do not match", String.valueOf(field(R.id.new_password_edt_repeat).getError()));
        assertEquals(Servers.EMAIL, user().get("useremail"));

        // With both checks passing, the account exists under the new e-mail and the profile shows
        // it.
        type(R.id.new_password_edt_repeat, "newpass1");
        run.tap(field(R.id.ok_btn));
        assertNotNull(run.servers.api.user("jan@road.test"));
        assertTrue(screen().contains("jan@road.test"));
    }

    /** Language and time zone from the dashboard's time-zone notice (command 1003): logging in keeps the account's own
     * settings; saved values show when the editor reopens and stay after going back to the dashboard. */
    @Test
    public void timeZoneNoticeOpensLanguageAndTimeZoneEditor() throws Exception {
        Activity main = run.login();
        // Login has kept the account's own locale and zone before any edit.
        assertEquals("en", user().get("locale"));
        assertEquals("Europe/Warsaw", user().get("timezone"));
        // SET UP is the dashboard notice's button. The dialog it opens is the language and
        // time-zone editor, kept as edit.
        run.tap(run.text("SET UP"));
        edit = ShadowDialog.getLatestDialog();
        pick(R.id.lang_time_settings__lang_text, "Polski");
        pick(R.id.lang_time_settings__timezone_text, "Europe/Kiev");
        run.tap(field(R.id.ok_btn));
        assertEquals("pl", user().get("locale"));
        assertEquals("Europe/Kiev", user().get("timezone"));
        // Reopened from the profile, the editor must show the saved values.
        open(R.id.user_profile_lang_time_edit_btn);
        assertEquals("Polski", field(R.id.lang_time_settings__lang_text).getText().toString());
        assertEquals("Europe/Kiev", field(R.id.lang_time_settings__timezone_text).getText().toString());
        run.tap(field(R.id.cancel_btn));
        run.back(); // Back opens the side menu, whose header opens the dashboard
        run.frames();
        run.tap(main.findViewById(R.id.header_btn));
        run.frames();
        assertNotNull(run.text("Account"));
        // Going back to the dashboard must not overwrite the saved settings.
        assertEquals("pl", user().get("locale"));
        assertEquals("Europe/Kiev", user().get("timezone"));
    }

    /** A dialog that the system rebuilds (here on rotation) has lost its listener, so it closes; opened again, it saves. */
    @Test
    public void editLocationSavesIt() throws Exception {
        profile();
        open(R.id.user_profile_location_edit_btn);
        run.rotate();
        // Only a fragment under UserProfileEditLocationDialogFragment.TAG counts, and after
        // rotation none must be left.
        assertNull(((FragmentActivity) run.top()).getSupportFragmentManager().findFragmentByTag(UserProfileEditLocationDialogFragment.TAG));
        open(R.id.user_profile_location_edit_btn);
        // Only the country is picked. Region 21 and city 212, shown as Kyiv Oblast and Bila
        // Tserkva, are what the app fills in after that pick.
        pick(R.id.location_settings__country_text, "Ukraine");
        run.tap(field(R.id.ok_btn));
        assertEquals("2", user().get("countryid"));
        assertEquals("21", user().get("regionid"));
        assertEquals("212", user().get("cityid"));
        assertTrue(screen().containsAll(List.of("Ukraine", "Kyiv Oblast", "Bila Tserkva")));
    }
}
