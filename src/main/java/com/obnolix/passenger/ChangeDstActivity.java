/*
 * Lets the passenger pick a new or extra destination by panning a map under a fixed center pin,
 * looking up the address of the center, and confirming it in a popup. onCreate picks Google Maps
 * or the mapir map from the stored map index, starts a one-shot location fix and shows an intro
 * dialog chosen by the dst_type extra. Each camera move stores the center as a "lat,lng" string in
 * mapCenter. When the camera settles and shouldGetAddress is set, getAddress posts that string and
 * getHttpResponse fills the address text and hasValidAddress. addMarker then drops a marker there,
 * stops address lookups and camera-follow, and opens VerifyEditDstPopup; back or cancelling the
 * popup undoes this, and a broadcast can close the screen.
 */
package com.obnolix.passenger;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.passenger.custom.CustomInformationDialog;
import com.obnolix.passenger.custom.VerifyEditDstPopup;
import com.obnolix.passenger.custom.YesNoDialog;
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
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import ir.map.sdk_map.annotations.IconFactory;
import ir.map.sdk_map.location.LocationComponent;
import ir.map.sdk_map.maps.MapirMap;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the ready, camera-change and camera-idle callbacks of both map SDKs, so one set of
 * handlers serves whichever map is shown. HttpHandler results come back through getHttpResponse
 * and getNullHttpResponse, and VerifyEditDstPopup reports a cancel through canceledDialog.
 */
