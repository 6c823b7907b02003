/*
 * Shows a full-screen form with a title and up to four labelled text fields, and hands the typed
 * values to the caller's listener when OK is pressed. Each field is described by an EditTextView,
 * a Parcelable carrying a label, hint, starting text, a multi-line flag and an input type.
 * newInstance stores the non-null ones in the arguments under DIALOG_EDT_1 to DIALOG_EDT_4 and
 * sets the listener on a public field. onCreateView shows a field only when its EditTextView is
 * present, and on OK writes each field's text back into that object before calling the listener.
 */
package com.prinotec.road.fragment.dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotec.road.R;
import com.prinotec.road.utils.DeviceUtils;

public class DialogEditTextFragment extends DialogFragment {
    public static final String TAG = "DialogEditTextFragment";

    private Typeface mRobotoCondensedFont;
    private Typeface mRobotoLightFont;

    /**
     * Kept only in this field, not in the arguments; setRetainInstance(true) keeps the same
     * fragment object, and so this field, when a configuration change recreates the activity. When
     * it is null, OK only closes the dialog.
     */
    public OnOkButtonClickListener onOkButtonClickListener;

    /**
     * The four arguments come in field order 1 to 4, and a field that was not shown arrives as
     * null.
     */
    public interface OnOkButtonClickListener {
        void onOkBtnClick(EditTextView editTextView1, EditTextView editTextView2,
                          EditTextView editTextView3, EditTextView editTextView4);
    }

    public static class EditTextView implements Parcelable {
        public String title;
        public String hint;
        public String text;
        public boolean largeText = false;
        /**
         * -1 means keep the input type set in the layout; any other value is passed on to
         * setInputType.
         */
        public int inputType = -1;

        public EditTextView() {
        }

        public EditTextView(String title, String hint, String text) {
            this.title = title;
            this.hint = hint;
            this.text = text;
        }

        public EditTextView(String title, String hint, String text, boolean largeText) {
            this.title = title;
            this.hint = hint;
            this.text = text;
            this.largeText = largeText;
        }

        public EditTextView(String title, String hint, String text, boolean largeText, int inputType) {
            this.title = title;
            this.hint = hint;
            this.text = text;
            this.largeText = largeText;
            this.inputType = inputType;
        }

        /**
         * Reads in exactly the order writeToParcel writes (three strings, one byte, one int);
         * changing the order on one side only would shift every later value.
         */
        private EditTextView(Parcel in) {
            title = in.readString();
            hint = in.readString();
            text = in.readString();
            // Byte 1 gives true, and any other byte gives false.
            largeText = in.readByte() == 1 ? true : false;
            inputType = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int i) {
            out.writeString(title);
            out.writeString(hint);
            out.writeString(text);
            out.writeByte((byte)(largeText ? 1 : 0));
            out.writeInt(inputType);
        }

        /**
         * Parcel and Bundle use CREATOR to rebuild EditTextView objects when the arguments are
         * unparceled, for example after the process is restored.
         */
        public static final Parcelable.Creator<EditTextView> CREATOR = new Parcelable.Creator<EditTextView>() {
            @Override
            public EditTextView createFromParcel(Parcel parcel) {
                return new EditTextView(parcel);
            }

            @Override
            public EditTextView[] newArray(int size) {
                return new EditTextView[size];
            }
        };
    }

