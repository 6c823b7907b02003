/*
 * Shows a fixed, full-screen information dialog whose content comes entirely from its layout, with
 * a single OK button that closes it. showDialog replaces any dialog already shown under TAG and
 * adds the transaction to the back stack. hideDialog looks the fragment up by TAG and dismisses
 * it, and the OK click goes through that same lookup. No arguments or listeners are passed in, so
 * a dialog the system recreates builds the same view again.
 */
package com.prinotec.road.fragment.dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prinotec.road.R;
import com.prinotec.road.utils.DeviceUtils;

public class DialogConnectionInfoFragment extends DialogFragment{
    public static final String TAG = "DialogConnectionInfoFragment";

    private Button mOk;

    private View.OnClickListener mOkBtnOnClickListener;
    private View.OnClickListener mCancelBtnOnClickListener;

    private Typeface mRobotoCondensedFont;
    private Typeface mRobotoLightFont;

    /**
     * Does nothing when activity is null; the earlier dialog under TAG is removed and the new one
     * shown in one transaction, which show commits.
     */
    public static void showDialog(FragmentActivity activity) {
        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            DialogFragment dialogFragment = DialogConnectionInfoFragment.newInstance();

            dialogFragment.show(ft, TAG);
        }
    }

    public static void hideDialog(FragmentActivity activity) {
        if (activity != null) {
            DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    public static DialogConnectionInfoFragment newInstance() {
        DialogConnectionInfoFragment frag = new DialogConnectionInfoFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_connections_info, container, false);

        mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

        Dialog dialog = getDialog();
        // The back key closes the dialog, but a tap outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(true);
        // requestFeature must run before the window content is set, which DialogFragment does with
        // the view returned from onCreateView, so it is still in time here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        LinearLayout mask = (LinearLayout) v.findViewById(R.id.dialog_mask);
        mask.setLayoutParams(DeviceUtils.getFullScreenLayoutParams(getActivity()));

        mOk = (Button) v.findViewById(R.id.ok_btn);
        mOk.setTypeface(mRobotoCondensedFont);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK closes through the TAG lookup in hideDialog; this fragment is the one shown
                // under TAG, so the lookup finds it.
                hideDialog(getActivity());
            }
        });

        Button cancel = (Button) v.findViewById(R.id.cancel_btn);
        cancel.setTypeface(mRobotoCondensedFont);
        // The cancel button is always hidden, leaving OK as the only way out apart from the back
        // key.
        cancel.setVisibility(View.GONE);

        return v;
    }
}