public class ChangeDstActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface , OnMapReadyCallback
        , GoogleMap.OnCameraIdleListener , GoogleMap.OnCameraChangeListener , VerifyEditDstPopup.EditInterface , MapirMap.OnCameraChangeListener, MapirMap.OnCameraIdleListener {
    /**
     * Latest camera target as "lat,lng", written on every camera change and read when fetching the
     * address, placing the marker and starting a search. It starts empty, which getMarkerOption
     * treats as no position.
     */
    private String mapCenter;
    TextView addressTxt;
    ImageView centerImg;
    /**
     * The placed destination marker on the Google map. Null means nothing is placed, and back uses
     * this to choose between undoing the marker and leaving the screen.
     */
    Marker srcMarker;
    String srcCoord, srcTitle;
    ir.map.sdk_map.annotations.Marker srcMarkerIr;
    /**
     * True only after the last address reply had an index other than -1. getAddress clears it at
     * the start of each lookup, so a marker cannot be placed while a request is pending.
     */
    Boolean hasValidAddress;
    String currentAddress;
    HttpHandler httpHandler;
    VerifyEditDstPopup verifyEditDstPopup;
    /**
     * Destination kind from the intent. "1" picks the dst_marker icons and the edit text; "2,1"
     * and "2,0" use the dst2 icons with add or edit text.
     */
    String dstType;
    /**
     * Tracks whether the receiver is registered, so onDestroy unregisters only when finishActivity
     * has not already done so.
     */
    boolean isRegistered = false;
    /**
     * Cleared while a marker is placed so that camera idles stop fetching addresses; set again
     * when back removes the marker.
     */
    Boolean shouldGetAddress = true;
    /**
     * Stored map choice. 1 is mapir; 0 and any other value use the Google map, and 2 also adds a
     * URL tile overlay in onMapReady.
     */
    int activeMapIndex;
    EditTransitBroadcastReceiver editTransitBroadcastReceiver;
    IntentFilter intentFilter;
    LinearLayout parentContent;
    private GoogleMap googleMap;
    private MapirMap mapirMap;
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private Location mCurrentLocation;
    /**
     * Updates are requested every 10 s and accepted as often as every 5 s, though updateLocationUI
     * stops them after the first fix it applies.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Request code for the location-settings resolution dialog; onActivityResult restarts updates
     * when it returns RESULT_OK. The address search uses request code 1000.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Whether the next location fix may move the camera. It is set at start and by showMyLocation,
     * and cleared when a marker is placed.
     */
    Boolean changeCameraPosition;
    IconFactory iconFactory;
    Boolean isNight;
    Boolean isTrafficEnabled;
    SupportMapFragment mapFragment;
    ir.map.sdk_map.maps.SupportMapFragment mapFragmentIr;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.edit_dst);

        activeMapIndex = SharedPreferencesManager.readActiveMapIndex();
        // The dst_type extra is read without a default; it selects the pin icon and the intro
        // dialog below.
        dstType = getIntent().getExtras().getString("dst_type");
        changeCameraPosition = true;
        hasValidAddress = false;
        // mapCenter starts empty, so no marker can be built before the first camera change fills
        // it.
        mapCenter = "";
        httpHandler = new HttpHandler(this, this);
        addressTxt = findViewById(R.id.addressTxt);
        centerImg = findViewById(R.id.centerImg);
        parentContent = findViewById(R.id.parentContent);
        // The callback, request and settings request are built before startLocationUpdates, which
        // uses all three.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
        // With the fine location permission granted, updates start now. Otherwise the permission
        // is requested, and onRequestPermissionsResult starts updates on grant.
        if (checkPermissions()) {
            startLocationUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }
        // Night style preference read once here. changeMapStyle(View) flips it only in memory, as
        // nothing in this screen writes it back.
        isNight= SharedPreferencesManager.read("isNight",false);
        isTrafficEnabled = false;
        intentFilter = new IntentFilter();
        editTransitBroadcastReceiver = new EditTransitBroadcastReceiver();
        // The receiver is registered before the map loads, so a close broadcast can finish the
        // screen at any time.
        register();
        iconFactory = IconFactory.getInstance(this);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragmentIr = (ir.map.sdk_map.maps.SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapir);

        // Only the chosen map fragment is shown and loaded; the other is hidden with GONE. The
        // mapir callback is routed to the overload onMapReady(MapirMap).
        switch (activeMapIndex) {
            case 0: // google map
                mapFragment.getView().setVisibility(View.VISIBLE);
                mapFragmentIr.getView().setVisibility(View.GONE);
                mapFragment.getMapAsync(this);
                break;
            case 1: // mapir
                mapFragmentIr.getView().setVisibility(View.VISIBLE);
                mapFragment.getView().setVisibility(View.GONE);
                mapFragmentIr.getMapAsync(mapir -> {
                    onMapReady(mapir);
                });
                break;
            default:
                mapFragment.getView().setVisibility(View.VISIBLE);
                mapFragmentIr.getView().setVisibility(View.GONE);
                mapFragment.getMapAsync(this);
                break;
        }

        // dstType "1" uses the dst_marker pin, and every other value uses the dst2_marker pin.
        if (dstType.equals("1")) {
            setCenterImageByLang("dst_marker");
        } else {
            setCenterImageByLang("dst2_marker");
        }

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        try {
            obnolixApplication.changeView(this,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The intro text depends on dstType: edit text for "1", add text for "2,1", and edit text
        // for "2,0".
        CustomInformationDialog informationDialog = null;
        if (dstType.equals("1")) {
            informationDialog = new CustomInformationDialog(this, getString(R.string.edit_dst_Title_str) + "\n\n" + getString(R.string.edit_dst_str));
        } else if (dstType.equals("2,1")) {
            informationDialog = new CustomInformationDialog(this, getString(R.string.add_dst2_Title_str) + "\n\n" + getString(R.string.add_dst2_str));
        } else if (dstType.equals("2,0")) {
            informationDialog = new CustomInformationDialog(this, getString(R.string.edit_dst2_Title_str) + "\n\n" + getString(R.string.edit_dst2_str));
        }
        informationDialog.show();
    }


    /**
     * Asks for confirmation before opening the dialer with the support number. Only the OK button
     * acts, and it dismisses the dialog after starting the dialer.
     */
    public void callToSupport(View view) {
        YesNoDialog yesNoDialog = new YesNoDialog(this,getString(R.string.ask_call_poshtibani));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:00000000"));
                startActivity(intent);
                yesNoDialog.dismiss();
            }

            @Override
            public void cancelClicked() {

            }
        });
        yesNoDialog.show();
}

    /**
     * Resolves the drawable by name at runtime. A nonzero localetag adds the "en_" prefix, so
     * "dst_marker" becomes "en_dst_marker", while localetag 0 uses the name as given. The name is
     * stored as the view's tag and read back from it.
     */
    void setCenterImageByLang(String iconNameFa) {
        centerImg.setTag(iconNameFa);
        int localeTag = SharedPreferencesManager.read("localetag",0);
        int centerImageId;
        String resultMarkerName=(String)centerImg.getTag();
        if (localeTag != 0) {
            centerImageId = this.getResources().getIdentifier("en_" + resultMarkerName, "drawable", this.getPackageName());
            centerImg.setImageDrawable(this.getResources().getDrawable(centerImageId));
        } else {
            centerImageId = this.getResources().getIdentifier(resultMarkerName, "drawable", this.getPackageName());
            centerImg.setImageDrawable(this.getResources().getDrawable(centerImageId));
        }
    }

    /**
     * Registers the receiver for the "Map_broadcast_receiver" action and sets isRegistered, which
     * onDestroy checks.
     */
    void register() {
        isRegistered = true;
        intentFilter.addAction("Map_broadcast_receiver");
        registerReceiver(editTransitBroadcastReceiver, intentFilter);
    }

    /**
     * Button handler that places the destination marker on whichever map is active, using the same
     * index mapping as onCreate.
     */
    public void addMarker(View view) {
        switch (activeMapIndex) {
            case 0: //google map
                addMarkerOnGoogleMap();
                break;
            case 1: //mapir
                addMarkerOnMapIr();
                break;
            default: //google map
                addMarkerOnGoogleMap();
                break;
        }
    }

    /**
     * Places a marker at mapCenter only when the last lookup gave a valid address and no marker is
     * placed yet, so repeated taps do nothing. The coordinate and address are copied into srcCoord
     * and srcTitle for the popup, and the center pin is hidden while the marker stands in for it.
     */
    void addMarkerOnGoogleMap(){
        if (hasValidAddress) {
            MarkerOptions markerOptions = getMarkerOption(mapCenter);
            // The marker icon is 96 dp square, converted to pixels for the bitmap.
            int height = convertDpToPixel(96);
            if (markerOptions != null && srcMarker == null) {
                srcCoord = mapCenter;
                srcTitle = currentAddress;

                // dstType "1" uses dst_marker and any other value uses dst2_marker, matching the
                // center pin set in onCreate.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(dstType.equals("1") ? "dst_marker" : "dst2_marker", height, height)));
                srcMarker = googleMap.addMarker(markerOptions);
                // From here, location fixes no longer move the camera and camera idles no longer
                // look up addresses, so the marker and popup stay tied to the chosen point.
                changeCameraPosition = false;
                shouldGetAddress = false;
                centerImg.setVisibility(View.INVISIBLE);
                verifyEditDstPopup = new VerifyEditDstPopup(this, this, srcTitle, srcCoord, dstType);
                verifyEditDstPopup.show();
            }
        }
    }

    /**
     * Same steps as addMarkerOnGoogleMap but on the mapir map. It uses the IconFactory made in
     * onCreate for the icon, and srcMarkerIr as the one-marker guard.
     */
    void addMarkerOnMapIr(){
        if (hasValidAddress) {
            ir.map.sdk_map.annotations.MarkerOptions markerOptions = getMarkerOptionIr(mapCenter);
            int height = convertDpToPixel(96);
            if (markerOptions != null && srcMarkerIr == null) {
                srcCoord = mapCenter;
                srcTitle = currentAddress;

                markerOptions.setIcon(iconFactory.fromBitmap(resizeMapIcons(dstType.equals("1") ? "dst_marker" : "dst2_marker", height, height)));
                srcMarkerIr = mapirMap.addMarker(markerOptions);
                changeCameraPosition = false;
                shouldGetAddress = false;
                centerImg.setVisibility(View.INVISIBLE);
                verifyEditDstPopup = new VerifyEditDstPopup(this, this, srcTitle, srcCoord, dstType);
                verifyEditDstPopup.show();
            }
        }
    }

    /**
     * Scales by the system screen density against the 160 dpi baseline and rounds. For example, 96
     * dp at 480 dpi gives 96 * 3 = 288 px.
     */
    public int convertDpToPixel(float dp) {
        float px = dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Parses a "lat,lng" string into marker options. For "35.7,51.4" the first part becomes the
     * latitude and the second the longitude. A string without a comma, such as the initial empty
     * mapCenter, gives null and no marker.
     */
    private MarkerOptions getMarkerOption(String coord) {
        MarkerOptions markerOptions = null;
        if (coord.contains(",")) {
            String[] parts = coord.split(",");
            LatLng point = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            markerOptions = new MarkerOptions().position(point);
        }
        return markerOptions;
    }

    /**
     * mapir version of getMarkerOption, with the same parsing and the same null result for a
     * string without a comma.
     */
    private ir.map.sdk_map.annotations.MarkerOptions getMarkerOptionIr(String coord) {
        ir.map.sdk_map.annotations.MarkerOptions markerOptions = null;
        if (coord.contains(",")) {
            String[] parts = coord.split(",");
            ir.map.sdk_map.geometry.LatLng point = new ir.map.sdk_map.geometry.LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            markerOptions = new ir.map.sdk_map.annotations.MarkerOptions().position(point);
        }
        return markerOptions;
    }

    /**
     * Starts an address lookup for mapCenter. The flag is cleared and a wait text is shown first,
     * so addMarker is blocked until getHttpResponse reports a valid index. The request is tagged
     * "getAddress", which is how both response handlers recognise it.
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
     * Loads the drawable named iconName, adding the "en_" prefix when localetag is nonzero as in
     * setCenterImageByLang, and scales it to width by height without filtering.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap;
        String newImageName;
        int resId;
        if (SharedPreferencesManager.read("localetag",0) != 0) {
            newImageName = "en_" + iconName;
        } else {
            newImageName = iconName;
        }
        resId = getResources().getIdentifier(newImageName, "drawable", getPackageName());
        imageBitmap = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    /**
     * Handles the "getAddress" reply. An index of -1 marks the address invalid and any other index
     * marks it valid, whatever the status. The title is shown only when status is "ok"; otherwise
     * the wait text stays. A reply that cannot be read as the expected JSON shows a server error
     * text instead.
     */
    @Override
    public void getHttpResponse(String type, String msg) {
        try {
            if (type.equals("getAddress")) {
                JSONObject jsonObject = new JSONObject(msg);
                if (jsonObject.getInt("index") == -1) {
                    hasValidAddress = false;
                } else {
                    hasValidAddress = true;
                }
                if (jsonObject.getString("status").equals("ok")) {
                    currentAddress = jsonObject.getString("title");
                    addressTxt.setText(currentAddress);
                }
            }
        } catch (JSONException e) {
            if (type.equals("getAddress")) {
                addressTxt.setText(getString(R.string.server_error_responding));
            }
            e.printStackTrace();
        }
    }

    /**
     * Called when a request returns no body. For the address lookup it shows a check-internet
     * text, and hasValidAddress keeps the false value getAddress gave it.
     */
    @Override
    public void getNullHttpResponse(String type) {
        if (type.equals("getAddress")) {
            addressTxt.setText(getString(R.string.check_internet_access));
        }
    }

    /**
     * Moves the camera to a "lat,lng" string; null or a string without a comma is ignored. The
     * Google map uses the given zoom, while the mapir map goes to zoom 13.0 and does not use the
     * zoom argument.
     */
    void changeMapCameraPosition(String loc, int zoom) {
        if (loc != null && loc.contains(",")) {
            String parts[] = loc.split(",");
            Double centerLat = Double.parseDouble(parts[0]);
            Double centerLon = Double.parseDouble(parts[1]);


            switch (activeMapIndex) {
                case 0: // google map
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(centerLat, centerLon))
                            .zoom(zoom)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    break;
                case 1: // mapir
                    mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(
                            new ir.map.sdk_map.geometry.LatLng(centerLat, centerLon), 13.0));
                    break;
                default:
                    CameraPosition defaultCameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(centerLat, centerLon))
                            .zoom(zoom)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
                    break;
            }
        }
    }

    /**
     * Back first undoes a placed marker and leaves the screen only when no marker is placed.
     */
    @Override
    public void onBackPressed() {

        switch (activeMapIndex) {
            case 0: // google map
                onBackPressedOnGoogleMap();
                break;
            case 1: // mapir
                onBackPressedOnMapIr();
                break;
            default:
                onBackPressedOnGoogleMap();
                break;
        }
    }

    /**
     * Removes the marker and animates back to its coordinate at zoom 15 before srcCoord is
     * cleared, since the move reads it. It then shows the center pin again and re-enables address
     * lookups. changeCameraPosition stays false, so location fixes still do not move the camera.
     */
    void onBackPressedOnGoogleMap(){
        if (srcMarker != null) {
            srcMarker.remove();
            srcMarker = null;
            changeMapCameraPosition(srcCoord, 15);
            centerImg.setVisibility(View.VISIBLE);
            srcTitle = null;
            srcCoord = null;
            shouldGetAddress = true;
        } else {
            finishActivity();
        }
    }

    void onBackPressedOnMapIr(){
        if (srcMarkerIr != null) {
            srcMarkerIr.remove();
            srcMarkerIr = null;
            changeMapCameraPosition(srcCoord, 15);
            centerImg.setVisibility(View.VISIBLE);
            srcTitle = null;
            srcCoord = null;
            shouldGetAddress = true;
        } else {
            finishActivity();
        }
    }

    /**
     * Closes the screen when a broadcast on the registered action carries actionEdit equal to
     * "closeEditTransitActivity"; other values are ignored.
     */
    public class EditTransitBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getString("actionEdit") != null && intent.getExtras().getString("actionEdit").equals("closeEditTransitActivity")) {
                finishActivity();
            }
        }
    }

    /**
     * Unregisters before finishing, so onDestroy sees isRegistered false and does not unregister a
     * second time.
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
     * Index 2 reaches the Google map through the default case in onCreate. Here the built-in tiles
     * are turned off and tiles load from the URL template instead, with %x%, %y% and %z% replaced
     * by the tile numbers, so x=3, y=5, z=4 fill those three slots.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        if(SharedPreferencesManager.readActiveMapIndex() == 2){
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
                @Override
                public synchronized URL getTileUrl(int x, int y, int z) {
                    String tileUrl = ConstantsURL.TILE_MAP_URL_FORMAT.replaceAll("%x%", "" + x).replaceAll("%y%", "" + y)
                            .replaceAll("%z%", "" + z);
                    try {
                        return new URL(tileUrl);
                    } catch (MalformedURLException e) {
                        throw new AssertionError(e);
                    }
                }
            };
            googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        }
        // Camera change keeps mapCenter current, and camera idle triggers the address lookup.
        this.googleMap = googleMap;
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnCameraChangeListener(this);
        // With no fix yet, the camera starts at fixed fallback coordinates at zoom 15.
        if (mCurrentLocation == null) {
            LatLng latLng = new LatLng(35.685657, 51.421047);
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            this.googleMap.animateCamera( CameraUpdateFactory.zoomTo(15.0f));
        }
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        // Applies the day or night style read in onCreate.
        changeMapStyle();
        if (checkPermissions()) {
            this.googleMap.setMyLocationEnabled(true);
        }
        // Checks again after 2 s. If no fix has arrived, the camera returns to the fallback point;
        // a fix that arrived earlier keeps its position.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurrentLocation == null) {
                    LatLng latLng = new LatLng(35.685657, 51.421047);
                    ChangeDstActivity.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    ChangeDstActivity.this.googleMap.animateCamera( CameraUpdateFactory.zoomTo(15.0f));
                }
            }
        }, 2000);
    }

    /**
     * mapir counterpart of onMapReady. It registers the receiver, wires the same camera listeners
     * and fallback moves, and turns on the location component only if permission is already
     * granted. No style or tile overlay is applied.
     */
    public void onMapReady(final MapirMap mapirMap) {
        register();
        this.mapirMap = mapirMap;
        this.mapirMap.setOnCameraIdleListener(this);
        this.mapirMap.setOnCameraChangeListener(this);
        if (mCurrentLocation == null) {
            this.mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(
                    new ir.map.sdk_map.geometry.LatLng(35.685657,51.421047), 15.0));

        }
        this.mapirMap.getUiSettings().setRotateGesturesEnabled(false);
        this.mapirMap.getUiSettings().setTiltGesturesEnabled(false);
        if (checkPermissions()) {
            LocationComponent locationComponent = this.mapirMap.getLocationComponent();
            locationComponent.activateLocationComponent(this);
            locationComponent.setLocationComponentEnabled(true);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurrentLocation == null) {
                    mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(
                            new ir.map.sdk_map.geometry.LatLng(35.685657,51.421047), 15.0));
                }
            }
        }, 2000);
    }

    /**
     * Fires when the camera settles, so one lookup is made per pan rather than one per frame. It
     * is skipped while a marker is placed.
     */
    @Override
    public void onCameraIdle() {
        if (shouldGetAddress) {
            getAddress();
        }
    }

    /**
     * Stores the target as "lat,lng" using the string form of double, for example
     * "35.685657,51.421047".
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        mapCenter = String.valueOf(position.target.latitude)+ "," + String.valueOf(position.target.longitude);
    }

    @Override
    public void onCameraChange(ir.map.sdk_map.camera.CameraPosition cameraPosition) {
        mapCenter = String.valueOf(cameraPosition.target.getLatitude()) + ","
                + String.valueOf(cameraPosition.target.getLongitude());
    }

    /**
     * Wraps the context with Calligraphy so its font handling applies to the views of this screen.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Opens the search screen with the current center; the chosen point returns in
     * onActivityResult under request code 1000.
     */
    public void searchAddress(View view) {
        Intent intent = new Intent(this, SearchAddressActivity.class);
        intent.putExtra("mapCenter", mapCenter);
        startActivityForResult(intent,1000);
    }

    /**
     * After the settings dialog, OK restarts location updates and cancel only logs. After a search
     * that returns RESULT_OK, the returned "latLng" moves the camera at zoom 15; on mapir the move
     * is delayed 1.5 s through changeCameraPositionAfterDelay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String latLng = "";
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
            case 1000:
                if (resultCode == RESULT_OK){
                    latLng = intent.getStringExtra("latLng");
                    if(activeMapIndex== 1){
                        changeCameraPositionAfterDelay(latLng,15);
                    }else{
                        changeMapCameraPosition(intent.getExtras().getString("latLng"), 15);
                    }
                }
                break;
        }
    }

    /**
     * Posts the camera move to the current thread's looper to run after 1500 ms; the final
     * parameters hold the values passed at call time.
     */
    void changeCameraPositionAfterDelay(final String latLng,final int zoom) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeMapCameraPosition(latLng, zoom);
            }
        }, 1500);
    }

    /**
     * Each batch keeps its last location and tries to move the camera. updateLocationUI stops
     * updates once it has applied a fix.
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
     * High-accuracy request at the intervals defined above.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Settings request built from the same location request, and checked before updates start.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Checks the device location settings first; on success, updates start on this thread's
     * looper. On failure, a resolvable case shows the system dialog, whose result returns with
     * REQUEST_CHECK_SETTINGS, and an unfixable case shows a toast. Either way updateLocationUI
     * then runs with whatever location is held.
     */
    private void startLocationUpdates() {
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i("tag", "All location settings are satisfied.");
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                        updateLocationUI();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i("tag", "Location settings are not satisfied. Attempting to upgrade " + "location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the
                                    // result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(ChangeDstActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("tag", "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.";
                                Toast.makeText(ChangeDstActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        updateLocationUI();
                    }
                });
    }

    /**
     * Acts only when a location is held and camera-follow is on. The camera animates to the fix at
     * zoom 15 and updates are then removed, so only one fix is applied; showMyLocation resets both
     * conditions to ask for another.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null && changeCameraPosition) {
            switch (activeMapIndex) {
                case 0: // google map
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                            .zoom(15.0f)
                            .build();
                    if (googleMap != null)
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    break;
                case 1: //mapir
                    // Fixes can arrive before either map is ready. In that case the move is
                    // skipped, but updates are still stopped below.
                    if(mapirMap!=null){
                        mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(
                                new ir.map.sdk_map.geometry.LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())
                                , 15.0));
                    }
                    break;
                default:
                    CameraPosition defaultCameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                            .zoom(15.0f)
                            .build();
                    if (googleMap != null)
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition));
                    break;
            }
            stopLocationUpdates();
        }
    }

    /**
     * Removes the callback; the completion listener does nothing.
     */
    private void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    /**
     * Only fine location is checked, so a grant of coarse location alone counts as not granted.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both branches make the same request with code 34; the rationale check only decides whether a
     * log line is written.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(ChangeDstActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            Log.i("tag", "Requesting permission");
            ActivityCompat.requestPermissions(ChangeDstActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial or an empty result does nothing further, so the camera stays where onMapReady
        // put it.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_REQUEST_CODE:
                // Location updates start, and the Google my-location layer is enabled. The mapir
                // location component is enabled only in onMapReady(MapirMap).
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                    if (googleMap != null) {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
                break;
        }
    }

    /**
     * Button handler that flips between the night and day styles.
     */
    public void changeMapStyle(View view) {
        isNight = !isNight;
        changeMapStyle();
    }

    /**
     * Styles only the Google map. On the mapir map googleMap stays null and the style is skipped.
     */
    void changeMapStyle(){
        if (isNight) {
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.night);
            if (googleMap != null) googleMap.setMapStyle(mapStyleOptions);
        } else {
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.daystyle);
            if (googleMap != null) googleMap.setMapStyle(mapStyleOptions);
        }
    }

    /**
     * Flips traffic on the Google map. On mapir nothing is drawn, but the flag still flips, so it
     * keeps counting presses either way.
     */
    public void showTraffic(View view) {
        switch (activeMapIndex) {
            case 0: // google map
                googleMap.setTrafficEnabled(!isTrafficEnabled);
                break;
            case 1: // mapir
                break;
            default:
                googleMap.setTrafficEnabled(!isTrafficEnabled);
                break;
        }
        isTrafficEnabled = !isTrafficEnabled;
    }

    /**
     * Clears the held fix and turns camera-follow back on, so the next fix moves the camera again,
     * even after a marker was placed. Without permission it requests it instead.
     */
    public void showMyLocation(View view) {
        if (checkPermissions()) {
            mCurrentLocation = null;
            changeCameraPosition = true;
            startLocationUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }
    }

    /**
     * Cancelling the popup acts like back, removing the placed marker and restoring the center
     * pin.
     */
    @Override
    public void canceledDialog() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left before the first fix, or not through finishActivity, still stops its
        // location updates and its receiver.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        if (isRegistered) unregister();
    }
}
