/*
 * Shows a full-screen, untitled dialog that previews an order image and collects a description for
 * it, then hands the updated image to a caller's listener. showDialog replaces any dialog already
 * held under TAG and puts the transaction on the back stack. newInstance stores the category list
 * and the image in the arguments, but keeps the listener only in a field. onCreateView reads the
 * arguments back, shows the image's bitmap or loads it from its url, and fills in the description.
 * OK with a non-empty description closes the dialog, writes name, description and the first
 * category into the image, then calls the listener.
 */
package com.prinotec.road.fragment.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.model.OrderImage;
import com.s2b.roadsdk.model.OrderImageCategory;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.image.ImageLoaderListener;
import com.prinotec.road.utils.DeviceUtils;

import java.util.ArrayList;

public class DialogOrderImageUploadFragment extends DialogFragment {

    public static final String TAG = "DialogOrderImageUploadFragment";

    private Typeface mRobotoCondensedFont;

    private Typeface mRobotoCondensedBoldFont;

    private Typeface mRobotoLightFont;

    private Button mOk;

    private EditText mNameEdt;

    private EditText mDescEdt;

    private Button mEditImageBtn;

    private RelativeLayout mEditImageBtnContainer;

    private Button mCategorySelectorBtn;

    private TextView mCategoryTxt;

    /**
     * Set only by newInstance and never saved in the arguments; when null, OK still updates the
     * image but nobody is told.
     */
    public DialogOrderImageUploadFragment.OnClickListener mOkBtnOnClickListener;

    private ArrayList<OrderImageCategory> mImagesCategories;

    private OrderImageCategory mCurrentImageCategory;

    private OrderImage mOrderImage;

    private ImageView mImagePrew;

    /**
     * Derived in onCreateView from a non-empty url; in this class it only decides the OK button's
     * label.
     */
    private boolean isEditMode = false;

