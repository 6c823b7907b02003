/*
 * Shows a full-screen confirmation dialog with an optional title, a message that may contain HTML,
 * an OK button, and a cancel button that appears only when a cancel handler is given. Callers go
 * through showDialog, which builds the fragment with newInstance. The title and text travel in the
 * arguments bundle under TITLE and TEXT, while the two click listeners are set directly on public
 * fields. onCreateView then reads both back, styles the views and wires the buttons. hideDialog
 * finds the fragment by TAG and dismisses it, and OK does the same when no OK handler was passed.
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
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotec.road.R;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.DeviceUtils;

public class DialogAuthFullPhoneFragment extends DialogFragment{
    /**
     * showDialog shows the fragment under this tag, and hideDialog and later showDialog calls look
     * it up by the same tag, so a new showDialog replaces the one it finds.
     */
    public static final String TAG = "DialogAuthFullPhoneFragment";

    private Button mOk;

    /**
     * Both listeners are kept only in these fields, not in the arguments; newInstance fills them
     * and onCreateView attaches them. A null OK listener means OK just closes the dialog, and a
     * null cancel listener hides the cancel button.
     */
    public View.OnClickListener mOkBtnOnClickListener;
    public View.OnClickListener mCancelBtnOnClickListener;

    private Typeface mRobotoCondensedFont;
    private Typeface mRobotoLightFont;

    /**
     * Does nothing when activity is null. Removing the earlier dialog and showing the new one
     * happen in a single transaction, and addToBackStack lets the back key pop it; show commits
     * that transaction.
     */
    public static void showDialog(FragmentActivity activity, String title, String text,
                                  View.OnClickListener okBtnOnClickListener, View.OnClickListener cancelBtnOnClickListener) {

        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            DialogFragment dialogFragment = DialogAuthFullPhoneFragment
                    .newInstance(title, text, okBtnOnClickListener, cancelBtnOnClickListener);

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

    /**
     * A null title or text is left out of the bundle, so getString later returns null and
     * onCreateView keeps whatever the layout already shows in that view.
     */
    public static DialogAuthFullPhoneFragment newInstance(String title, String text,
                                                          View.OnClickListener okBtnOnClickListener, View.OnClickListener cancelBtnOnClickListener) {

        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setTitle(title);
        dialogConfig.setText(text);
        dialogConfig.setOkBtnOnClickListener(okBtnOnClickListener);
        dialogConfig.setCancelBtnOnClickListener(cancelBtnOnClickListener);

        DialogAuthFullPhoneFragment frag = new DialogAuthFullPhoneFragment();

        frag.mOkBtnOnClickListener = dialogConfig.getOkBtnOnClickListener();
        frag.mCancelBtnOnClickListener = dialogConfig.getCancelBtnOnClickListener();

        Bundle args = new Bundle();
        if (dialogConfig.getTitle() != null) {
            args.putString("TITLE", dialogConfig.getTitle());
        }

        if (dialogConfig.getText() != null) {
            args.putString("TEXT", dialogConfig.getText());
        }

        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listeners live only in fields, so a dialog that the system rebuilds has lost them. It
        // closes, and the user takes the step again from the caller's screen.
        if (savedInstanceState != null) {
            dismiss();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_auth_full_phone, container, false);

        // Both fonts are loaded from assets again each time the view is created.
        mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

        Dialog dialog = getDialog();
        // The back key closes the dialog, but a tap outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(true);
        // requestFeature is accepted only before the window's content is set; DialogFragment sets
        // the content from the view returned here after onCreateView, so the call comes in time.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With a transparent window background and the full-screen flag, only the layout's own
        // views are drawn; the mask view takes the layout params DeviceUtils builds for the
        // activity.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        LinearLayout mask = (LinearLayout) v.findViewById(R.id.dialog_mask);
        mask.setLayoutParams(DeviceUtils.getFullScreenLayoutParams(getActivity()));

        String title = getArguments().getString("TITLE");
        // When the title is missing or empty, dialog_title keeps its text and font from the
        // layout.
        if (title != null && !TextUtils.isEmpty(title)) {
            TextView dialogTitle = (TextView) v.findViewById(R.id.dialog_title);
            dialogTitle.setTypeface(mRobotoCondensedFont);
            dialogTitle.setText(title);
        }

        String text = getArguments().getString("TEXT");
        if (!TextUtils.isEmpty(text)) {
            TextView infoText = (TextView) v.findViewById(R.id.text_info);
            infoText.setTypeface(mRobotoLightFont);
            // The text is parsed as HTML, so "<b>Note</b> text" shows "Note" in bold; if parsing
            // throws, the raw string is shown unchanged.
            try {
                infoText.setText(Html.fromHtml(text));
            } catch(Exception e) {
                infoText.setText(text);
            }
        }

        mOk = (Button) v.findViewById(R.id.ok_btn);
        mOk.setTypeface(mRobotoCondensedFont);
        // A supplied OK handler replaces the default, so clicking OK does not close the dialog by
        // itself; the handler has to do that, for example through hideDialog.
        if (mOkBtnOnClickListener != null) {
            mOk.setOnClickListener(mOkBtnOnClickListener);
        } else {
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideDialog(getActivity());
                }
            });
        }

        Button cancel = (Button) v.findViewById(R.id.cancel_btn);
        cancel.setTypeface(mRobotoCondensedFont);
        // The cancel button is shown only with a handler, and that handler is likewise responsible
        // for closing the dialog.
        if (mCancelBtnOnClickListener != null) {
            cancel.setOnClickListener(mCancelBtnOnClickListener);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
        }

        return v;
    }
}