    /**
     * Any of the four EditTextViews may be null. An IllegalStateException from the transaction is
     * caught and ignored, so in that case no dialog appears and the caller is not told.
     */
    public static void showDialog(FragmentActivity activity,
                                  String title, EditTextView editTextView1, EditTextView editTextView2,
                                  EditTextView editTextView3, EditTextView editTextView4,
                                  OnOkButtonClickListener onOkButtonClickListener) {
        if (activity != null) {
            try {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                DialogFragment dialogFragment = newInstance(title, editTextView1, editTextView2,
                        editTextView3, editTextView4, onOkButtonClickListener);

                dialogFragment.show(ft, TAG);
            } catch(IllegalStateException e) {
            }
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

    public static DialogEditTextFragment newInstance(String title,
            EditTextView editTextView1, EditTextView editTextView2, EditTextView editTextView3, EditTextView editTextView4,
            OnOkButtonClickListener onOkButtonClickListener) {

        // The title is always stored, even when null, but a field entry is stored only when its
        // EditTextView is non-null, so getParcelable returns null for the fields that were left
        // out.
        Bundle bundle = new Bundle();
        bundle.putString("DIALOG_TITLE", title);
        if (editTextView1 != null) {
            bundle.putParcelable("DIALOG_EDT_1", editTextView1);
        }
        if (editTextView2 != null) {
            bundle.putParcelable("DIALOG_EDT_2", editTextView2);
        }
        if (editTextView3 != null) {
            bundle.putParcelable("DIALOG_EDT_3", editTextView3);
        }
        if (editTextView4 != null) {
            bundle.putParcelable("DIALOG_EDT_4", editTextView4);
        }

        DialogEditTextFragment dialogEditTextFragment = new DialogEditTextFragment();
        dialogEditTextFragment.onOkButtonClickListener = onOkButtonClickListener;
        dialogEditTextFragment.setArguments(bundle);

        return dialogEditTextFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs each time the dialog is built, so the fragment object is retained from then on.
        setRetainInstance(true);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // DialogFragment.onDestroyView dismisses its dialog, and the dialog's dismiss message
        // would then dismiss the fragment too. Clearing that message while the instance is
        // retained lets a configuration change rebuild the view without closing the form.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__dialog_edittext, container, false);

        final Bundle args = getArguments();

        mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        LinearLayout mask = (LinearLayout) v.findViewById(R.id.dialog_mask);
        mask.setLayoutParams(DeviceUtils.getFullScreenLayoutParams(getActivity()));

        // Title
        String title = args.getString("DIALOG_TITLE");
        TextView dialogTitle = (TextView) v.findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(mRobotoCondensedFont);
        // A null title gives an empty title view.
        dialogTitle.setText(title);

        // EditText 1
        final EditTextView textView1 = (EditTextView) args.getParcelable("DIALOG_EDT_1");
        // Label and field are both shown only when this EditTextView exists, and both are GONE
        // otherwise; fields 2 and 4 follow the same steps.
        TextView title1 = (TextView) v.findViewById(R.id.title_1);
        title1.setTypeface(mRobotoCondensedFont);
        final EditText edt1 = (EditText) v.findViewById(R.id.edt_1);
        if (textView1 != null) {
            title1.setText(textView1.title);
            title1.setVisibility(View.VISIBLE);

            edt1.setHint(textView1.hint);
            edt1.setText(textView1.text);
            edt1.setVisibility(View.VISIBLE);

            if (textView1.inputType != -1) {
                edt1.setInputType(textView1.inputType);
            }

            // A large field gets its height from the dimension resource and stops being
            // single-line, so long text wraps; otherwise the layout's height and line mode stay.
            if (textView1.largeText) {
                ViewGroup.LayoutParams params = edt1.getLayoutParams();
                params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.inf__edt_dialog__edittext_max_height);
                edt1.setLayoutParams(params);
                edt1.setSingleLine(false);
            }
        } else {
            title1.setVisibility(View.GONE);
            edt1.setVisibility(View.GONE);
        }

        // EditText 2
        final EditTextView textView2 = (EditTextView) args.getParcelable("DIALOG_EDT_2");
        TextView title2 = (TextView) v.findViewById(R.id.title_2);
        title2.setTypeface(mRobotoCondensedFont);
        final EditText edt2 = (EditText) v.findViewById(R.id.edt_2);
        if (textView2 != null) {
            title2.setText(textView2.title);
            title2.setVisibility(View.VISIBLE);

            edt2.setHint(textView2.hint);
            edt2.setText(textView2.text);
            edt2.setVisibility(View.VISIBLE);

            if (textView2.inputType != -1) {
                edt2.setInputType(textView2.inputType);
            }

            if (textView2.largeText) {
                ViewGroup.LayoutParams params = edt2.getLayoutParams();
                params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.inf__edt_dialog__edittext_max_height);
                edt2.setLayoutParams(params);
                edt2.setSingleLine(false);
            }
        } else {
            title2.setVisibility(View.GONE);
            edt2.setVisibility(View.GONE);
        }

        // EditText 3
        final EditTextView textView3 = (EditTextView) args.getParcelable("DIALOG_EDT_3");
        // Same steps as field 1, except for how the input type is applied below.
        TextView title3 = (TextView) v.findViewById(R.id.title_3);
        title3.setTypeface(mRobotoCondensedFont);
        final EditText edt3 = (EditText) v.findViewById(R.id.edt_3);
        if (textView3 != null) {
            title3.setText(textView3.title);
            title3.setVisibility(View.VISIBLE);

            edt3.setHint(textView3.hint);
            edt3.setText(textView3.text);
            edt3.setVisibility(View.VISIBLE);

            if (textView3.inputType != -1) {
                // Only this field ORs in TYPE_CLASS_TEXT when no class is given. For example,
                // TYPE_TEXT_VARIATION_PASSWORD (0x80) becomes 0x81, a text-class password field.
                // The other fields use inputType unchanged.
                edt3.setInputType((textView3.inputType & InputType.TYPE_MASK_CLASS) == 0
                        ? textView3.inputType | InputType.TYPE_CLASS_TEXT : textView3.inputType);
            }

            if (textView3.largeText) {
                ViewGroup.LayoutParams params = edt3.getLayoutParams();
                params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.inf__edt_dialog__edittext_max_height);
                edt3.setLayoutParams(params);
                edt3.setSingleLine(false);
            }
        } else {
            title3.setVisibility(View.GONE);
            edt3.setVisibility(View.GONE);
        }

