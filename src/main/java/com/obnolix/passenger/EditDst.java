/*
 * Lets the user pick a point on a map by panning it under a fixed center image, then confirm that
 * point through VerifyEditDstPopup. Each time the camera stops moving, the center coordinates are
 * posted to an address endpoint, and the returned title is shown. addMarker pins the current
 * center and pauses lookups and camera following; back or a cancelled popup unpins and resumes
 * them. Fused location moves the camera to the first fix only, after a settings check and a
 * permission request. A receiver registered at creation closes the screen when a matching
 * broadcast arrives.
 */
package com.obnolix.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.obnolix.passenger.custom.CustomInformationDialog;
import com.obnolix.passenger.custom.VerifyEditDstPopup;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Address lookups come back through the HttpHandler interface methods, the map and camera
 * listeners drive lookups, and the popup's EditInterface routes canceledDialog to onBackPressed.
 */
public class EditDst extends AppCompatActivity implements HttpHandler.HttpResponseInterface, OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, VerifyEditDstPopup.EditInterface {

    TextView addressTxt;
    /**
     * Last title received with status "ok"; addMarker copies it into srcTitle when pinning.
     */
    String currentAddress;
    HttpHandler httpHandler;
    LinearLayout parentContent;
    /**
     * Set false before each lookup and when the server answers with index -1; addMarker does
     * nothing while it is false.
     */
    Boolean hasValidAddress;
    SharedPreferences userPref;
    /**
     * Camera target as "lat,lng", written by onCameraChange; it stays empty until the camera first
     * moves, and getMarkerOption gives null for it then.
     */
    private String mapCenter;
    ImageView centerImg;
    SupportMapFragment mapFragment;
    /**
     * Non-null only while a point is pinned; it blocks a second marker in addMarker and makes
     * onBackPressed unpin instead of closing.
     */
    Marker srcMarker;
    private GoogleMap googleMap;
    /**
     * Cleared while pinned so camera idle events do not replace the pinned address.
     */
    Boolean shouldGetAddress = true;
    /**
     * Selects the map style; onMapReady applies the day style only while this is false.
     */
    Boolean isNight;
    Boolean isTrafficEnabled;
    /**
     * srcCoord and srcTitle hold the center and address taken at pin time, handed to the popup,
     * and are cleared on unpin.
     */
    String srcCoord;
    String srcTitle;
    VerifyEditDstPopup verifyEditDstPopup;
    EditTransitBroadcastReceiver editTransitBroadcastReceiver;
    IntentFilter intentFilter;
    /**
     * Lets onDestroy skip unregistering when finishActivity already did it, since
     * unregisterReceiver throws for a receiver that is not registered.
     */
    boolean isRegistered = false;

    /**
     * Used to check whether the user's current location settings.
     */
    private SettingsClient mSettingsClient;

    /**
     * Callback for Location events.
     */
    private LocationCallback mLocationCallback;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest mLocationRequest;

