/*
 * Base for the auth screens: it casts the host activity to AuthActivity, and enterToApp starts
 * MainActivity and then finishes the auth activity.
 */
package com.prinotec.road.fragment.auth;

import com.prinotec.road.activity.AuthActivity;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.BaseFragment;

public abstract class AuthBaseFragment extends BaseFragment {
    public AuthActivity getAuthActivity() {
        return (AuthActivity) getActivity();
    }

    public void enterToApp() {
        getAuthActivity().startActivity(MainActivity.getIntent(getActivity()));
        getAuthActivity().finish();
    }
}
