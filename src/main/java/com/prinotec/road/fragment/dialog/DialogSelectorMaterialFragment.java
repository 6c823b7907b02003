/*
 * Shows a modal list picker in a dialog fragment: static helpers build the fragment, keep plain
 * values in its arguments bundle and the callbacks in its fields, and swap out any earlier dialog
 * shown under the same tag. When the view is created, each entry of the given arrays becomes a
 * ListItem, whose selected flag marks the chosen row, and the nested adapter draws each row from
 * those items. A row click moves the single selected flag and then runs the caller's item
 * callback. The OK callback receives the original array together with the index the adapter
 * reports as selected, so it sees the most recent click.
 */
package com.prinotec.road.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinotec.road.R;
import com.prinotec.road.adapter.BaseListArrayAdapter;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * Both buttons' callbacks are set only when their listener is non-null, and neither click
 * dismisses the dialog here, so closing after OK or Cancel is left to the listener.
 */
public class DialogSelectorMaterialFragment extends DialogFragment {
	public static final String TAG = "DialogSelectorMaterialFragment";
	private ListView mList;
	private SelectorListAdapter mListAdapter;
	private Button mOk;
	public OnItemClickListener mListOnItemClickListener;
	public OnOkBtnClickListener mOkBtnOnClickListener;
	public OnClickListener mCancelBtnOnClickListener;
	private Typeface mRobotoCondensedFont;
	private Typeface mRobotoLightFont;

	/**
	 * Row clicks go through this handler first, so the selection shown in the list and the index
	 * later passed to OK stay in step.
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Change selected value
			final int selected = mListAdapter.getSelected();
			if (selected != position) {
				// Turns the previously selected row off and the clicked row on, so at most one
				// item is selected. If no item was selected, getSelected() reports 0, so row 0 is
				// cleared here, which leaves it off.
				SelectorListAdapter.ListItem listItem = mListAdapter.getData().get(selected);
				listItem.selected = false;
				// Removing and re-adding at the same index keeps the list order. The item object
				// is the one already in the list, so the change above has already taken effect.
				mListAdapter.getData().remove(selected);
				mListAdapter.getData().add(selected, listItem);

				// Only one row can be on at a time, and the clicked row differs from the selected
				// one, so it is off before this toggle and on after it. For example, with row 1 on
				// and row 3 tapped, row 1 is cleared and row 3 is set.
				listItem = (SelectorListAdapter.ListItem) parent.getAdapter().getItem(position);
				listItem.selected = !listItem.selected;
				mListAdapter.getData().remove(position);
				mListAdapter.getData().add(position, listItem);
				mListAdapter.notifyDataSetChanged();
			}

			// Runs on every click, including a tap on the row that is already selected, where the
			// selection block is skipped.
			if (mListOnItemClickListener != null) {
				mListOnItemClickListener.onItemClick(parent, view, position, id);
			}
		}
	};

	public static void showDialog(FragmentActivity activity, String titleDialog,
			CharSequence[] listArray, boolean showSelector, int selectedPosition,
			OnItemClickListener listOnItemClickListener, String okBtnText, String cancelBtnText,
			OnOkBtnClickListener okBtnOnClickListener, OnClickListener cancelBtnOnClickListener) {
		// Passing null for the description and logo arrays selects the plain row layout in
		// onCreateView.
		showDialog(activity, titleDialog, listArray, null, null, showSelector, selectedPosition,
				listOnItemClickListener, okBtnText, cancelBtnText, okBtnOnClickListener,
				cancelBtnOnClickListener);
	}

	public static void showDialog(FragmentActivity activity, String titleDialog,
			CharSequence[] listArray, CharSequence[] descArray, CharSequence[] logoUrlsArray,
			boolean showSelector, int selectedPosition, OnItemClickListener listOnItemClickListener,
			String okBtnText, String cancelBtnText, OnOkBtnClickListener okBtnOnClickListener,
			OnClickListener cancelBtnOnClickListener) {
		// Removing a previous fragment with the same tag in the same transaction leaves only one
		// such dialog attached. Adding the transaction to the back stack lets Back pop it; show
		// then commits the transaction.
		if (activity != null) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			DialogFragment newFrag = DialogSelectorMaterialFragment.newInstance(titleDialog,
					listArray, descArray, logoUrlsArray, showSelector, selectedPosition,
					listOnItemClickListener, okBtnText, cancelBtnText, okBtnOnClickListener,
					cancelBtnOnClickListener);
			newFrag.show(ft, TAG);
		}
	}

	/**
	 * Finds the dialog by the shared tag, so it closes whichever instance showDialog added last;
	 * with none attached it does nothing.
	 */
	public static void hideDialog(FragmentActivity activity) {
		if (activity != null) {
			DialogFragment d = (DialogFragment) activity.getSupportFragmentManager()
					.findFragmentByTag(TAG);
			if (d != null) {
				d.dismiss();
			}
		}
	}

