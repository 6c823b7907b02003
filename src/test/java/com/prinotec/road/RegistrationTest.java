/*
 * Walks registration as a user would. register() launches the app, opens the registration fragment
 * and fills the name page. It then types a local number on the phone page and taps OK on the phone
 * confirmation, returning the activity then on top. page() finds a page among the registration
 * fragment's child fragments by type. One test checks that a fresh e-mail becomes a logged-in
 * account with the full number stored. The other registers the taken e-mail and checks which
 * dialogs survive rotation.
 */
package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.prinotec.road.activity.AuthActivity;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.auth.AuthRegFragment;
import com.prinotec.road.fragment.dialog.DialogAuthFullPhoneFragment;
import com.prinotec.road.utils.AppUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.Servers;

/** Registration: login screen's reg_btn → name page → phone page → confirmation → Auth/createUser → login. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RegistrationTest {
    @Rule
    public final AppRun run = new AppRun();

    /** Fills both pages as a user would and confirms the phone number; returns the top activity. */
    private Activity register(String email) {
        run.tap(run.launch().findViewById(R.id.reg_btn));
        Fragment reg = ((AuthActivity) run.top()).getContent();
        // Pages are looked up by fragment type, so the name page must be attached as soon as the
        // registration screen opens.
        View name = page(reg, AuthRegFragment.AuthRegNamePageFragment.class);
        ((TextView) name.findViewById(R.id.nameEdt)).setText("Anna");
        ((TextView) name.findViewById(R.id.lastNameEdt)).setText("Kowalska");
        ((TextView) name.findViewById(R.id.emailEdt)).setText(email);
        ((TextView) name.findViewById(R.id.passwordEdt)).setText("secret2");
        run.tap(name.findViewById(R.id.next_btn));
        View phone = page(reg, AuthRegFragment.AuthRegPhonePageFragment.class);
        ((TextView) phone.findViewById(R.id.number_code_edt)).setText("555 123 4567");
        run.tap(phone.findViewById(R.id.next_btn));
        assertNotNull(run.text("+15551234567")); // the prefix comes from the country-code assets
        DialogFragment confirm = (DialogFragment) ((AuthActivity) run.top()).getSupportFragmentManager()
                .findFragmentByTag(DialogAuthFullPhoneFragment.TAG);
        // The returned activity is MainActivity when the server accepts the account, or still
        // AuthActivity when it refuses.
        return run.tap(confirm.getDialog().findViewById(R.id.ok_btn));
    }

    private static View page(Fragment reg, Class<?> type) {
        for (Fragment f : reg.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        // Fails here with the page's name instead of a later NullPointerException.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void newAccountLogsInToMain() {
        assertTrue(register("anna@road.test") instanceof MainActivity);
        // The server stores the number as digits without the plus sign.
        assertEquals("15551234567", run.servers.api.user("anna@road.test").get("phone"));
        assertEquals("Anna", AppUtils.getAppUserData(run.top()).firstname);
    }

    /** A dialog that the system rebuilds (here on rotation) keeps only what its arguments hold: an error notice
     * stays, a confirmation whose OK has lost the caller's step closes. */
    @Test
    public void takenEmailShowsError() {
        Activity a = register(Servers.EMAIL);
        assertTrue(a instanceof AuthActivity);
        // The error text is the app's string for the server's refusal. It must still show after
        // the rotation below.
        assertNotNull(run.text(a.getString(R.string.error_32807)));
        run.rotate();
        assertNotNull(run.text(a.getString(R.string.error_32807)));

        // Closing the error leaves the phone page, whose next button opens the confirmation again
        // with the same number.
        run.tap(run.button("OK", R.id.ok_btn));
        run.tap(page(((AuthActivity) run.top()).getContent(), AuthRegFragment.AuthRegPhonePageFragment.class).findViewById(R.id.next_btn));
        assertNotNull(run.text("+15551234567"));
        run.rotate();
        // After rotation, no fragment is left under the confirmation's tag.
        assertNull(((AuthActivity) run.top()).getSupportFragmentManager().findFragmentByTag(DialogAuthFullPhoneFragment.TAG));
    }
}
