/*
 * Runs the launch sequence: it resets shared trip state, clears notifications, shows the app
 * version, then posts a version check. Every server reply comes back through getHttpResponse under
 * a tag, and each tag starts the next step. A "checkUpdate" reply waits for Play services and an
 * FCM token, then continueCheckUpdate either goes on or shows an update prompt. Going on logs in
 * with saved credentials and fetches the recent trip, and MapActivity opens either directly or
 * after driver info is fetched. Failures show the retry button, which restarts from the version
 * check.
 */
package com.obnolix.passenger;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.custom.CustomAskDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, CustomAskDialog.DialogInterface {
	/**
	 * Request code passed to the Play services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private boolean isReceiverRegistered;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Extra token fetches allowed in registerFcm. With 3, there are at most four fetches (the
	 * first, then at counts 2, 1 and 0) before the token is stored as "null".
	 */
	int retryCount = 3;
	TextView versionTxt;
	Button retryBtn;
	/**
	 * Passing this as the response callback routes every request's reply to getHttpResponse, or to
	 * getNullHttpResponse when there is none, keyed by the tag string given to sendRequest.
	 */
	HttpHandler httpHandler = new HttpHandler(this, this);
	CustomAskDialog customAskDialog;

	Dialog tokenDialog;
	Handler gcmHandler;
	void clearAllNotifications() {
		// cancelAll removes every notification this app has posted, so none from an earlier
		// session remain.
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Sets the process-wide default handler, so it applies to every thread without its own
		// handler from here on.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(SplashActivity.this));

		// Clears trip and driver info held in static state; only the "lastTransit" and
		// "getdriverinfo" replies fill it again.
		Passenger.TTransitInfo.resetTTransitInfo();
		clearAllNotifications();

		retryBtn = findViewById(R.id.retrybtn);
		versionTxt = findViewById(R.id.versionTxt);

		((ObnolixApplication)getApplication()).changeLanguage(this);

		// The constant is a fallback; the package's versionName overwrites it below when the
		// lookup succeeds.
		versionTxt.setText(getString(R.string.version) + " " + ConstantsURL.version);

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionTxt.setText(getString(R.string.version) + " " + packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		retryBtn.setText(getString(R.string.try_again_str));
		checkUpdate();
	}

	void checkUpdate() {
		// Posts the app version, platform, app name and download source as a multipart form. The
		// reply arrives with the tag "checkUpdate".
		RequestBody requestBody = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("version", ConstantsURL.version)
				.addFormDataPart("platform", "android")
				.addFormDataPart("app_name", "obnolix.passenger")
				.addFormDataPart("dl_from", ConstantsURL.dlFrom)
				.build();
		httpHandler.sendRequest("checkUpdate", ConstantsURL.CheckVersion, requestBody);
	}

	void checkPassangerSavedInfo() {
		// Both the saved phone and the password must be present. If either is missing, the user
		// goes to the Login screen instead of attempting a login.
		String phone = SharedPreferencesManager.read("USERNAME", null);
		String pass = SharedPreferencesManager.read("PASSWORDUSER", null);
		if (phone != null && pass != null) {
			httpHandler.tryToLoginPassenger(phone, pass);
		} else {
			loadSplashUrl();
			startActivity(new Intent(this, Login.class));
			finish();
		}
	}

	/**
	 * Loads the search_url stored in the "userPref" preferences into a new JavaScript-enabled
	 * WebView, using an empty string when none is saved.
	 */
	void loadSplashUrl() {
		WebView webview = new WebView(this);

		((ObnolixApplication)getApplication()).changeLanguage(this);

		retryBtn.setText(getString(R.string.try_again_str));

		webview.getSettings().setJavaScriptEnabled(true);

		SharedPreferences settings = getSharedPreferences("userPref", 0);
		String savedSearchUrl = settings.getString("search_url", "");
		webview.loadUrl(savedSearchUrl);

	}

	void getLastTransit() {
		final String userName = SharedPreferencesManager.readTel();
		final String password = SharedPreferencesManager.readPass();

		// Sends the stored credentials with the action retrieveRecentTrip; the reply is handled
		// under the "lastTransit" tag.
		RequestBody requestBody = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("tel", userName)
				.addFormDataPart("password", password)
				.addFormDataPart("action", "retrieveRecentTrip")
				.build();
		httpHandler.sendRequest("lastTransit", ConstantsURL.getLastTrip, requestBody);
	}

	@Override
	public void getHttpResponse(String tag, String serverReturnedString) {
		try {
			// The version reply is not parsed here. It is carried as a raw string through
			// registerFcm and parsed only once a token is settled. When Play services are missing,
			// the flow stops here.
			if (tag.equals("checkUpdate")) {
				if (checkPlayServices()) {
					registerFcm(serverReturnedString);
				}
			} else if (tag.equals("login")) {
				JSONObject jsonObject = new JSONObject(serverReturnedString);
				// Any status other than "ok" returns to Login. A missing "status" key throws and
				// lands in the retry handler below.
				if (jsonObject.getString("status").equals("ok")) {
					getLastTransit();
				} else {
					startActivity(new Intent(this, Login.class));
					finish();
				}
			} else if (tag.equals("lastTransit")) {
				// nextValue reports the reply's shape. An object is stored as the current trip and
				// followed by a driver-info request, and an array opens the map directly. Any
				// other value leaves the splash screen as it is, with no retry button.
				Object json = new JSONTokener(serverReturnedString).nextValue();
				if (json instanceof JSONObject) {
					Passenger.TTransitInfo.setTransitInfo(serverReturnedString);
					httpHandler.getdriverinfo("getdriverinfo");
				} else if (json instanceof JSONArray) {
					Intent intent = new Intent(SplashActivity.this, MapActivity.class);
					Intent launchIntent = getIntent();
					String intentAction = launchIntent.getAction();

					// For a view intent, "src" and "dst" query values of the form "lat,lng" become
					// map extras. If src is empty, only the destination is passed. Values that
					// fail validation are dropped, but the map still opens.
					if (Intent.ACTION_VIEW.equals(intentAction)) {
						Uri data = launchIntent.getData();
						String src = data.getQueryParameter("src");
						String dst = data.getQueryParameter("dst");

						if (src != null && dst != null && src.contains(",") && dst.contains(",")) {
							if (checkLatLngValidation(src) && checkLatLngValidation(dst)) {
								intent.putExtra("startPosStr", removeSpacesFromString(src.trim()));
								intent.putExtra("endPosStr", removeSpacesFromString(dst.trim()));
							}
						} else if (src != null && dst != null && src.equals("") && dst.contains(",")) {
							if (checkLatLngValidation(dst)) {
								intent.putExtra("endPosStr", removeSpacesFromString(dst.trim()));
							}
						}
					}
					startActivity(intent);
					finish();
				}
			} else if (tag.equals("getdriverinfo")) {
				Intent intent = new Intent(SplashActivity.this, MapActivity.class);
				// Driver info is stored only after the trip info from "lastTransit", so
				// MapActivity finds both.
				Passenger.TTransitInfo.setDriverInfo(serverReturnedString);
				startActivity(intent);
				finish();
			}
		} catch (JSONException e) {
			// Unparseable JSON in any reply shows the retry button; pressing it restarts at
			// checkUpdate.
			retryBtn.setVisibility(View.VISIBLE);
			Toast.makeText(SplashActivity.this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Removes only space characters, not tabs or other whitespace. For example, "35.7, 51.4"
	 * becomes "35.7,51.4".
	 */
	public String removeSpacesFromString(String input) {
		String result="";
		for(int i = 0; i <= input.length()-1; i++){
			if (input.charAt(i) != ' '){
				result += input.charAt(i);
			}
		}
		return result;
	}

	/**
	 * Valid when the first two comma-separated parts parse as doubles; ranges are not checked and
	 * extra parts are ignored. "1,2,3" passes. "abc,2" fails on parsing, and "1," fails because
	 * split drops the trailing empty part, so index 1 is out of bounds.
	 */
	boolean checkLatLngValidation(String latLng){
		try {
			double lat = Double.parseDouble(latLng.split(",")[0]);
			double lng = Double.parseDouble(latLng.split(",")[1]);
			return true;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe){
			return false;
		}
	}

	@Override
	public void getNullHttpResponse(String tag) {
		// Reached for any tag when no reply arrived, so the user can retry from the version check.
		retryBtn.setVisibility(View.VISIBLE);
		Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
	}

	@Override
	public void yesClicked(String url) {
		customAskDialog.dismiss();
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		finish();
	}

	@Override
	public void noClicked() {
		// A cancelable dialog (updatemode 1) continues to the saved-login check; a non-cancelable
		// one (updatemode 2) exits the app's launch flow.
		if (customAskDialog.getIsCancelable()) {
			customAskDialog.dismiss();
			checkPassangerSavedInfo();
		} else {
			customAskDialog.dismiss();
			finish();
		}
	}

	/**
	 * Takes a View so it can serve as a click handler. It hides the button and restarts the whole
	 * chain.
	 */
	public void retry(View v) {
		retryBtn.setVisibility(View.INVISIBLE);
		checkUpdate();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private void registerFcm(final String checkUpdateJson) {
		// The token is written and then read back from the "TOKEN" preference. Only a non-null
		// read continues and subscribes to the "ap" topic; otherwise a retry is queued.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						SharedPreferencesManager.writeToken(instanceIdResult.getToken());
						if (SharedPreferencesManager.read("TOKEN", null) != null) {
							continueCheckUpdate(checkUpdateJson);
							FirebaseMessaging.getInstance().subscribeToTopic("ap")
									.addOnSuccessListener(new OnSuccessListener<Void>() {
										@Override
										public void onSuccess(Void aVoid) {
										}
									});
						} else {
							// Sending the message queues the next attempt instead of calling
							// registerFcm from inside this listener. Once retryCount reaches 0,
							// the flow continues with a "null" token.
							gcmHandler = new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									if (msg.what == 0) {
										if (retryCount == 0)
											showNullTokenDialog(checkUpdateJson);
										else {
											retryCount--;
											registerFcm(checkUpdateJson);
										}
									}
									return true;
								}
							});
							if (gcmHandler != null) {
								gcmHandler.sendEmptyMessage(0);
							}
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						Log.e("FCM", e.toString());
						retryBtn.setVisibility(View.VISIBLE);
						Toast.makeText(SplashActivity.this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
					}
				});
	}

	void showNullTokenDialog(String checkUpdateJson) {
		// Stores the literal string "null" as the token so the flow can continue.
		// StartServiceReceiver treats that value as having no push token.
		gcmHandler = null;
		SharedPreferencesManager.writeToken("null");
		continueCheckUpdate(checkUpdateJson);
	}

	void continueCheckUpdate(String checkUpdateJson) {
		try {
			// "splash_url" and "search_url" are required, and a missing one throws into the catch
			// below. "bazaar_market" is optional, and when it is absent or null the earlier flag
			// is kept. An updatemode of 0 continues, 1 offers an optional update and 2 forces it.
			// Any other value does nothing.
			JSONObject json = new JSONObject(checkUpdateJson);
			SharedPreferencesManager.write("splash_url", json.getString("splash_url"));
			SharedPreferencesManager.write("search_url", json.getString("search_url"));

			if (!json.isNull("bazaar_market")) {
				if (json.getString("bazaar_market").equals("1")) {
					SharedPreferencesManager.write("show_bazar_market", true);
				} else {
					SharedPreferencesManager.write("show_bazar_market", false);
				}
			}

			switch (json.getInt("updatemode")) {
				case 0:
					checkPassangerSavedInfo();
					break;
				case 1:
					customAskDialog = new CustomAskDialog(this, this, json.getString("description"), json.getString("market"), true, getString(R.string.yes_str), getString(R.string.no_str));
					customAskDialog.show();
					break;
				case 2:
					customAskDialog = new CustomAskDialog(this, this, json.getString("description"), json.getString("market"), false, getString(R.string.yes_str), getString(R.string.no_str));
					customAskDialog.show();
					break;
			}
		} catch (JSONException e) {
			retryBtn.setVisibility(View.VISIBLE);
			Toast.makeText(SplashActivity.this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	private void registerReceiver() {
		// The flag keeps the receiver from being registered twice; onPause resets it.
		if (!isReceiverRegistered) {
			LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
					new IntentFilter("registrationComplete"));
			isReceiverRegistered = true;
		}
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);

		// A resolvable error shows the Play services dialog and a device that cannot be supported
		// closes the screen. Both return false, which stops the launch flow.
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this,
						result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("GCM tag", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters in step with the flag, so registerReceiver can register again later.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		isReceiverRegistered = false;
	}
}