    /**
     * Does nothing for a null activity. A dialog already under TAG is removed in the same
     * transaction, so the new one takes its place, and Back pops the whole transaction.
     */
    public static void showDialog(FragmentActivity activity, ArrayList<OrderImageCategory> imagesCategories, OrderImage mOrderImage, DialogOrderImageUploadFragment.OnClickListener mOkButtonListener) {
        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            DialogFragment dialogUploadImage = newInstance(imagesCategories, mOrderImage, mOkButtonListener);
            dialogUploadImage.show(ft, TAG);
        }
    }

    /**
     * Dismisses whatever is registered under TAG; a null activity or no such dialog is a no-op.
     */
    public static void hideDialog(FragmentActivity activity) {
        if (activity != null) {
            DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    /**
     * Categories and image travel as parcelables in the arguments so onCreateView can read them.
     * The image must be non-null, since its url is read there unconditionally.
     */
    public static DialogOrderImageUploadFragment newInstance(ArrayList<OrderImageCategory> imagesCategories, OrderImage mOrderImage, DialogOrderImageUploadFragment.OnClickListener mOkButtonListener) {
        DialogOrderImageUploadFragment dialogFragment = new DialogOrderImageUploadFragment();
        dialogFragment.mOkBtnOnClickListener = mOkButtonListener;
        Bundle args = new Bundle();
        args.putParcelableArrayList("IMAGE_CATEGORIES", imagesCategories);
        args.putParcelable("ORDER_IMAGE_DATA", mOrderImage);
        dialogFragment.setArguments(args);

        return dialogFragment;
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

        View rootView = inflater.inflate(R.layout.fragment_dialog_order_image_upload, container, false);

        // The three fonts are read from assets again each time the view is created.
        mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        mRobotoCondensedBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Bold.ttf");
        mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        // Back can close the dialog, but a touch outside it cannot.
        setCancelable(true);

        // The window feature is requested here, before the fragment's view is attached to the
        // dialog, as requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The transparent window background lets the layout's mask, sized below from DeviceUtils,
        // be the only visible backdrop.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout mask = (LinearLayout) rootView.findViewById(R.id.dialog_mask);
        L.d("DialogOrderImageUploadFragment onCreateView() mask != null:" + (mask != null));

        LinearLayout.LayoutParams linearLayoutParams = DeviceUtils.getFullScreenLayoutParams(getActivity());
        mask.setLayoutParams(linearLayoutParams);


        Bundle data = getArguments();
        mImagesCategories = data.getParcelableArrayList("IMAGE_CATEGORIES");

        mOrderImage = data.getParcelable("ORDER_IMAGE_DATA");

        // Example: url "" gives a new image and keeps the layout's OK text; any non-empty url
        // switches the label to the edit string.
        isEditMode = !TextUtils.isEmpty(mOrderImage.url);

        mImagePrew = (ImageView) rootView.findViewById(R.id.image_preview);

        // A bitmap already held by the image wins. Otherwise the url goes through ImageLoader, and
        // a failed load shows the stub drawable.
        if (mOrderImage.fileBitmap != null) {
            mImagePrew.setImageBitmap(mOrderImage.fileBitmap);
        } else {
            ImageLoader.getInstance().loadImage(mOrderImage.url, mImagePrew, 300, new ImageLoaderListener() {
                @Override
                public void onImgLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mImagePrew.setImageBitmap(loadedImage);
                }

                @Override
                public void onImgLoadingFailed(String imageUri, View view) {
                    mImagePrew.setImageResource(R.drawable.ic__androd_no_image_stub);
                }
            });
        }

        TextView descTitle = (TextView) rootView.findViewById(R.id.image_desc_title);
        descTitle.setTypeface(mRobotoCondensedBoldFont);

        mDescEdt = (EditText) rootView.findViewById(R.id.image_desc_edt);

        // The description is prefilled only when the image already has one.
        if (!TextUtils.isEmpty(mOrderImage.descDesc)) {
            mDescEdt.setText(mOrderImage.descDesc);
        }

        mOk = (Button) rootView.findViewById(R.id.ok_btn);
        mOk.setTypeface(mRobotoCondensedFont);

        if (isEditMode) {
            mOk.setText(getString(R.string.button_edit).toUpperCase());
        } else {
            // Keeps the label from the layout and only upper-cases it.
            mOk.setText(String.valueOf(mOk.getText()).toUpperCase());
        }

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The category is always the first entry, so the list must hold at least one item
                // when OK is pressed; the name is always the fixed title string.
                OrderImageCategory category = mImagesCategories.get(0);
                String imgName = getString(R.string.main_dashboard__photo_item__title);

                String imgDesc = mDescEdt.getText().toString();

                // Only the exact empty string is rejected, and then the toast shows while the
                // dialog stays open and the image stays unchanged. A description of only spaces
                // passes.
                if (!imgDesc.equals("")) {
                    // The dialog is dismissed first, then the image read from the arguments is
                    // filled in place and passed to the listener.
                    DialogOrderImageUploadFragment.hideDialog(getActivity());
                    mOrderImage.descName = imgName;
                    mOrderImage.descDesc = imgDesc;
                    mOrderImage.category = category;

                    if (mOkBtnOnClickListener != null) {
                        mOkBtnOnClickListener.onClick(v, mOrderImage);
                    }

                } else {
                    Toast.makeText(getActivity(), getString(R.string.check_requirements_fields), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button cancel = (Button) rootView.findViewById(R.id.cancel_btn);
        cancel.setTypeface(mRobotoCondensedFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses; the listener is not called and the image is not touched.
                DialogOrderImageUploadFragment.hideDialog(getActivity());
            }
        });


        mEditImageBtnContainer = (RelativeLayout) rootView.findViewById(R.id.edit_image_btn_container);
        // The edit-image container is always hidden.
        mEditImageBtnContainer.setVisibility(View.GONE);


        return rootView;
    }

    /**
     * Receives the pressed OK button and the image with its name, description and category already
     * set.
     */
    public static interface OnClickListener {
        public void onClick(View v, OrderImage imageObject);
    }

    public abstract static class OnEditClickListener implements OnClickListener {
        abstract void onEditImageClick(View v, OrderImage imageObject);
    }

}
