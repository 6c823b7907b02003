/*
 * Lets the user choose a country, region and city in a full-screen dialog and saves only the ids
 * that differ from the user's stored ones. onCreateView pre-fills the three selections from the
 * User argument and then calls startGetSysCountries. A successful country load chains to
 * startGetSysRegions for the selected country, and that chains to startGetSysCity for the selected
 * region, so a single open walks down all three levels. Picking a country or region in a selector
 * clears the lower selections and reloads the level below. The Ok handler sends the changed ids
 * through startEditProfile. On success it runs the listener the caller passed in.
 */
package com.prinotec.road.fragment.profile;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.User;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.dialog.DialogSelectorFragment;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

public class UserProfileEditLocationDialogFragment extends DialogFragment {

    /**
     * Used both as the fragment-manager tag, by which showDialog and hideDialog find the current
     * instance, and as the prefix of every log line.
     */
    public static final String TAG = "UserProfileEditLocationDialogFragment";

    //Fonts
    private Typeface mRobotoCondensedFont;
    private Typeface mRobotoCondensedBoldFont;
    private Typeface mRobotoLightFont;

    /**
     * Read from the arguments in onCreateView. Its ids are the starting selections and the
     * baseline that Ok compares against. Each failure handler restores the selections from its ids
     * and names.
     */
    private User mUser;

    /**
     * Doubles as a busy flag. While it is VISIBLE, each of the three picker buttons ignores
     * clicks, so the user cannot choose from a list that is being replaced.
     */
    private LinearLayout mProgressContainer;

    private Button mCountryTxtButton;
    private Button mRegionTxtButton;
    private Button mCityTxtButton;
    private Button mOk;

    /**
     * Current choices, where null means nothing is chosen at that level. Ok refuses to save unless
     * all three are non-null. Choosing a higher level resets the lower ones to null, so the
     * chained loads fall back to the first entry of each new list.
     */
    private OptionItem mSelectedCountry;
    private OptionItem mSelectedRegion;
    private OptionItem mSelectedCity;

    /**
     * Options from the last successful load, sorted by display name. Each picker builds its items
     * array in this same order, so the selector's 'which' index maps back through get(which) to
     * the right OptionItem. An empty list keeps its picker closed.
     */
    private ArrayList<OptionItem> mCountryList = new ArrayList<OptionItem>();
    private ArrayList<OptionItem> mRegionList = new ArrayList<OptionItem>();
    private ArrayList<OptionItem> mCityList = new ArrayList<OptionItem>();

    /**
     * Assigned directly by newInstance and not put into the arguments. After a successful save it
     * is invoked with mOk as the view. When it is null, an error message is shown instead.
     */
    public View.OnClickListener mOkBtnOnClickListener;

    /**
     * Does nothing for a null activity. Otherwise it removes any fragment already under TAG and
     * shows the new instance in the same transaction, so at most one of these dialogs is tracked
     * under TAG.
     */
    public static void showDialog(FragmentActivity activity, User user, View.OnClickListener okBtnOnClickListener) {
        if (activity != null) {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.  We also want to remove any currently showing
            // dialog, so make our own transaction and take care of that here.
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            // Putting the transaction on the back stack means a back press pops it as well as
            // closing the dialog.
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment = UserProfileEditLocationDialogFragment.newInstance(user, okBtnOnClickListener);
            newFragment.show(ft, TAG);
        }
    }