	public static DialogSelectorMaterialFragment newInstance(String title,
			CharSequence[] listArray, boolean showSelector, int selectedPosition,
			OnItemClickListener listOnItemClickListener, String okBtnText, String cancelBtnText,
			OnOkBtnClickListener okBtnOnClickListener, OnClickListener cancelBtnOnClickListener) {
		return newInstance(title, listArray, null, null, showSelector, selectedPosition,
				listOnItemClickListener, okBtnText, cancelBtnText, okBtnOnClickListener,
				cancelBtnOnClickListener);
	}

	public static DialogSelectorMaterialFragment newInstance(String title,
			CharSequence[] listArray, CharSequence[] descArray, CharSequence[] logoUrlsArray,
			boolean showSelector, int selectedPosition, OnItemClickListener listOnItemClickListener,
			String okBtnText, String cancelBtnText, OnOkBtnClickListener okBtnOnClickListener,
			OnClickListener cancelBtnOnClickListener) {

		// The listeners cannot be put into a Bundle, so they go straight into fields; every other
		// value goes into the arguments.
		DialogSelectorMaterialFragment dtf = new DialogSelectorMaterialFragment();
		dtf.mListOnItemClickListener = listOnItemClickListener;
		dtf.mOkBtnOnClickListener = okBtnOnClickListener;
		dtf.mCancelBtnOnClickListener = cancelBtnOnClickListener;

		Bundle args = new Bundle();
		args.putString("TITLE", title);
		args.putCharSequenceArray("LIST_ARRAY", listArray);
		// Optional keys are written only when a value is given, because onCreateView tests
		// containsKey to decide whether descriptions and logos exist.
		if (descArray != null) args.putCharSequenceArray("DESC_ARRAY", descArray);
		if (logoUrlsArray != null) args.putCharSequenceArray("LOGO_URLS_ARRAY", logoUrlsArray);
		if (okBtnText != null) args.putString("OK_BTN_TXT", okBtnText);
		if (cancelBtnText != null) args.putString("CANCEL_BTN_TXT", cancelBtnText);
		args.putBoolean("showSelector", showSelector);
		args.putInt("selectedPosition", selectedPosition);
		dtf.setArguments(args);
		return dtf;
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
		final View view = inflater
				.inflate(R.layout.fragment_dialog_selector_material, container, false);
		mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(),
				"RobotoCondensed-Regular.ttf");
		mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

		Dialog d = getDialog();
		d.setCanceledOnTouchOutside(false);
		setCancelable(true);
		// The no-title feature is requested while the view is still being built, before the
		// fragment places its content into the dialog window, which requestFeature requires.
		d.getWindow().requestFeature(STYLE_NO_TITLE);
		d.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Set max size
		LinearLayout mask = (LinearLayout) view.findViewById(R.id.dialog_mask);
		// The mask layout gets full-screen size parameters from DeviceUtils, so the dialog's own
		// window size does not limit the content.
		mask.setLayoutParams(DeviceUtils.getFullScreenLayoutParams(getActivity()));

