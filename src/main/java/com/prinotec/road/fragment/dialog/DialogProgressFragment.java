/*
 * Shows a progress dialog that cannot be cancelled, with an optional title and message, under a
 * caller-supplied tag so separate progress dialogs can be shown and hidden independently. Title
 * and message are string resource ids; null is stored as 0, which means "not set". STYLE_DARK and
 * STYLE_TRANSPARENT both make an untitled full-screen window with a full-screen mask, and the
 * transparent one also swaps the mask background. showDialog swallows IllegalStateException, and
 * hideDialog allows state loss, so both can be called late in the activity's life without throwing
 * from these calls.
 */
package com.prinotec.road.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.utils.DeviceUtils;

public class DialogProgressFragment extends DialogFragment {

    public static final String TAG = "DialogProgressFragment";

    /**
     * Passed through the arguments; a missing value is read back as STYLE_DARK.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_DARK = 1;
    public static final int STYLE_TRANSPARENT = 2;

    public static void showDialog(FragmentActivity activity, String tag, Integer title, Integer message) {
        showDialog(activity, tag, title, message, STYLE_DARK);
    }

    /**
     * An IllegalStateException from building or committing the transaction, as happens after the
     * activity saved its state, just leaves the dialog unshown.
     */
    public static void showDialog(FragmentActivity activity, String tag, Integer title, Integer message, int style) {

        if (activity != null) {
            FragmentTransaction ft = null;
            DialogFragment loginProgress = null;
            try {
                ft = activity.getSupportFragmentManager().beginTransaction();
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                loginProgress = newInstance(title, message, style);
                loginProgress.show(ft, tag);
            } catch (IllegalStateException ignored) {
                // Ignored: the dialog is simply not shown.
            }
        }

    }

    public static void hideDialog(FragmentActivity activity, String tag) {

        if (activity != null) {
            DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (dialogFragment != null) {
                // dismissAllowingStateLoss lets hiding work even after the activity has saved its
                // state.
                dialogFragment.dismissAllowingStateLoss();
            }
        }

    }

    public static DialogProgressFragment newInstance(Integer title, Integer message) {
        return newInstance(title, message, STYLE_DARK);
    }

    public static DialogProgressFragment newInstance(Integer title, Integer message, int style) {
        Bundle bundle = new Bundle();
        bundle.putInt("DIALOG_MESSAGE", message != null ? message : 0);
        bundle.putInt("DIALOG_TITLE", title != null ? title : 0);
        bundle.putInt("DIALOG_STYLE", style);
        DialogProgressFragment fragment = new DialogProgressFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The retained instance keeps this fragment across configuration changes instead of
        // rebuilding it.
        setRetainInstance(true);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_progress, container, false);
        Bundle bundle = getArguments();

        int style = bundle.getInt("DIALOG_STYLE", STYLE_DARK);

        int title = bundle.getInt("DIALOG_TITLE", 0);
        int message = bundle.getInt("DIALOG_MESSAGE", 0);

        Dialog dialog = getDialog();

        dialog.setCanceledOnTouchOutside(false);
        // Only hideDialog can close it, because neither Back nor an outside touch does.
        setCancelable(false);


        L.d("DialogProgressFragment onCreateView() style = " + style);
        if (style == STYLE_DARK) {

            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LinearLayout mask = (LinearLayout) view.findViewById(R.id.dialog_mask);

            LinearLayout.LayoutParams linearLayoutParams = DeviceUtils.getFullScreenLayoutParams(getActivity());
            mask.setLayoutParams(linearLayoutParams);
        }

        // STYLE_DARK fails this test and also reaches the else branch. Example: dark with both
        // title and message set gets the title too, while transparent never gets one.
        if (style == STYLE_TRANSPARENT) {

            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LinearLayout mask = (LinearLayout) view.findViewById(R.id.dialog_mask);

            LinearLayout.LayoutParams linearLayoutParams = DeviceUtils.getFullScreenLayoutParams(getActivity());
            mask.setLayoutParams(linearLayoutParams);

            mask.setBackgroundResource(R.drawable.bg_transparent);
        } else {

            // A title is set only when both ids are non-zero; a title with message 0 shows no
            // title.
            if (message != 0 && title != 0) dialog.setTitle(title);

        }



        TextView messageView = (TextView) view.findViewById(R.id.dialog_progress__message);
        // With message 0 the layout's own text stays.
        if (message != 0) messageView.setText(message);

        return view;
    }
}