    /**
     * Hides the dialog.
     */
    public static void hideDialog(FragmentActivity activity) {
        if (activity != null) {
            // Assumes whatever is registered under TAG is a DialogFragment. When nothing is found,
            // the call is a no-op.
            DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    /**
     * Create a new instance of UserProfileEditLocationDialogFragment
     */
    public static UserProfileEditLocationDialogFragment newInstance(User user, View.OnClickListener okBtnOnClickListener) {
        UserProfileEditLocationDialogFragment f = new UserProfileEditLocationDialogFragment();
        // The listener goes into a field, while the user goes into the argument bundle. The
        // "USER_DATA" key must match the one onCreateView reads.
        f.mOkBtnOnClickListener = okBtnOnClickListener;
        // Supply the user as an argument.
        Bundle args = new Bundle();
        args.putParcelable("USER_DATA", user);
        f.setArguments(args);

        return f;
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
        View alertDialogView = inflater.inflate(R.layout.fragment__main_user_profile__edit_main_dialog, container, false);

        final Dialog dialog = getDialog();
        // A touch outside the dialog does not close it, but setCancelable(true) still lets the
        // back key dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(true);
        // requestFeature has to run before the window receives its content. DialogFragment
        // attaches the returned view only after onCreateView, so this call is made in time.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout mask = (LinearLayout) alertDialogView.findViewById(R.id.dialog_mask);
        // The dialog background is made transparent just above, so this mask, stretched to the
        // full screen size, supplies the visible backdrop.
        mask.setLayoutParams(DeviceUtils.getFullScreenLayoutParams(getActivity()));

        // Create Roboto condensed
        mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        mRobotoCondensedBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Bold.ttf");
        mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

        // Get arguments
        mUser = getArguments().getParcelable("USER_DATA");

        // Progress Container
        mProgressContainer = (LinearLayout) alertDialogView.findViewById(R.id.progress_container);
        mProgressContainer.setVisibility(View.GONE);

        TextView title = (TextView) alertDialogView.findViewById(R.id.dialog_title);
        title.setTypeface(mRobotoCondensedFont);
        title.setText(getString(R.string.user_profile__settings__location_title));

        // Country label button
        mCountryTxtButton = (Button) alertDialogView.findViewById(R.id.location_settings__country_text);
        mCountryTxtButton.setOnClickListener(onClickListener);
        // A level is pre-selected only when the stored id is non-empty, and the stored name is
        // shown unchanged. The loaders keep such a selection because they pick a default only when
        // the field is null.
        if (!TextUtils.isEmpty(mUser.countryId)) {
            mSelectedCountry = new OptionItem(mUser.countryId, mUser.countryName);
            mCountryTxtButton.setText(mUser.countryName);
        }

        // Region label button
        mRegionTxtButton = (Button) alertDialogView.findViewById(R.id.location_settings__region_text);
        mRegionTxtButton.setOnClickListener(onClickListener);
        if (!TextUtils.isEmpty(mUser.regionId)) {
            mSelectedRegion = new OptionItem(mUser.regionId, mUser.regionName);
            mRegionTxtButton.setText(mUser.regionName);
        }

        // City label button
        mCityTxtButton = (Button) alertDialogView.findViewById(R.id.location_settings__city_text);
        mCityTxtButton.setOnClickListener(onClickListener);
        if (!TextUtils.isEmpty(mUser.cityId)) {
            mSelectedCity = new OptionItem(mUser.cityId, mUser.cityName);
            mCityTxtButton.setText(mUser.cityName);
        }

        // Ok button
        mOk = (Button) alertDialogView.findViewById(R.id.ok_btn);
        mOk.setTypeface(mRobotoCondensedFont);
        // The layout's label text is upper-cased at runtime. The cancel button below gets the same
        // treatment.
        mOk.setText(String.valueOf(mOk.getText()).toUpperCase());
        mOk.setOnClickListener(onClickListener);

        //Cancel button
        final Button cancel = (Button) alertDialogView.findViewById(R.id.cancel_btn);
        cancel.setTypeface(mRobotoCondensedFont);
        cancel.setText(String.valueOf(cancel.getText()).toUpperCase());
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog(getActivity());
            }
        });

        // Starts the country → region → city chain. The view is returned before any result
        // arrives, which is why every handler checks isAdded before touching the fields and views.
        startGetSysCountries();

