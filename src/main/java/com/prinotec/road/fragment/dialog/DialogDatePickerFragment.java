package com.prinotec.road.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.DatePicker;

/**
 * Wraps a platform DatePickerDialog and forwards the chosen date to mOnDateSetListener.
 */
public class DialogDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    public static final String TAG = "DialogDatePickerFragment";

    public OnDateSetListener mOnDateSetListener;

    private boolean isOnDateSetListenerCalled = false;

    /**
     * The caller supplies the tag, so pickers under different tags can coexist. An
     * IllegalStateException from the transaction is swallowed, and the dialog is then simply not
     * shown.
     */
    public static void showDialog(final FragmentActivity activity, String tag, int year, int month, int day, OnDateSetListener mOnDateSetListener) {
        if (activity != null) {
            try {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                DialogFragment dialog = DialogDatePickerFragment.newInstance(tag, year, month, day, mOnDateSetListener);
                dialog.show(ft, tag);
            } catch(IllegalStateException e) {
            }
        }
    }

    public static DialogDatePickerFragment newInstance(
            String tag, int year, int month, int day, OnDateSetListener mOnDateSetListener) {

        Bundle bundle = new Bundle();
        bundle.putString("DIALOG_TAG", tag);
        bundle.putInt("DIALOG_YEAR", year);
        bundle.putInt("DIALOG_MONTH", month);
        // Keys must match the ones read in onCreateDialog. The month is passed unchanged to
        // DatePickerDialog, which counts months from 0 (0 is January).
        bundle.putInt("DIALOG_DAT", day);

        DialogDatePickerFragment dialogDatePickerFragment = new DialogDatePickerFragment();
        dialogDatePickerFragment.mOnDateSetListener = mOnDateSetListener;
        dialogDatePickerFragment.setArguments(bundle);

        return dialogDatePickerFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listeners live only in fields, so a dialog that the system rebuilds has lost them. It
        // closes, and the user takes the step again from the caller's screen.
        if (savedInstanceState != null) {
            dismiss();
        }
        // Use the date passed in the arguments as the initial date in the picker
        final Bundle args = getArguments();
        int year = args.getInt("DIALOG_YEAR");
        int month = args.getInt("DIALOG_MONTH");
        int dat = args.getInt("DIALOG_DAT");

        // Reset each time a dialog is built, so a newly created picker can notify again.
        isOnDateSetListenerCalled = false;

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, dat);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (mOnDateSetListener != null && !isOnDateSetListenerCalled) {
            mOnDateSetListener.onDateSet(view, year, month, day);
        }

        isOnDateSetListenerCalled = true; //the listener is notified only once per dialog
    }
}
