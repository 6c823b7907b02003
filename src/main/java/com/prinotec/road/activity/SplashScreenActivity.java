/*
 * Runs the app's start-up checks and then routes the user either into the main screen or to login.
 * onCreate builds the permission list and the progress bar. Each onResume then checks permissions
 * and Google Play Services, unless a permission request is still pending. Once both pass, the flow
 * branches on saved auth params and connectivity. Online users go through a server ping, a
 * user-settings fetch and an IMEI verification, each started from the previous call's success
 * callback. The permissionCheckStarted flag links onResume, checkAppRequirements and
 * onRequestPermissionsResult, so the flow runs only once the permissions are granted.
 */
package com.prinotec.road.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.AuthParams;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.User;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.AuthUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.PrefUtils;
import com.prinotec.road.view.ActionBarHybrid;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.util.ArrayList;

import org.json.JSONObject;


public class SplashScreenActivity extends BaseActivity {

	public static final String TAG = "SplashScreenActivity";
	public static final boolean DEBUG = false;

	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult; a result with any
	 * other code finishes the activity.
	 */
	public static final int PERM_REQ__CODE = 23;
	/**
	 * Set when a permission request is sent, so that resumes while it is pending skip the start
	 * flow. It is cleared when every permission is found granted.
	 */
	private boolean permissionCheckStarted = false;
	/**
	 * Filled in onCreate and read by checkAppRequirements on each resume, so onCreate must have
	 * run before onResume.
	 */
	public String[] APP_PERMISSIONS;