        return alertDialogView;
    }

    /**
     * OnClickListeners
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ok_btn:
                    // Connectivity is checked first. When offline, only a toast is shown and the
                    // selections stay as they are.
                    if (NetworkUtils.isConnected(getActivity())) {
                        if (mSelectedCountry == null || mSelectedRegion == null || mSelectedCity == null) {
                            Toast.makeText(getActivity(), getString(R.string.check_requirements_fields), Toast.LENGTH_LONG).show();
                        } else {
                            // Each chosen id is compared with the stored one, and an equal id
                            // becomes null so that only changes are sent. Example: stored country
                            // "7", region "12", city "40"; the user picks city "41" only, so this
                            // yields startEditProfile(null, null, "41").
                            String cCountryId = mSelectedCountry.key;
                            if (!TextUtils.isEmpty(mUser.countryId) && mUser.countryId.equals(cCountryId)) {
                                cCountryId = null;
                            }
                            String cRegionId = mSelectedRegion.key;
                            if (!TextUtils.isEmpty(mUser.regionId) && mUser.regionId.equals(cRegionId)) {
                                cRegionId = null;
                            }
                            String cCityId = mSelectedCity.key;
                            if (!TextUtils.isEmpty(mUser.cityId) && mUser.cityId.equals(cCityId)) {
                                cCityId = null;
                            }

                            L.d(TAG + " countryId: " + cCountryId);
                            L.d(TAG + " regionId: " + cRegionId);
                            L.d(TAG + " cityId: " + cCityId);
                            // When none of the three ids changed, the dialog closes without any
                            // request.
                            if (cCountryId == null && cRegionId == null && cCityId == null) {
                                hideDialog(getActivity());
                                return;
                            }

                            startEditProfile(cCountryId, cRegionId, cCityId);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.location_settings__country_text:
                    if (mProgressContainer.getVisibility() != View.VISIBLE && mCountryList.size() != 0) {
                        // Display names are copied in list order, so position i in the selector is
                        // mCountryList.get(i).
                        final CharSequence[] items = new CharSequence[mCountryList.size()];
                        for (int i = 0; i < mCountryList.size(); i++) {
                            items[i] = mCountryList.get(i).value;
                        }
                        DialogSelectorFragment.showDialog(getActivity(), UserProfileEditLocationDialogFragment.this, getString(R.string.user_profile__settings__location__country_title), items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /*
                                    The 'which' argument contains the index position
                                    of the selected item
                                */
                                OptionItem option = mCountryList.get(which);
                                mSelectedCountry = option;
                                mCountryTxtButton.setText(mSelectedCountry.value);

                                // Region and city are reset so the region load, and then the city
                                // load, choose the first entry of their new lists. Their button
                                // texts change only when those loads set new defaults.
                                mSelectedRegion = null;
                                mSelectedCity = null;

                                startGetSysRegions(mSelectedCountry.key);
                            }
                        });
                    }
                    break;
                case R.id.location_settings__region_text:
                    if (mProgressContainer.getVisibility() != View.VISIBLE && mRegionList.size() != 0) {
                        final CharSequence[] items = new CharSequence[mRegionList.size()];
                        for (int i = 0; i < mRegionList.size(); i++) {
                            items[i] = mRegionList.get(i).value;
                        }
                        DialogSelectorFragment.showDialog(getActivity(), UserProfileEditLocationDialogFragment.this, getString(R.string.user_profile__settings__location__region_title), items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /*
                                    The 'which' argument contains the index position
                                    of the selected item
                                */
                                OptionItem option = mRegionList.get(which);
                                mSelectedRegion = option;
                                mRegionTxtButton.setText(mSelectedRegion.value);

                                // A new region invalidates the city, and the city list is reloaded
                                // for that region.
                                mSelectedCity = null;
                                startGetSysCity(mSelectedRegion.key);
                            }
                        });
                    }
                    break;
                case R.id.location_settings__city_text:
                    if (mProgressContainer.getVisibility() != View.VISIBLE && mCityList.size() != 0) {
                        final CharSequence[] items = new CharSequence[mCityList.size()];
                        for (int i = 0; i < mCityList.size(); i++) {
                            items[i] = mCityList.get(i).value;
                        }
                        DialogSelectorFragment.showDialog(getActivity(), UserProfileEditLocationDialogFragment.this, getString(R.string.user_profile__settings__location__city_title), items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /*
                                    The 'which' argument contains the index position
                                    of the selected item
                                */
                                OptionItem option = mCityList.get(which);
                                // City is the last level, so choosing one triggers no further
                                // load.
                                mSelectedCity = option;
                                mCityTxtButton.setText(mSelectedCity.value);
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Class implements a comparator
     */
    public static class NameComparator implements Comparator<OptionItem> {
        /**
         * Compares display names with String.compareTo, which is case-sensitive and works by
         * character codes. For example, "Zurich" sorts before "amsterdam" because 'Z' (90) is less
         * than 'a' (97).
         */
        @Override
        public int compare(OptionItem lhs, OptionItem rhs) {
            return lhs.value.compareTo(rhs.value);
        }
    }

    /**
     * One selectable entry. key is the id sent to the server, and value is the name shown on
     * buttons and in selectors. The loaders build one from each key/value pair of the result
     * object.
     */
    public static class OptionItem {
        public String key, value;

        public OptionItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Sys Country request
     */
    private void startGetSysCountries() {
        RoadSdk.getInstance().getSysCountriesList(new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // The response may arrive after the fragment has left its activity. Without this
                // check, getActivity would be null here.
                if (isAdded()) {
                    // The fade runs only when visibility actually changes, so chained requests
                    // that start while the spinner is already shown do not replay the animation.
                    if (mProgressContainer.getVisibility() != View.VISIBLE) {
                        mProgressContainer.setVisibility(View.VISIBLE);
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        mProgressContainer.startAnimation(anim);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                if (isAdded()) {
                    if (mProgressContainer.getVisibility() != View.GONE) {
                        mProgressContainer.setVisibility(View.GONE);
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                        mProgressContainer.startAnimation(anim);
                    }
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    // The list is rebuilt from scratch on every load. JSONObject does not define
                    // key order, so the sort below sets the order users see.
                    mCountryList.clear();

                    JSONObject resultJson = response.getResult();
                    Iterator<String> keys = resultJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = resultJson.optString(key);
                        mCountryList.add(new OptionItem(key, value));
                    }
                    Collections.sort(mCountryList, new NameComparator());

                    // A pre-filled or already chosen country is kept. Otherwise the alphabetically
                    // first country becomes the default and its name is shown.
                    if (mSelectedCountry == null) {
                        mSelectedCountry = mCountryList.get(0);
                        mCountryTxtButton.setText(mSelectedCountry.value);
                    }

                    // The region load always follows, even when the country came from the user's
                    // stored data, so opening the dialog also fetches regions and cities.
                    startGetSysRegions(mSelectedCountry.key);
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable error) {
                if (isAdded()) {
                    // On failure, each level is reset from the user's stored id and name, but only
                    // when the name is non-empty. If the name is empty, only the button text is
                    // blanked and the field keeps its previous value. The error code is then
                    // passed to ErrorList.
                    if (!TextUtils.isEmpty(mUser.countryName)) {
                        mSelectedCountry = new OptionItem(mUser.countryId, mUser.countryName);
                        mCountryTxtButton.setText(mSelectedCountry.value);
                    } else {
                        mCountryTxtButton.setText("");
                    }
                    if (!TextUtils.isEmpty(mUser.regionName)) {
                        mSelectedRegion = new OptionItem(mUser.regionId, mUser.regionName);
                        mRegionTxtButton.setText(mSelectedRegion.value);
                    } else {
                        mRegionTxtButton.setText("");
                    }
                    if (!TextUtils.isEmpty(mUser.cityName)) {
                        mSelectedCity = new OptionItem(mUser.cityId, mUser.cityName);
                        mCityTxtButton.setText(mSelectedCity.value);
                    } else {
                        mCityTxtButton.setText("");
                    }
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }
        });
    }

    /**
     * Sys Regions request
     */
    private void startGetSysRegions(String countryId) {
        // Loads the regions of the given country with the same spinner handling as the country
        // load. Success continues to the city load.
        RoadSdk.getInstance().getSysRegionsList(countryId, new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                if (isAdded()) {
                    if (mProgressContainer.getVisibility() != View.VISIBLE) {
                        mProgressContainer.setVisibility(View.VISIBLE);
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        mProgressContainer.startAnimation(anim);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                if (isAdded()) {
                    if (mProgressContainer.getVisibility() != View.GONE) {
                        mProgressContainer.setVisibility(View.GONE);
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                        mProgressContainer.startAnimation(anim);
                    }
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    mRegionList.clear();

                    JSONObject resultJson = response.getResult();
                    Iterator<String> keys = resultJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = resultJson.optString(key);
                        mRegionList.add(new OptionItem(key, value));
                    }
                    Collections.sort(mRegionList, new NameComparator());

                    if (mSelectedRegion == null) {
                        // If there is no selection and no regions, the city list is cleared and
                        // the chain stops. Both region and city pickers then stay closed, and Ok
                        // refuses to save because the region is null.
                        if (mRegionList.isEmpty()) {
                            mCityList.clear();
                            return;
                        }
                        mSelectedRegion = mRegionList.get(0);
                        mRegionTxtButton.setText(mSelectedRegion.value);
                    }

                    // The existing or defaulted region drives the city load, which mirrors the
                    // chaining in the country handler.
                    startGetSysCity(mSelectedRegion.key);
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable error) {
                // Same fallback as the country failure: all three levels are restored from the
                // stored user data, not just the region.
                if (isAdded()) {
                    if (!TextUtils.isEmpty(mUser.countryName)) {
                        mSelectedCountry = new OptionItem(mUser.countryId, mUser.countryName);
                        mCountryTxtButton.setText(mSelectedCountry.value);
                    } else {
                        mCountryTxtButton.setText("");
                    }
                    if (!TextUtils.isEmpty(mUser.regionName)) {
                        mSelectedRegion = new OptionItem(mUser.regionId, mUser.regionName);
                        mRegionTxtButton.setText(mSelectedRegion.value);
                    } else {
                        mRegionTxtButton.setText("");
                    }
                    if (!TextUtils.isEmpty(mUser.cityName)) {
                        mSelectedCity = new OptionItem(mUser.cityId, mUser.cityName);
                        mCityTxtButton.setText(mSelectedCity.value);
                    } else {
                        mCityTxtButton.setText("");
                    }
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }
        });
    }

    /**
     * Sys City request
     */
    private void startGetSysCity(String regionId) {
        // Loads the cities of the given region. It is the end of the chain and starts no further
        // request.
        RoadSdk.getInstance().getSysCitiesList(regionId, new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                if (isAdded()) {
                    if (mProgressContainer.getVisibility() != View.VISIBLE) {
                        mProgressContainer.setVisibility(View.VISIBLE);
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        mProgressContainer.startAnimation(anim);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                if (isAdded()) {
                    if (mProgressContainer.getVisibility() != View.GONE) {
                        mProgressContainer.setVisibility(View.GONE);
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                        mProgressContainer.startAnimation(anim);
                    }
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    L.d(TAG + " onSuccess()");

                    // The list is cleared before the result is checked, so a null or empty result
                    // leaves the city picker closed while mSelectedCity keeps whatever it held.
                    mCityList.clear();

                    JSONObject resultJson = response.getResult();
                    if (resultJson == null || resultJson.length() == 0) {
                        return;
                    }

                    Iterator<String> keys = resultJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = resultJson.optString(key);
                        mCityList.add(new OptionItem(key, value));
                    }
                    Collections.sort(mCityList, new NameComparator());

                    // Only a missing city is defaulted to the alphabetically first one. A
                    // pre-filled city survives the reload.
                    if (mSelectedCity == null) {
                        mSelectedCity = mCityList.get(0);
                        mCityTxtButton.setText(mSelectedCity.value);
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable error) {
                if (isAdded()) {
                    L.d(TAG + " onFailure()");
                    // Restores all three levels from the stored user, exactly as in the other two
                    // load failures.
                    if (!TextUtils.isEmpty(mUser.countryName)) {
                        mSelectedCountry = new OptionItem(mUser.countryId, mUser.countryName);
                        mCountryTxtButton.setText(mSelectedCountry.value);
                    } else {
                        mCountryTxtButton.setText("");
                    }
                    if (!TextUtils.isEmpty(mUser.regionName)) {
                        mSelectedRegion = new OptionItem(mUser.regionId, mUser.regionName);
                        mRegionTxtButton.setText(mSelectedRegion.value);
                    } else {
                        mRegionTxtButton.setText("");
                    }
                    if (!TextUtils.isEmpty(mUser.cityName)) {
                        mSelectedCity = new OptionItem(mUser.cityId, mUser.cityName);
                        mCityTxtButton.setText(mSelectedCity.value);
                    } else {
                        mCityTxtButton.setText("");
                    }
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }
        });
    }


    /**
     * Edit profile request
     */
    private void startEditProfile(String countryId, String regionId, String cityId) {
        // Only the three location slots carry values, namely the ids computed in the Ok handler,
        // with null for unchanged ones. Every other positional slot is passed null.
        RoadSdk.getInstance().setUserSettings(null, null, null, null, null, null, null, countryId, regionId, cityId, null,
                new JsonRpcObjectResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();

                        if (isAdded()) {
                            // Unlike the loaders, this handler does not check visibility first, so
                            // the fade animation runs on every start and finish.
                            mProgressContainer.setVisibility(View.VISIBLE);
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                            mProgressContainer.startAnimation(anim);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        if (isAdded()) {
                            mProgressContainer.setVisibility(View.GONE);
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                            mProgressContainer.startAnimation(anim);
                        }
                    }

                    @Override
                    public void onSuccess(String action, JsonRpcObjectMessage response) {
                        if (isAdded()) {
                            // The dialog is not dismissed here. Closing it or refreshing the
                            // profile is left to the caller's listener, which receives the Ok
                            // button as its view.
                            if (mOkBtnOnClickListener != null) {
                                mOkBtnOnClickListener.onClick(mOk);
                            } else {
                                // Without a caller listener, the save still succeeded, but the
                                // user sees an AppUtils error message instead.
                                AppUtils.showErrorMessage(getActivity(), 1003);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String action, JsonRpcObjectMessage response, Throwable error) {
                        if (isAdded()) {
                            // On failure, the dialog stays open with the current selections, so
                            // the user can press Ok again.
                            ErrorList.getErrorList(response.getErrorCode(), getContext());
                        }
                    }
                });
    }
}