    /**
     * Provides access to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Stores the types of location services that the client requires and passes to
     * {@link SettingsClient}
     */
    private LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Represents a geographical location.
     */
    private Location mCurrentLocation;
    /**
     * Code used in requesting runtime permissions.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Constant used in the location settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * The desired interval for active location updates, in milliseconds.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000L;

    /**
     * The fastest rate in milliseconds at which location updates are handled.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000L;

    /**
     * Whether a location fix may still move the camera; cleared when pinning and set again by
     * showMyLocation.
     */
    Boolean changeCameraPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.edit_dst);
        changeCameraPosition = true;
        hasValidAddress = false;
        mapCenter = "";
        // The activity is passed twice, as context and as the receiver of HTTP results.
        httpHandler = new HttpHandler(this, this);
        addressTxt = findViewById(R.id.addressTxt);
        centerImg = findViewById(R.id.centerImg);
        parentContent = findViewById(R.id.parentContent);

        // Initialize members of the class
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        // Call methods to create the requirements to receive Location Request
        createLocationCallback();
        createLocationRequest();
        // Must follow createLocationRequest, because it reads mLocationRequest.
        buildLocationSettingsRequest();

        // Refer to the PERMISSIONS
        if(checkPermissions()) startLocationUpdates();              // Start the GPS Location Update
        else if(!checkPermissions()) requestPermissions();          // Request user-permissions

        isNight = false;
        isTrafficEnabled = false;
        // The filter and receiver must exist before register adds the action and registers them.
        intentFilter = new IntentFilter();
        editTransitBroadcastReceiver = new EditTransitBroadcastReceiver();
        // Registered here and unregistered in finishActivity, or in onDestroy when the screen goes
        // another way, so it can be closed by broadcast at any point in its life.
        register();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady fires later, so googleMap stays null until then.
        mapFragment.getMapAsync(this);
        setCenterImageByLang("dst_marker");
        showGuidePopup();
    }


    /**
     * Title and body are joined with a newline into a single message, and the dialog cannot be
     * dismissed with back.
     */
    void showGuidePopup(){
        CustomInformationDialog customInformationDialog =
                new CustomInformationDialog(this,
                        getString(R.string.edit_dst_Title_str) + "\n" + getString(R.string.edit_dst_str));
        customInformationDialog.setCancelable(false);
        customInformationDialog.show();
    }

    /**
     * Uses the locale index to choose a drawable; any non-zero "localetag" adds an "en_" prefix,
     * so "dst_marker" with index 1 loads "en_dst_marker", and index 0 loads "dst_marker". The
     * local userPref hides the field of the same name.
     */
    void setCenterImageByLang(String tag){
        centerImg.setTag(tag);
        // Get the Language preferences.
        SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        int langIndex = userPref.getInt("localetag",0);
        String centerTag = (String) centerImg.getTag();
        int resID;
        if (langIndex!=0) {
            resID = getResources().getIdentifier("en_"+centerTag, "drawable", getPackageName());
            centerImg.setImageDrawable(getResources().getDrawable(resID));
        }else {
            resID = getResources().getIdentifier(centerTag, "drawable", getPackageName());
            centerImg.setImageDrawable(getResources().getDrawable(resID));
        }
    }

    /**
     * Only senders holding the package's C2D_MESSAGE permission can reach this receiver. The
     * action is the one GcmBroadcastReceiver sends for its type 6 message.
     */
    void register() {
        isRegistered = true;
        intentFilter.addAction("Map_broadcast_receiver");
        registerReceiver(editTransitBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    /**
     * Pins the current center only when the last lookup was valid and no marker exists yet. It
     * saves coordinates and address, draws a 96 dp icon, stops camera following and lookups, hides
     * the center image so the pin shows alone, and opens the confirm popup.
     */
    public void addMarker(View view) {
        if (hasValidAddress) {

            MarkerOptions markerOptions = getMarkerOption(mapCenter);
            int px = convertDpToPixel(96);

            if (markerOptions != null && srcMarker == null) {
                srcCoord = mapCenter;
                srcTitle = currentAddress;
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dst_marker", px, px)));
                srcMarker = googleMap.addMarker(markerOptions);
                changeCameraPosition = false;
                shouldGetAddress = false;
                centerImg.setVisibility(View.INVISIBLE);
                verifyEditDstPopup = new VerifyEditDstPopup(this, this, srcTitle, srcCoord, "1");
                verifyEditDstPopup.show();
            }
        }
    }

    /**
     * Scales by densityDpi / 160 from the system metrics; 96 dp at 480 dpi gives 96 × 3 = 288 px.
     */
    public int convertDpToPixel(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * Splits "lat,lng" at the comma into a position. For example, "35.7,51.4" becomes LatLng(35.7,
     * 51.4), while a string without a comma, such as the initial empty center, returns null.
     */
    private MarkerOptions getMarkerOption(String latlng){

        MarkerOptions options = null;
        LatLng position;

        if (latlng.contains(",")) {

            String[] latlngArray = latlng.split(",");
            position = new LatLng(Double.parseDouble(latlngArray[0]) , Double.parseDouble(latlngArray[1]));
            options = new MarkerOptions().position(position);
        }

        return options;
    }

    /**
     * Marks the address invalid and shows a wait text before sending, so addMarker refuses until a
     * reply arrives. The form carries the center and a fixed action value, and the "getAddress"
     * tag lets the response handlers match the reply.
     */
    void getAddress() {

        hasValidAddress = false;
        addressTxt.setText(getString(R.string.please_wait));
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("latlng", mapCenter)
                .addFormDataPart("action", "128f0b8eec4d6b1940a5a25b777501fb")
                .build();

        httpHandler.sendRequest("getAddress", ConstantsURL.dingGetAddressURL, requestBody);
    }

    /**
     * Applies the same "en_" prefix rule as setCenterImageByLang, then scales the decoded bitmap
     * to width × height without filtering.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height){

        String imageName;
        SharedPreferences sharedPreferences = getSharedPreferences("userPref", MODE_PRIVATE);
        int langIndex = sharedPreferences.getInt("localetag", 0);

        if (langIndex != 0) imageName = "en_" + iconName;
        else imageName = iconName;

        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(imageName, "drawable", getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);

        return resizedBitmap;

    }

    /**
     * Validity comes from "index" alone, and the text changes only when "status" is "ok". A reply
     * with index 3 but another status therefore leaves the address valid with the previous
     * currentAddress. A missing key throws JSONException and shows the server error text.
     */
    @Override
    public void getHttpResponse(String requestAction, String json) {

        try {
            if (requestAction.equals("getAddress")) {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.getInt("index") == -1) hasValidAddress = false;
                else hasValidAddress = true;

                if (jsonObject.getString("status").equals("ok")) {
                    currentAddress = jsonObject.getString("title");
                    addressTxt.setText(currentAddress);
                }
            }
        } catch (JSONException e) {
            if (requestAction.equals("getAddress")) addressTxt.setText(getString(R.string.server_error_responding));
            e.printStackTrace();
        }
    }

    /**
     * With no reply, hasValidAddress stays false from getAddress, so pinning stays blocked.
     */
    @Override
    public void getNullHttpResponse(String requestAction) {
        if (requestAction.equals("getAddress"))
            addressTxt.setText(getString(R.string.check_internet_access));
    }

    /**
     * Parses a "lat,lng" string and animates to it at the given zoom.
     */
    void changeMapCameraPosition(String latLng, int zoom) {

        String[] latLngArr = latLng.split(",");

        CameraPosition cameraPosition = new CameraPosition.Builder().target(
                new LatLng(Double.parseDouble(latLngArr[0]), Double.parseDouble(latLngArr[1])))
                .zoom(zoom)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Works in two steps: with a pin, it removes it, returns to the pinned point at zoom 15, shows
     * the center image and re-enables lookups, so the next camera idle fetches the address again.
     * Without a pin it closes the screen. changeCameraPosition stays false either way.
     */
    @Override
    public void onBackPressed() {

        if (srcMarker != null) {
            srcMarker.remove();
            srcMarker = null;
            changeMapCameraPosition(srcCoord, 15);
            centerImg.setVisibility(View.VISIBLE);
            srcTitle = null;
            srcCoord = null;
            shouldGetAddress = true;
        } else finishActivity();
    }

    /**
     * Unregistering first clears isRegistered, so onDestroy does not unregister a second time.
     */
    void finishActivity() {
        unregister();
        finish();
    }

    void unregister() {
        isRegistered = false;
        unregisterReceiver(editTransitBroadcastReceiver);
    }

    /**
     * Stores the map and attaches both camera listeners, so lookups start only once the map
     * exists.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnCameraChangeListener(this);
        // If no location is known yet, center the camera on a fixed default location.
        if (mCurrentLocation==null){
            LatLng latLng = new LatLng(35.685657, 51.421047);
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        }
        // Rotation and tilt are turned off, leaving only panning and zoom.
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        // Initialize the day and night modes of the Map.
        if (!isNight) {
            MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.daystyle);
            this.googleMap.setMapStyle(styleOptions);
        }
    }

    /**
     * Runs after every camera stop while unpinned, using the mapCenter set by the last
     * onCameraChange.
     */
    @Override
    public void onCameraIdle() {
        if (shouldGetAddress) getAddress();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Built from the raw doubles, such as "35.685657,51.421047"; getMarkerOption and
        // changeMapCameraPosition split this format at the comma.
        mapCenter = String.valueOf(cameraPosition.target.latitude) + "," + String.valueOf(cameraPosition.target.longitude);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Sends the current center to the search screen; request code 1000 is matched in
     * onActivityResult.
     */
    public void searchAddress(View view){
        Intent intent = new Intent(this, SearchAddressActivity.class);
        intent.putExtra("mapCenter",mapCenter);
        startActivityForResult(intent,1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.i("tag", "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case RESULT_CANCELED:
                        Log.i("tag", "User chose not to make required location settings changes.");
                    break;
                }
                break;

            // A chosen result moves the camera, and the camera idle that follows triggers a lookup
            // when nothing is pinned.
            case 1000:
                if (resultCode == RESULT_OK){
                    changeMapCameraPosition(data.getExtras().getString("latLng"), 15);
                }
        }
    }

    /**
     * Keeps the latest fix and hands it to updateLocationUI, which may stop updates at once.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                mCurrentLocation = locationResult.getLastLocation();
                updateLocationUI();
            }
        };
    }

    /**
     * Sets up the location request.
     */
    private void createLocationRequest() {
        // Asks for high-accuracy fixes every 10 s, accepting them as often as every 5 s.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build a {@link LocationSettingsRequest} that
     * is used to check if a device has the needed location settings.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Location settings are checked before updates start. On success, updates are delivered on the
     * calling thread's looper. When the failure can be resolved, the system dialog's answer
     * returns through onActivityResult with REQUEST_CHECK_SETTINGS and restarts this method. Both
     * paths end in updateLocationUI, so a fix that is already known can still pan the camera.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i("tag", "All location settings are satisfied.");
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                                Looper.myLooper());
                        updateLocationUI();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.i("tag", "Location settings are not satisfied. Attempting to upgrade " +
                                    "location settings ");
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                ResolvableApiException rae = (ResolvableApiException) e;
                                rae.startResolutionForResult(EditDst.this, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException sie) {
                                Log.i("tag", "PendingIntent unable to execute request.");
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            String errorMessage = "Location settings are inadequate, and cannot be " +
                                    "fixed here. Fix in Settings.";
                            Toast.makeText(EditDst.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        updateLocationUI();
                    }
                });
    }

    /**
     * Moves the camera to the fix only once: after the first use, updates are stopped.
     * showMyLocation restarts them. A fix before the map is ready moves nothing.
     */
    private void updateLocationUI() {

        if (mCurrentLocation != null && changeCameraPosition) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                    .zoom(15)
                    .build();
            if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            stopLocationUpdates();
        }
    }

    /**
     * The completion listener does nothing; removal is not awaited.
     */
    private void stopLocationUpdates() {
        // Remove updates after the user's location has been found
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) { }
                });
    }

    /**
     * Only fine location is checked.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in onRequestPermissionsResult under code 34.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i("tag", "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale, android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request permission
                    ActivityCompat.requestPermissions(EditDst.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            });
        } else {
            Log.i("tag", "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(EditDst.this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Location updates start once the user grants the permission asked for above.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) startLocationUpdates();
    }

    private void showSnackbar(int mainTextStringId, int actionStringId,
                              View.OnClickListener listener) {
        // LENGTH_INDEFINITE keeps the rationale on screen until it is acted on or dismissed.
        Snackbar.make(parentContent, getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE).setAction(getString(actionStringId), listener).show();
    }

    /**
     * Toggles between the night and day styles and tints the button purple for night.
     */
    public void changeMapStyle(View view) {
        if (!isNight) {
            MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.night);
            googleMap.setMapStyle(styleOptions);
            isNight = true;
        } else {
            MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.daystyle);
            googleMap.setMapStyle(styleOptions);
            isNight = false;
        }
        ((FloatingActionButton) view).setColorNormalResId(isNight ? R.color.purple800 : R.color.blu_grey_500);
    }

    /**
     * Flips traffic on the map and the flag together; the button turns purple while traffic is
     * shown.
     */
    public void showTraffic(View view) {
        googleMap.setTrafficEnabled(!isTrafficEnabled);
        isTrafficEnabled = !isTrafficEnabled;
        ((FloatingActionButton) view).setColorNormalResId(isTrafficEnabled ? R.color.purple800 : R.color.blu_grey_500);
    }

    /**
     * With no fix yet, camera following is turned back on and updates restart, or the location
     * permission is asked for when it is missing. The first fix then pans the camera and stops
     * updates again.
     */
    public void showMyLocation(View view) {
        ((FloatingActionButton) view).setColorNormalResId(R.color.purple800);
        // With a known fix, the camera animates there without changing changeCameraPosition or
        // restarting updates.
        if (mCurrentLocation != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                    .zoom(15)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }else if (checkPermissions()) {
            changeCameraPosition = true;
            startLocationUpdates();
        } else requestPermissions();
    }

    @Override
    public void canceledDialog() {
        // A cancelled popup behaves like back, so it unpins the point.
        onBackPressed();
    }

    public class EditTransitBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The same broadcast action also carries an "action" extra for another screen; only
            // "actionEdit" is read here, and a broadcast without it is ignored.
            String action = intent.getExtras().getString("actionEdit");
            // Closing through finishActivity unregisters the receiver before finishing.
            if (action != null && action.equals("closeEditTransitActivity")) finishActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume and pause to the Adjust SDK.
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left before the first fix, or with a marker placed, still stops its location
        // updates; one not closed through finishActivity still drops its receiver.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        if (isRegistered) unregister();
    }

}
