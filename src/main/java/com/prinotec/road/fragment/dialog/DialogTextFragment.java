/*
 * Shows one dialog with a title, HTML body text, an OK button, an optional cancel button and an
 * optional icon. The static showDialog methods build a DialogConfig or take one, and newInstance
 * copies its strings, icon ids and flags into the argument Bundle while keeping the click
 * listeners in public fields. onCreateView reads the arguments back to set up the window, fonts,
 * text height, buttons and icon. Each show removes any fragment already under TAG in the same
 * transaction, and hideDialog dismisses the fragment found under that tag.
 */
package com.prinotec.road.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.DeviceUtils;

public class DialogTextFragment extends DialogFragment {

	/**
	 * Typefaces are loaded from the assets again on every onCreateView; the condensed one is
	 * shared by the title and both buttons, and the light one is used by the body text.
	 */
	private Typeface mRobotoCondensedFont;
	private Typeface mRobotoCondensedBoldFont;
	private Typeface mRobotoLightFont;

	private Button mOk;

	public static final String TAG = "DialogTextFragment";

	/**
	 * Set only by newInstance and never put in the Bundle; the "LISTENERS" argument records
	 * whether either was given, for onCreateDialog.
	 */
	public View.OnClickListener mOkBtnOnClickListener;
	public View.OnClickListener mCancelBtnOnClickListener;

	/**
	 * With no listeners, OK only dismisses the dialog and the cancel button stays hidden.
	 */
	public static void showDialog(FragmentActivity activity, String title, String text) {
		showDialog(activity, title, text, null, null, null);
	}


	/**
	 * @deprecated use method showDialog(FragmentActivity activity, DialogConfig dialogConfig)
	 */
	@Deprecated
	public static void showDialog(FragmentActivity activity, String title, String text, View.OnClickListener clickListener) {
		showDialog(activity, title, text, null, clickListener, null);
	}