		final Bundle args = getArguments();
		CharSequence[] array = null;
		if (args.containsKey("LIST_ARRAY")) {
			array = args.getCharSequenceArray("LIST_ARRAY");
		}
		CharSequence[] descArr = null;
		if (args.containsKey("DESC_ARRAY")) {
			descArr = args.getCharSequenceArray("DESC_ARRAY");
		}
		CharSequence[] logoArr = null;
		if (args.containsKey("LOGO_URLS_ARRAY")) {
			logoArr = args.getCharSequenceArray("LOGO_URLS_ARRAY");
		}

		// Set dialog title
		String title = args.getString("TITLE", "");
		if (title != null && !TextUtils.isEmpty(title)) {
			TextView titleDialog = (TextView) view.findViewById(R.id.dialog_title);
			titleDialog.setTypeface(mRobotoCondensedFont);
			titleDialog.setText(title);
		}

		// Ok button
		final String okText = args.getString("OK_BTN_TXT");
		mOk = (Button) view.findViewById(R.id.ok_btn);
		mOk.setTypeface(mRobotoCondensedFont);
		if (!TextUtils.isEmpty(okText)) {
			mOk.setText(okText.toString());
		}
		if (mOkBtnOnClickListener != null) {
			final CharSequence[] sequences = array;
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					mOkBtnOnClickListener.onClick(v);
					// The one-argument call comes first, and OnOkBtnClickListener gives it an
					// empty body by default. The index comes from the adapter at click time: if
					// the dialog opened on row 2 and the user tapped row 4, the listener receives
					// 4.
					mOkBtnOnClickListener.onClick(v, sequences, mListAdapter.getSelected());
				}
			});
			mOk.setVisibility(View.VISIBLE);
		} else {
			mOk.setVisibility(View.GONE);
		}

		// Cancel button
		final Button cancel = (Button) view.findViewById(R.id.cancel_btn);
		cancel.setTypeface(mRobotoCondensedFont);
		final String cancelText = args.getString("CANCEL_BTN_TXT");
		if (!TextUtils.isEmpty(cancelText)) {
			// A given cancel label is shown in upper case; with no label the button keeps the
			// layout's text.
			cancel.setText(cancelText.toUpperCase());
		}
		if (mCancelBtnOnClickListener != null) {
			cancel.setOnClickListener(mCancelBtnOnClickListener);
			cancel.setVisibility(View.VISIBLE);
		} else {
			cancel.setVisibility(View.GONE);
		}

		// Create list
		final boolean showSelector = args.getBoolean("showSelector", false);
		final int selectedPosition = args.getInt("selectedPosition", 0);
		ArrayList<SelectorListAdapter.ListItem> listItems = new ArrayList<SelectorListAdapter.ListItem>();
		// Descriptions and logo URLs are read by the same index, so when those arrays are given
		// they need at least as many entries as the title array.
		for (int i = 0; i < array.length; i++) {
			SelectorListAdapter.ListItem listItem = new SelectorListAdapter.ListItem();
			listItem.title = array[i].toString();
			if (descArr != null) listItem.desc = descArr[i].toString();
			if (logoArr != null) listItem.logoUrl = logoArr[i].toString();
			listItem.showSelector = showSelector;
			// Only the row whose index equals selectedPosition starts on. A position outside the
			// list leaves every row off, and getSelected then reports 0.
			listItem.selected = i == selectedPosition;
			listItems.add(listItem);
		}
		int listItemLayoutResId;
		// The second row layout is used only when both descriptions and logo URLs are given;
		// either array alone uses the plain layout.
		if (descArr != null && logoArr != null) { // logo and desc
			listItemLayoutResId = R.layout.listitem__dialog_selector_material_v2;
		} else {
			listItemLayoutResId = R.layout.listitem__dialog_selector_material;
		}
		mListAdapter = new SelectorListAdapter(getActivity(), listItemLayoutResId, listItems);
		mList = (ListView) view.findViewById(R.id.list);
		mList.setOnItemClickListener(onItemClickListener);
		mList.setAdapter(mListAdapter);
		// Scrolls the list so the initially selected row is in view.
		mList.setSelection(selectedPosition);

		return view;
	}

	/**
	 * Callers only have to implement the three-argument form; the one-argument onClick from
	 * View.OnClickListener does nothing unless overridden.
	 */
	public static abstract class OnOkBtnClickListener implements View.OnClickListener {
		public abstract void onClick(View view, CharSequence[] listArray, int selectedIndex);

		public void onClick(final View view) {
		};
	}

	/**
	 * Draws rows from the shared ListItem list. The fragment's click handler edits this same list
	 * in place and then calls notifyDataSetChanged, so the list holds each row's state and the
	 * adapter keeps none of its own.
	 */
	public static class SelectorListAdapter extends BaseListArrayAdapter {
		private ViewHolder mHolder;
		private int mLayoutResourceId;
		private ArrayList<ListItem> mData;
		private Context mContext;
		private Typeface mRobotoCondensedFont;
		private Typeface mRobotoLightFont;

		public SelectorListAdapter(Context context, int layoutResourceId, ArrayList<ListItem> data) {
			super(context, layoutResourceId, data);
			mLayoutResourceId = layoutResourceId;
			mContext = context;
			mData = data;
			mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(),
					"RobotoCondensed-Regular.ttf");
			mRobotoLightFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// The context is cast to Activity to get its inflater, so this adapter has to be
				// built with an Activity.
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				row = inflater.inflate(mLayoutResourceId, parent, false);
				mHolder = new ViewHolder();
				mHolder.title = (TextView) row.findViewById(R.id.title);
				mHolder.title.setTypeface(mRobotoLightFont);
				mHolder.desc = (TextView) row.findViewById(R.id.desc);
				mHolder.desc.setTypeface(mRobotoLightFont);
				mHolder.selector = (ImageView) row.findViewById(R.id.selector_icon);
				mHolder.logo = (ImageView) row.findViewById(R.id.logo);
				mHolder.logoContainer = (RelativeLayout) row.findViewById(R.id.logo_container);
				row.setTag(mHolder);
			} else {
				// Recycled rows carry their ViewHolder in the tag, so the child lookups happen
				// once per inflated row.
				mHolder = (ViewHolder) row.getTag();
			}

			ListItem item = mData.get(position);
			// The selector icon's drawable follows the item's selected flag, so each redraw after
			// notifyDataSetChanged shows the moved selection.
			if (item.showSelector) {
				mHolder.selector.setVisibility(View.VISIBLE);
				mHolder.selector
						.setBackgroundResource(item.selected ? R.drawable.selector__circle_on
								: R.drawable.selector__circle_off);
			} else {
				mHolder.selector.setVisibility(View.GONE);
			}

			mHolder.title.setText(item.title);
			if (!TextUtils.isEmpty(item.desc)) {
				mHolder.desc.setText(item.desc);
				mHolder.desc.setVisibility(View.VISIBLE);
			} else {
				// The text is cleared and the view hidden because a recycled row may still hold a
				// description from the item it showed before.
				mHolder.desc.setText("");
				mHolder.desc.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(item.logoUrl)) {
				mHolder.logoContainer.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.logoUrl, mHolder.logo, 200);
			} else {
				mHolder.logoContainer.setVisibility(View.GONE);
				// The transparent image replaces any logo left over from the recycled row's
				// previous item.
				mHolder.logo.setImageResource(R.drawable.bg__transparent);
			}

			return row;
		}

		@Override
		public ArrayList<ListItem> getData() {
			return mData;
		}

		/**
		 * Scans in order and returns the first selected index; with no row selected it returns 0,
		 * the same value as when row 0 is selected.
		 */
		public int getSelected() {
			for (int i = 0; i < mData.size(); i++) {
				ListItem listItem = mData.get(i);
				if (listItem.selected) {
					return i;
				}
			}
			return 0;
		}

		protected class ViewHolder {
			public TextView title;
			public TextView desc;
			public RelativeLayout logoContainer;
			public ImageView logo;
			public ImageView selector;
		}

		/**
		 * Holds one row's state; the click handler flips the selected flag in place on these
		 * objects.
		 */
		public static class ListItem {
			public String title;
			public String desc;
			public String logoUrl;
			public boolean showSelector;
			public boolean selected;
		}
	}
}