        // EditText 4
        final EditTextView textView4 = (EditTextView) args.getParcelable("DIALOG_EDT_4");
        TextView title4 = (TextView) v.findViewById(R.id.title_4);
        title4.setTypeface(mRobotoCondensedFont);
        final EditText edt4 = (EditText) v.findViewById(R.id.edt_4);
        if (textView4 != null) {
            title4.setText(textView4.title);
            title4.setVisibility(View.VISIBLE);

            edt4.setHint(textView4.hint);
            edt4.setText(textView4.text);
            edt4.setVisibility(View.VISIBLE);

            if (textView4.inputType != -1) {
                edt4.setInputType(textView4.inputType);
            }

            if (textView4.largeText) {
                ViewGroup.LayoutParams params = edt4.getLayoutParams();
                params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.inf__edt_dialog__edittext_max_height);
                edt4.setLayoutParams(params);
                edt4.setSingleLine(false);
            }
        } else {
            title4.setVisibility(View.GONE);
            edt4.setVisibility(View.GONE);
        }

        // Button CANCEL
        Button cancelBtn = (Button) v.findViewById(R.id.cancel_btn);
        cancelBtn.setTypeface(mRobotoCondensedFont);
        // Cancel closes the dialog without calling the listener, and the typed text is not written
        // back into the EditTextView objects.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog(getActivity());
            }
        });

        // Button OK
        Button okBtn = (Button) v.findViewById(R.id.ok_btn);
        okBtn.setTypeface(mRobotoCondensedFont);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies each shown field's text into its EditTextView, then passes all four in
                // order. If only fields 1 and 3 were given, the listener gets (first, null, third,
                // null). The dialog stays open, so the listener decides when to close it, for
                // example with hideDialog.
                if (onOkButtonClickListener != null) {

                    if (textView1 != null) {
                        textView1.text = edt1.getText().toString();
                    }

                    if (textView2 != null) {
                        textView2.text = edt2.getText().toString();
                    }

                    if (textView3 != null) {
                        textView3.text = edt3.getText().toString();
                    }

                    if (textView4 != null) {
                        textView4.text = edt4.getText().toString();
                    }

                    onOkButtonClickListener.onOkBtnClick(textView1, textView2, textView3, textView4);
                } else {
                    // Without a listener, OK behaves like cancel and only closes the dialog.
                    hideDialog(getActivity());
                }
            }
        });

        return v;
    }

}