	/**
	 * @deprecated use method showDialog(FragmentActivity activity, DialogConfig dialogConfig)
	 */
	@Deprecated
	public static void showDialog(FragmentActivity activity, String title, String text, String okText, View.OnClickListener okBtnOnClickListener, View.OnClickListener cancelBtnOnClickListener) {
		// A null activity shows nothing and raises no error.
		if (activity != null) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			// An earlier dialog under the same tag is removed in the same transaction that adds
			// the new one, so a second call replaces an open dialog rather than stacking another
			// on it.
			Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			DialogFragment newFragment = DialogTextFragment.newInstance(title, text, okText, okBtnOnClickListener, cancelBtnOnClickListener);
			newFragment.show(ft, TAG);
		}
	}



	/**
	 * Follows the same steps as the deprecated overload. dialogConfig must not be null, because
	 * newInstance calls its getters directly.
	 */
	public static void showDialog(FragmentActivity activity, DialogConfig dialogConfig) {
		if (activity != null) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			DialogFragment newFragment = DialogTextFragment.newInstance(dialogConfig);
			newFragment.show(ft, TAG);
		}
	}


	/**
	 * Does nothing when the activity is null or no fragment is registered under TAG.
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
	 * @deprecated use method newInstance(DialogConfig dialogConfig)
	 */
	@Deprecated
	public static DialogTextFragment newInstance(String title, String text, String okText, View.OnClickListener okBtnOnClickListener, View.OnClickListener cancelBtnOnClickListener) {
		// Cancel text, icon ids and the cancelable and long-text flags keep whatever a new
		// DialogConfig holds.
		DialogConfig dialogConfig = new DialogConfig();
		dialogConfig.setTitle(title);
		dialogConfig.setText(text);
		dialogConfig.setOkBtnText(okText);
		dialogConfig.setOkBtnOnClickListener(okBtnOnClickListener);
		dialogConfig.setCancelBtnOnClickListener(cancelBtnOnClickListener);
		return DialogTextFragment.newInstance(dialogConfig);
	}

	public static DialogTextFragment newInstance(DialogConfig dialogConfig) {
		DialogTextFragment f = new DialogTextFragment();

		// Listeners stay on this instance only; the Bundle gets just a flag saying whether either
		// one exists.
		f.mOkBtnOnClickListener     = dialogConfig.getOkBtnOnClickListener();
		f.mCancelBtnOnClickListener = dialogConfig.getCancelBtnOnClickListener();

		Bundle args = new Bundle();

		// Null strings are left out of the Bundle, so onCreateView reads null and keeps the
		// layout's own text.
		if (dialogConfig.getTitle() != null) {
			args.putString("TITLE", dialogConfig.getTitle());
		}
		if (dialogConfig.getText() != null) {
			args.putString("TEXT", dialogConfig.getText());
		}
		if (dialogConfig.getOkBtnText() != null) {
			args.putString("OK_TEXT", dialogConfig.getOkBtnText());
		}
		if (dialogConfig.getCancelBtnText() != null) {
			args.putString("CANCEL_TEXT", dialogConfig.getCancelBtnText());
		}
		// Icon ids are always stored. A value of 0 means "no icon" to onCreateView.
		args.putInt("ICON_RES_ID", dialogConfig.getImageIconResId());
		args.putInt("ICON_WRAPPER_RES_ID", dialogConfig.getImageIconWrapperResId());
		args.putBoolean("CANCELABLE", dialogConfig.isCancelable());
		args.putBoolean("TEXT_LONG",dialogConfig.isTextLong());
		// True if either listener is set, for example when only a cancel listener is given.
		args.putBoolean("LISTENERS", f.mOkBtnOnClickListener != null || f.mCancelBtnOnClickListener != null);

		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The listeners live only in fields, so a dialog that the system rebuilds has lost them. It
		// closes, and the user takes the step again from the caller's screen.
		if (savedInstanceState != null && getArguments().getBoolean("LISTENERS")) {
			dismiss();
		}

		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialog_text_info, container, false);
		mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
		mRobotoCondensedBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Bold.ttf");
		mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		// getDialog is non-null here because the fragment is shown as a dialog. requestFeature has
		// to run before the dialog's content is set, and DialogFragment sets the view returned
		// here as content only after this method returns.
		Dialog dialog = getDialog();
		dialog.setCanceledOnTouchOutside(false);

		// A missing flag counts as cancelable. Touches outside the dialog never close it, even
		// when it is cancelable.
		setCancelable(getArguments().getBoolean("CANCELABLE", true));

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A transparent window background leaves only the inflated layout drawn; DeviceUtils sizes
		// its mask to the full screen.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LinearLayout mask = (LinearLayout) view.findViewById(R.id.dialog_mask);
		L.d("DialogTextFragment onCreateView() mask != null:" + (mask != null));
		mask.setLayoutParams(DeviceUtils.getFullScreenLayoutParams(getActivity()));

		String title = getArguments().getString("TITLE");
		// An empty or missing title leaves the title view as the layout defines it.
		if (title != null && !TextUtils.isEmpty(title)) {
			TextView t = (TextView) view.findViewById(R.id.dialog_title);
			t.setTypeface(mRobotoCondensedFont);
			t.setText(title);
		}

		LinearLayout textContainer = (LinearLayout) view.findViewById(R.id.dialog_main_text_container);
		String text = getArguments().getString("TEXT");
		if (!TextUtils.isEmpty(text)) {
			final TextView textView = (TextView) view.findViewById(R.id.text_info);
			textView.setTypeface(mRobotoLightFont);
			// If fromHtml throws, the raw string is shown as it is.
			try {
				textView.setText(Html.fromHtml(text));
			} catch (Exception e) {
				textView.setText(text);
			}

			boolean isTextLong = getArguments().getBoolean("TEXT_LONG",false);

			ViewGroup.LayoutParams  textContParams = textContainer.getLayoutParams();

			// Only screens whose smallest width is under 600dp get a fixed container height; wider
			// screens keep the layout's height. The long-text flag picks the max height; otherwise
			// the raw string length, tags included, decides. For example, 120 characters gets the
			// min height and 40 characters gets the micro height.
			if(((Activity)getContext()).getResources().getConfiguration().smallestScreenWidthDp < 600){
				int hDimen;
				if(isTextLong){
					hDimen = R.dimen.dialog_text_fragment__max_desc_text_height;
				}else if(text.length() > 70){
					hDimen = R.dimen.dialog_text_fragment__min_desc_text_height;
				}else{
					hDimen = R.dimen.dialog_text_fragment__micro_desc_text_height;
				}
				Log.d("Ширина",((Activity)getContext()).getResources().getConfiguration().smallestScreenWidthDp+"ТЕЛЕФОН");
				textContParams.height = getResources().getDimensionPixelSize(hDimen);
			} else {
				Log.d("Ширина",((Activity)getContext()).getResources().getConfiguration().smallestScreenWidthDp+"ПЛАНШЕТ");
			}
			textContainer.setLayoutParams(textContParams);
		}else{
			// With no text, the whole text container is hidden.
			textContainer.setVisibility(View.GONE);
		}

		String okText = getArguments().getString("OK_TEXT");
		mOk = (Button) view.findViewById(R.id.ok_btn);
		mOk.setTypeface(mRobotoCondensedFont);
		if (!TextUtils.isEmpty(okText)) {
			mOk.setText(okText);
		}
		// The label is upper-cased whether it came from OK_TEXT or from the layout.
		mOk.setText(String.valueOf(mOk.getText()).toUpperCase());
		if (mOkBtnOnClickListener != null) {
			mOk.setOnClickListener(mOkBtnOnClickListener);
		}else{
			// The default handler only dismisses. A listener given by the caller replaces it, and
			// the dialog then stays open unless that listener closes it.
			mOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideDialog(getActivity());
				}
			});
		}

		Button cancel = (Button) view.findViewById(R.id.cancel_btn);
		cancel.setTypeface(mRobotoCondensedFont);
		String cancelText = getArguments().getString("CANCEL_TEXT");
		if (!TextUtils.isEmpty(cancelText)) {
			cancel.setText(cancelText);
		}
		cancel.setText(String.valueOf(cancel.getText()).toUpperCase());
		// The cancel button appears only when a listener exists; CANCEL_TEXT alone does not show
		// it.
		if (mCancelBtnOnClickListener != null) {
			cancel.setOnClickListener(mCancelBtnOnClickListener);
			cancel.setVisibility(View.VISIBLE);
		}else{
			cancel.setVisibility(View.GONE);
		}

		RelativeLayout iconContainer = (RelativeLayout) view.findViewById(R.id.dialog_icon_container);

		int iconResId = getArguments().getInt("ICON_RES_ID", 0);
		// An id of 0 hides the icon container. The wrapper image is applied only when an icon is
		// shown and its own id is non-zero.
		if (iconResId != 0) {
			iconContainer.setVisibility(View.VISIBLE);
			ImageView icon = (ImageView) view.findViewById(R.id.dialog_icon);
			icon.setImageResource(iconResId);
			int iconWrapperResId = getArguments().getInt("ICON_WRAPPER_RES_ID", 0);
			if (iconWrapperResId != 0) {
				ImageView iconWrapp = (ImageView) view.findViewById(R.id.dialog_icon_wrapper);
				iconWrapp.setImageResource(iconWrapperResId);
			}
		} else {
			iconContainer.setVisibility(View.GONE);
		}

		return view;
	}
	
}