	private SmoothProgressBar mLoadingProgressBar;

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes any existing activities in the task, so the splash
     * screen starts from an empty back stack.
     */
    public static Intent getIntent(Context context) {
		Intent intent = new Intent(context, SplashScreenActivity.class);
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		intent.setFlags(flags);
		return intent;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
		getActionBarHybrid().setVisibility(ActionBarHybrid.VISIBILITY__GONE);

		ArrayList<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.READ_PHONE_STATE);
		permissions.add(Manifest.permission.CAMERA);
		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// READ_EXTERNAL_STORAGE is only added on API level 16 and above (SDK_INT greater than 15).
		if(Build.VERSION.SDK_INT > 15){
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		APP_PERMISSIONS = new String[permissions.size()];
		APP_PERMISSIONS = permissions.toArray(APP_PERMISSIONS);

		// The version label is only for display: a failed package lookup or a missing view is
		// printed and ignored so start-up continues.
		try{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView appVerTxt = (TextView) findViewById(R.id.app_version_txt);
			appVerTxt.setText("v"+pi.versionName);
		} catch (Exception ex){
			ex.printStackTrace();
		}

		mLoadingProgressBar = (SmoothProgressBar) findViewById(R.id.loading_start_prog_progressbar);
		// Configures the indeterminate animation shown while the checks and server calls run; the
		// bar field is also tested for null in the server callbacks.
		SmoothProgressDrawable progressDrawable = new SmoothProgressDrawable.Builder(this)
			.color(getResources().getColor(R.color.main__actionbar_bg_bottom_line))
			.interpolator(new DecelerateInterpolator())
			.sectionsCount(2)
			.separatorLength(getResources().getDimensionPixelSize(R.dimen.abh__loading_progressbar_separator_length))
			.speed(1f)
			.reversed(true)
			.mirrorMode(true)
			.build();
		mLoadingProgressBar.setIndeterminateDrawable(progressDrawable);
		mLoadingProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		L.d(TAG + " onRequestPermissionsResult()");
		// An empty result array (an interrupted request) or a single denied permission closes the
		// splash screen. Clearing permissionCheckStarted here lets the following onResume run
		// the start flow.
		if (requestCode == PERM_REQ__CODE && grantResults.length > 0) {
			for (int i = 0; i < grantResults.length; i++) {
				int grantResult = grantResults[i];
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					finish();
					return;
				}
			}
			// Every permission was granted; onResume, which follows the permission dialog, will
			// now run checkAppRequirements again and continue.
			permissionCheckStarted = false;
		} else {
			finish();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		L.d(TAG+" onResume()");
		if(permissionCheckStarted == false){
			if(checkAppRequirements()){
				L.d(TAG+" onResume() checkAppRequirements() return true");
				AuthParams authParams = AuthUtils.getAuthParams(this);
				if(authParams != null) {
					if(NetworkUtils.isConnected(this)){
						// With saved credentials and a connection, the server is pinged first.
						// Success continues to the profile fetch, and failure picks a route from
						// the error code.
						RoadSdk.getInstance().getPing(new JsonRpcObjectResponseHandler() {
							@Override
							public void onSuccess(String route, JsonRpcObjectMessage response) {
								L.d(TAG + " getPing().onSuccess()");
								startUpdateUserProfileAsync();
							}
							@Override
							public void onFailure(String route, JsonRpcObjectMessage response, Throwable error) {
								// Error code 1001 still enters the app with the saved data; every
								// other code sends the user to login.
								int code = response.getErrorCode();
								switch (code){
									// no internet connection
									case 1001:
										enterToApp();
										break;
									default:
										startLogin();
										break;
								}
							}
						});
					} else {
						// Offline but with saved credentials: the app is entered after 1.5 seconds
						// without any server call.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								enterToApp();
							}
						}, 1500);
					}
				} else {
					// No saved auth params, so login opens after the same 1.5 second delay.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startLogin();
						}
					}, 1500);
				}
			}
		}
	}

	/**
	 * Returns true only when every entry of APP_PERMISSIONS is granted and Play Services reports
	 * SUCCESS. Otherwise it starts a request or shows a dialog and returns false. For example, if
	 * only CAMERA is denied, just that one permission is requested.
	 */
	private boolean checkAppRequirements(){
		boolean result = true;
		ArrayList<String> permissions = new ArrayList<>();
		for (String perm : APP_PERMISSIONS){
			int permissionCheck = ContextCompat.checkSelfPermission(this, perm);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					permissions.add(perm);
				}
		}

		if(permissions.size() > 0) {
			permissionCheckStarted = true;
			String[] PERMISSIONS = new String[permissions.size()];
			PERMISSIONS = permissions.toArray(PERMISSIONS);
			ActivityCompat.requestPermissions(this, PERMISSIONS, PERM_REQ__CODE);
			result = false;
		} else {
			permissionCheckStarted = false;
			try {
				final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
				final int playServices = api.isGooglePlayServicesAvailable(this);
				L.d(TAG + " checkAppRequirements()");
				L.d(TAG + " checkAppRequirements() playServices = "+playServices);
				L.d(TAG + " checkAppRequirements() ConnectionResult.SUCCESS = " + ConnectionResult.SUCCESS);
				// The library's error dialog is used with request code 5. If it returns no dialog,
				// or the user cancels it, the app's own error dialog is shown instead.
				if (playServices != ConnectionResult.SUCCESS) {
					OnCancelListener gpaOnCancelLnr = new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showErrorDialog(false);
						}
					};
					Dialog dialog = api.getErrorDialog(this, playServices, 5, gpaOnCancelLnr);
					if (dialog != null) {
						dialog.show();
					} else {
						showErrorDialog(false);
					}
					result = false;
				}

			} catch (Exception ex){
				L.d(TAG + " checkAppRequirements() Exception!!! "+ex.getMessage());
				L.ex(ex);
				showErrorDialog(false);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Shows a non-cancelable HTML dialog. With isMapError set, it adds a Google Maps line, and the
	 * install button opens the Maps store page instead of the Play Services one. The cancel button
	 * closes the dialog and finishes the activity.
	 */
	private void showErrorDialog(final boolean isMapError){
		String title = getString(R.string.app__name);
		String text = null;
		String btnText = getString(R.string.install);
			text = getString(R.string.error_google_play_services)+"<b> - Google Play Services</b><br/>";
			if(isMapError)
				text += "<b> - Google Maps</b><br/>";

		DialogConfig dConfig = new DialogConfig();
		dConfig.setTitle(title);
		dConfig.setText(text);
		dConfig.setCancelable(false);
		dConfig.setOkBtnText(btnText);
		dConfig.setOkBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String packageName = isMapError ? "com.google.android.apps.maps" : "com.google.android.gms";
				DeviceUtils.openGooglePlayMarket(SplashScreenActivity.this, packageName);
				DialogTextFragment.hideDialog(SplashScreenActivity.this);
			}
		});
		dConfig.setCancelBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogTextFragment.hideDialog(SplashScreenActivity.this);
				finish();
			}
		});
		DialogTextFragment.showDialog(this, dConfig);
	}

	/**
	 * Navigation happens only while the layout still holds logo_container; the work of leaving for
	 * login is done by AppUtils.logoutAppUser.
	 */
	private void startLogin(){
		if(findViewById(R.id.logo_container) != null) {
			AppUtils.logoutAppUser(this, false);
		}
	}

	/**
	 * Starts MainActivity under the same view guard as startLogin; this method does not call
	 * finish() itself.
	 */
	private void enterToApp(){
		L.d(TAG + " enterToApp()");
		if(findViewById(R.id.logo_container) != null) {
			Intent mainIntent = MainActivity.getIntent(this);
			startActivity(mainIntent);
		}
	}

	/**
	 * Second online step: fetches the user settings. A parsed user is stored and passed on to the
	 * IMEI check, while a user that fails to parse leads to an error message and then login.
	 */
	private void startUpdateUserProfileAsync(){
		RoadSdk.getInstance().getUserSettings(new JsonRpcObjectResponseHandler() {

			@Override
			public void onSuccess(@NonNull String action, @NonNull JsonRpcObjectMessage response) {
				if(mLoadingProgressBar != null) {
					User user = null;
					// Parse exceptions are only printed, which leaves user null and sends the flow
					// into the else branch below.
					try {
						JSONObject resultJson = response.getResult();
						user =  User.parse(resultJson);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if(user != null) {
						L.d(TAG + " user.username: " + user.username);
						L.d(TAG + " user.firstname: " + user.firstname);
						L.d(TAG + " user.lastname: " + user.lastname);
						L.d(TAG + " user.email: " + user.email);
						L.d(TAG + " user.phone: " + user.phone);
						L.d(TAG + " user.localeId: " + user.localeId);
						L.d(TAG + " user.localeName: " + user.localeName);
						L.d(TAG + " user.timezoneId: " + user.timezoneId);
						L.d(TAG + " user.timezoneName: " + user.timezoneName);
						L.d(TAG + " user.countryId: " + user.countryId);
						L.d(TAG + " user.countryName: " + user.countryName);
						L.d(TAG + " user.regionId: " + user.regionId);
						L.d(TAG + " user.regionName: " + user.regionName);
						L.d(TAG + " user.cityId: " + user.cityId);
						L.d(TAG + " user.cityName: " + user.cityName);

						// The user data is saved before the IMEI check, so it is kept however that
						// check ends.
						AppUtils.setAppUserData(SplashScreenActivity.this, user);

						checkImeiEndEnterToApp();
					} else {
						// login failed
						AppUtils.showErrorMessage(SplashScreenActivity.this, 2000);
						startLogin();
					}

				}
			}

			@Override
			public void onFailure(@NonNull String action, @NonNull JsonRpcObjectMessage response, @NonNull Throwable error) {
				if(mLoadingProgressBar != null) {
					int code = response.getErrorCode();
					// Reports the error code through ErrorList, then returns to login.
					ErrorList.getErrorList(code, getApplicationContext());
					startLogin();
				}
			}
		});
	}

	/**
	 * Last online step, and every outcome ends in enterToApp. A verified device goes straight in,
	 * and so does a request failure. An unverified device with location tracking disabled also
	 * goes straight in. With tracking enabled, a dialog showing the device id comes first, and its
	 * OK button stops the location service before entering.
	 */
	private void checkImeiEndEnterToApp(){
		RoadSdk.getInstance().imeiVerification(DeviceUtils.getDeviceId(this), new JsonRpcObjectResponseHandler() {
			@Override
			public void onSuccess(@NonNull String action, @NonNull JsonRpcObjectMessage response) {
				if(mLoadingProgressBar != null) {
					boolean result = false;
					try {
						// optBoolean yields false when the key is absent, and a missing result
						// throws and is caught, so both cases count as unverified.
						result = response.getResult().optBoolean("imeiVerification");
					} catch (Exception ex){
						ex.printStackTrace();
					}
					if(result){
						enterToApp();
					} else {
						if(PrefUtils.isLocationServiceEnabled(SplashScreenActivity.this)) {
							final DialogConfig dConfig = new DialogConfig();
							dConfig.setCancelable(false);
							dConfig.setTitle(getString(R.string.device_imei_verification_error_title));
							String errMsg = getString(R.string.device_imei_verification_error_message_start)
									+ " <b>" + DeviceUtils.getDeviceId(SplashScreenActivity.this) + "</b> "
									+ getString(R.string.device_imei_verification_error_message_end);
							dConfig.setText(errMsg);
							dConfig.setOkBtnText(getString(R.string.button_ok));
							dConfig.setOkBtnOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Broadcasts the stop action and then clears the preference,
									// so the location service is both stopped now and recorded as
									// disabled.
									Intent tempServiceIntent = new Intent("com.prinotec.road.service.location.STOP_ALL");
									sendBroadcast(tempServiceIntent);
									PrefUtils.setLocationServiceEnabled(SplashScreenActivity.this, false);
									enterToApp();
								}
							});
							dConfig.setCancelBtnText(null);
							DialogTextFragment.showDialog(SplashScreenActivity.this, dConfig);
						} else {
							enterToApp();
						}
					}
				}
			}

			@Override
			public void onFailure(@NonNull String action, @NonNull JsonRpcObjectMessage response, @NonNull Throwable error) {
				// The error code is still reported, but the app is entered anyway.
				if(mLoadingProgressBar != null) {
					int code = response.getErrorCode();
					ErrorList.getErrorList(code, getApplicationContext());
					enterToApp();
				}
			}
		});
	}


}
