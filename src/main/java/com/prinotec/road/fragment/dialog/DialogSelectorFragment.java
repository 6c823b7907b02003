/*
 * Shows a list dialog built from a title and item labels, sending item clicks to a listener held
 * only in a field. Only one copy lives under TAG, because showDialog removes an earlier one first.
 * When a target fragment is given, it is recorded with REQUEST_CODE, so code holding the
 * FragmentManager can reach it through the static getTargetFragment while the dialog is
 * registered.
 */
package com.prinotec.road.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

public class DialogSelectorFragment extends DialogFragment {

    public static final String TAG = "DialogSelectorFragment";

    /**
     * Request code stored together with the target fragment.
     */
    public static final int REQUEST_CODE = 1040;

    public DialogInterface.OnClickListener mOnItemClickListener;

    /**
     * Resolves the title and array resources to text, then delegates.
     */
    public static DialogSelectorFragment showDialog (FragmentActivity activity, Fragment target, int titleResId, int arrayResId, DialogInterface.OnClickListener onItemClickListener) {

        String titleTxt = activity.getResources().getString(titleResId);
        CharSequence[] listArray = activity.getResources().getStringArray(arrayResId);

        return showDialog(activity, target, titleTxt, listArray, onItemClickListener);
    }

    /**
     * The activity must be non-null. show only commits the transaction, which runs later, so the
     * returned fragment may not have its dialog yet.
     */
    public static DialogSelectorFragment showDialog(FragmentActivity activity, Fragment target, String title, CharSequence[] listArray, DialogInterface.OnClickListener onItemClickListener) {

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);

        if (prev != null) {
            ft.remove(prev);
            Log.d(TAG, "ft.remove(prev)");
        }
        ft.addToBackStack(null);
        DialogSelectorFragment df = newInstance(target, title, listArray, onItemClickListener);
        df.show(ft, TAG);
        return df;
    }

    public static void hideDialog(FragmentActivity activity) {
        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * A dialog must be registered under TAG, or the null lookup throws; it returns null if no
     * target was set.
     */
    public static Fragment getTargetFragment(FragmentManager fragmentManager) {

        DialogSelectorFragment dsf = (DialogSelectorFragment) fragmentManager.findFragmentByTag(TAG);

        return dsf.getTargetFragment();
    }

    public static DialogSelectorFragment newInstance (Fragment target, String titleText, CharSequence[] listArray, DialogInterface.OnClickListener onItemClickListener) {
        DialogSelectorFragment dsf = new DialogSelectorFragment();
        dsf.mOnItemClickListener = onItemClickListener;
        Bundle args = new Bundle();
        args.putString("TITLE", titleText);
        args.putCharSequenceArray("LIST_ARRAY", listArray);
        dsf.setArguments(args);

        if (target != null) dsf.setTargetFragment(target, REQUEST_CODE);

        return dsf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listeners live only in fields, so a dialog that the system rebuilds has lost them. It
        // closes, and the user takes the step again from the caller's screen.
        if (savedInstanceState != null) {
            dismiss();
        }

        Bundle args = getArguments();

        // A missing or empty title leaves the dialog untitled.
        String title = "";
        if (args.containsKey("TITLE")) title = args.getString("TITLE");

        CharSequence[] listArray = null;
        if (args.containsKey("LIST_ARRAY")) listArray = args.getCharSequenceArray("LIST_ARRAY");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (!TextUtils.isEmpty(title)) builder.setTitle(title);

        // The listener gets the dialog and the index of the chosen item, and the dialog closes
        // after an item click.
        builder.setItems(listArray, mOnItemClickListener);
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
