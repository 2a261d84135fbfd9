/*
 * Runs the passenger's main map screen. It shows either a Google map or an ir.map map, picked by a
 * stored index, and walks the user through pinning a source, a destination and an optional second
 * destination at the map centre. Camera moves keep mapCenter as a "lat,lng" string; when the
 * camera stops, the centre's address and the nearby taxis are requested through HttpHandler, and
 * getHttpResponse routes each reply by the key it was sent with. Pinned points go into the shared
 * static Passenger.TTransitInfo, and three bottom-sheet fragments are swapped in and out by sheet
 * callbacks, each of which replaces the one before. Once a trip exists, a 10-second timer polls
 * taxi positions, and app broadcasts drive trip status changes, resets and language switches.
 */
package com.obnolix.passenger;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.DataUtils.PathPlaceObject;
import com.obnolix.passenger.DataUtils.TaxiObject;
import com.obnolix.passenger.adapter.MenuAdapter;
import com.obnolix.passenger.adapter.PathPlaceAdapter;
import com.obnolix.passenger.custom.CustomInformationDialog;
import com.obnolix.passenger.custom.YesNoDialog;
import com.obnolix.passenger.fragments.DriverFormFragment;
import com.obnolix.passenger.fragments.Form1Fragment;
import com.obnolix.passenger.fragments.Form2Fragment;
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
import com.mapbox.android.core.location.LocationEngineListener;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import ir.map.sdk_map.annotations.Icon;
import ir.map.sdk_map.annotations.IconFactory;
import ir.map.sdk_map.location.LocationComponent;
import ir.map.sdk_map.maps.MapirMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/**
 * The activity implements the HTTP reply interface, the ready, camera-change and idle listeners of
 * both map SDKs, and the callback interfaces of the three form fragments and the path/place
 * adapter, so every one of them calls back into this single object and shares its fields.
 */
public class MapActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, MapirMap.OnCameraChangeListener,
        MapirMap.OnCameraIdleListener, LocationEngineListener, Form1Fragment.Form1Interface, Form2Fragment.Form2Interface,
        DriverFormFragment.DriverFormInterface, PathPlaceAdapter.SelectedPathPlaceInterface {

    private GoogleMap googleMap;
    SupportMapFragment mapFragment;
    ir.map.sdk_map.maps.SupportMapFragment mapFragmentIr;
    private MapirMap mapirMap;
    /**
     * Picks the map SDK. 0 shows the Google map fragment, 1 shows the ir.map fragment, and any
     * other value falls back to the Google map; onMapReady also adds a URL tile overlay when the
     * stored index is 2. Every method that touches markers, the camera or taxi markers switches on
     * this value.
     */
    int activeMapIndex;

    /**
     * Turns the resized bitmaps into ir.map marker icons; it is used only on the ir.map path.
     */
    IconFactory iconFactory;

    CardView searchView, pathesView;
    /**
     * Google markers for the pinned source, destination and second destination. Which of the three
     * are null is the state that addMarkerOnGoogleMap and onBackPressedOnGoogleMap read to decide
     * which point the next tap or back press applies to.
     */
    Marker srcMarker, dstMarker, dst2Marker;

    /**
     * ir.map versions of the three markers above. Only the set that matches activeMapIndex is ever
     * filled.
     */
    ir.map.sdk_map.annotations.Marker srcMarkerIr, dstMarkerIr, dst2MarkerIr;

    NestedScrollView bottomSheet;

    LinearLayout top_view, floatingbuttonsLayout, containerView;
    /**
     * Controls the bottom sheet. It holds one callback at a time, and each flow below replaces
     * that callback with one for the next state it waits for, so the most recent
     * setBottomSheetCallback call decides what happens when the sheet settles.
     */
    BottomSheetBehavior sheetBehavior;

    TextView addressTxt;
    Button selectMarkerButton;
    ImageView centerImg, menuImage, searchIcon;
    LinearLayout parentContent;
    /**
     * True while the indefinite connectivity snackbar is up. showSnakeBarMessage stays silent
     * meanwhile, and back handling dismisses it before collapsing a form.
     */
    Boolean isShowingInternetSnakeBar = false;
    /**
     * Gate for back presses. Sheet callbacks set it to false as soon as the sheet slides and to
     * true only when it reaches the state being awaited, so back presses during a sheet animation
     * can only close the drawer.
     */
    Boolean shouldAllowBack = true;
    /**
     * shouldGetAddress lets onCameraIdle fetch the centre's address; it is off while a form covers
     * the map. shouldSelectDst2 is true while the user picks a second destination after
     * closeForm2.
     */
    Boolean shouldGetAddress = true, shouldSelectDst2 = false;
    Snackbar internetSnackbar;
    private FragmentManager fm;
    FragmentTransaction ft;
    /**
     * currentFragment is the form last shown. The attach methods hide it before showing the next
     * one, and the remove methods reset it to null.
     */
    private Fragment form1Fragment, driverFormFragment, form2Fragment, currentFragment;
    DrawerLayout drawer;
    ListView menuList;
    MenuAdapter menuAdapter;
    View headerView;
    /**
     * Set by register(). onDestroy unregisters the three receivers only when this is true, because
     * they are registered only once a map is ready.
     */
    boolean registered = false;
    private GCMReceiver gcmReceiver;
    private IntentFilter resetFilter;
    private IntentFilter gcmFilter;
    private ResetMapBroadcastReceiver resetMapBroadcastReceiver;

    NetworkImageView bannerImg;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;

    /**
     * Back presses counted toward the two-press exit. A CountDownTimer sets it back to 0 three
     * seconds after the first press.
     */
    int count = 0;
    HttpHandler httpHandler;
    /**
     * True when the last address reply had an index other than -1. The add-marker methods place
     * nothing while it is false.
     */
    Boolean hasValidAddress;
    String currentAddress;
    /**
     * Camera target as "lat,lng", built from the string form of each double and updated on every
     * camera change. It starts empty, and getMarkerOption returns null for that empty value
     * because it has no comma.
     */
    private String mapCenter;
    ChangeLangBroadcastReceiver changeLangBroadcastReceiver;
    private IntentFilter changeLangFilter;
    RecyclerView pathAndPlRecy;
    PathPlaceAdapter pathPlaceAdapter;

    /**
     * Taxis currently drawn on the map. Each gettaxislist reply is matched against it by get_id to
     * decide which taxis fade out, move or appear.
     */
    private List<TaxiObject> taxiList;

    /**
     * Counts poll ticks while a trip is active. At 30 it is reset and the next taxi reply may
     * centre the camera again.
     */
    int taxiTimerSecond = 0;
    TimerTask scanTask;

    Handler timeHandler = new Handler();

    Timer timer;

    /**
     * timerIsrunning mirrors whether the poll timer is scheduled. isFirstTimeToGetTaxiList lets
     * the next taxi reply move the camera to one taxi's coordinate, after which it is cleared.
     */
    Boolean timerIsrunning = false, isFirstTimeToGetTaxiList = false;

    /**
     * The intro overlay. While it is shown, addMarker, openMenu and searchAddress return at once,
     * so taps reach only the spotlight.
     */
    SpotlightView spotLight;

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Request code of the location-settings resolution dialog; onActivityResult restarts updates
     * when the result is OK.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Request code of the fine-location permission request; onRequestPermissionsResult starts
     * updates when it is granted.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private FusedLocationProviderClient mFusedLocationClient;

    private SettingsClient mSettingsClient;

    private LocationRequest mLocationRequest;

    private LocationSettingsRequest mLocationSettingsRequest;

    private LocationCallback mLocationCallback;

    /**
     * Latest fix from the fused provider. It is null until the first result, and showMyLocation
     * resets it to null so the next fix recentres the map.
     */
    private Location mCurrentLocation;

    /**
     * When true, the next location fix moves the camera and then stops updates. Placing a marker
     * sets it to false so that a late fix does not pull the map away from the pins;
     * attachDriverFormFragment and showMyLocation set it back to true.
     */
    Boolean changeCameraPosition;

    MediaPlayer mp;

    /**
     * Day or night styling for the map and the taxi icons. It is read from preferences at start
     * and flipped by the style button.
     */
    Boolean isNight;

    Boolean isTrafficEnabled;

    /**
     * Edge length of the pin markers in dp. convertDpToPixel turns it into pixels: 96 dp on a 480
     * dpi screen is 96 × 3 = 288 px.
     */
    int markersSize = 96;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.map_nav_menu);
        // Starts the push service with a start or stop action taken from preferences; see
        // startRabbitService.
        startRabbitService();

        activeMapIndex = SharedPreferencesManager.readActiveMapIndex();
        resetMapBroadcastReceiver = new ResetMapBroadcastReceiver();
        gcmReceiver = new GCMReceiver();
        changeLangBroadcastReceiver = new ChangeLangBroadcastReceiver();
        // The three filters start empty; register() adds their actions once a map is ready.
        resetFilter = new IntentFilter();
        gcmFilter = new IntentFilter();
        changeLangFilter = new IntentFilter();
        // Until the first pin is placed, a location fix may move the camera.
        changeCameraPosition = true;
        hasValidAddress = false;
        mapCenter = "";
        // The activity is both the context and the reply listener, so every reply comes back to
        // getHttpResponse or getNullHttpResponse, tagged with the key given to sendRequest.
        httpHandler = new HttpHandler(this, this);
        addressTxt = findViewById(R.id.addressTxt);

        taxiList = new ArrayList<>();
        selectMarkerButton = findViewById(R.id.selectMarkerButton);
        centerImg = findViewById(R.id.centerImg);
        menuImage = findViewById(R.id.menuImage);
        parentContent = findViewById(R.id.parentContent);
        top_view = findViewById(R.id.top_view);
        searchView = findViewById(R.id.searchView);
        pathesView = findViewById(R.id.pathesView);
        drawer = findViewById(R.id.drawer_layout);
        floatingbuttonsLayout = findViewById(R.id.floatingbuttonsLayout);
        searchIcon = findViewById(R.id.searchIcon);
        menuList = findViewById(R.id.menu_list);
        pathAndPlRecy = findViewById(R.id.pathAndPlRecy);
        containerView = findViewById(R.id.container);
        bottomSheet = findViewById(R.id.bottomSheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Only ACTION_DOWN is left to the view's normal handling. Every later event of the gesture
        // returns true here, so the sheet's own onTouchEvent never sees the moves and ups of a
        // touch that starts on it.
        bottomSheet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                    return false;
                return true;
            }
        });
        fm = getSupportFragmentManager();
        iconFactory = IconFactory.getInstance(this);

        // Both map fragments are in the layout. Only the one that matches activeMapIndex is made
        // visible and asked for its map, so only one onMapReady overload runs.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragmentIr = (ir.map.sdk_map.maps.SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapir);

        switch (activeMapIndex) {
            case 0:
                mapFragment.getView().setVisibility(View.VISIBLE);
                mapFragmentIr.getView().setVisibility(View.GONE);
                //get map activity
                mapFragment.getMapAsync(this);
                break;
            case 1:
                mapFragmentIr.getView().setVisibility(View.VISIBLE);
                mapFragment.getView().setVisibility(View.GONE);
                // The lambda routes the ir.map result to the MapirMap overload of onMapReady.
                mapFragmentIr.getMapAsync(mapboxMap -> onMapReady(mapboxMap));
                break;
            default:
                mapFragment.getView().setVisibility(View.VISIBLE);
                mapFragmentIr.getView().setVisibility(View.GONE);
                mapFragment.getMapAsync(this);
                break;
        }

        initRightNavMenu();

        // The settings client and the three objects built below must all exist before
        // startLocationUpdates uses them, which is why they are created before the permission
        // check.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mSettingsClient = LocationServices.getSettingsClient(this);

        // Kick off the process of building the LocationCallback, LocationRequest, and
        // LocationSettingsRequest objects.
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();

        // With permission, updates start at once. Otherwise the system dialog runs, and
        // onRequestPermissionsResult starts them if permission is granted.
        if (checkPermissions()) {
            startLocationUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }
        isNight = SharedPreferencesManager.read("isNight", false);
        isTrafficEnabled = false;
        // A stored last_transit other than "0" means a finished trip still waits for a rating. Its
        // id and driver details are copied into TTransitInfo, the stored values are cleared so
        // this happens only once, and RateActivity opens.
        if (!SharedPreferencesManager.read("last_transit", "0").equals("0")) {

            // Integer.parseInt throws if the stored value is not a whole number, which would stop
            // onCreate here.
            Passenger.TTransitInfo.id = Integer.parseInt(SharedPreferencesManager.read("last_transit", "0"));
            Passenger.TTransitInfo.driverAvatar = SharedPreferencesManager.read("last_driver_avatar", null);
            Passenger.TTransitInfo.driverFName = SharedPreferencesManager.read("last_driver_name", "");
            Passenger.TTransitInfo.driverLName = "";
            SharedPreferencesManager.write("last_transit", "0");
            SharedPreferencesManager.write("last_driver_name", "");
            SharedPreferencesManager.write("last_driver_avatar", "");
            Intent intent = new Intent(MapActivity.this, RateActivity.class);
            startActivity(intent);
            if (driverFormFragment != null) {
                ((DriverFormFragment) driverFormFragment).unregisterNewMsg();
            }
        }

        //change view
        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        // changeView may throw JSONException, which is only logged.
        try {
            obnolixApplication.changeView(MapActivity.this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The intro chain starts only when no trip id is set.
        if (Passenger.TTransitInfo.id == 0)
            showIntro(menuImage, "menuImage", "", getString(R.string.pin_menu_intro_str));
    }

    /**
     * Picks the action sent to the push service. With no usable TOKEN (missing, blank, or the text
     * "null") the mode is forced to "mqtt". "mqtt" sends the start-foreground action, and any
     * other mode sends the stop action. The service is started in both cases, carrying one action
     * or the other.
     */
    public void startRabbitService() {
        String pushItem = SharedPreferencesManager.read("push_item", "");

        if (SharedPreferencesManager.read("TOKEN", "").equals("null") || SharedPreferencesManager.read("TOKEN", null) == null || SharedPreferencesManager.read("TOKEN", "").trim().equals("")) {
            pushItem = "mqtt";
        }
        Intent mainIntent = new Intent(this, RObnolixService.class);
        if (pushItem.equals("mqtt")) {
            mainIntent.setAction(ConstantsURL.STARTFOREGROUND_ACTION);
        } else {
            mainIntent.setAction(ConstantsURL.STOPFOREGROUND_ACTION);
        }
        startService(mainIntent);
    }

    /**
     * Runs when the Google map is ready. It adds the optional tile overlay, registers the
     * receivers, wires the camera listeners and places the camera. Then it either restores a
     * running trip or prepares the source pick, and starts the address chain for coordinates
     * passed in by another app.
     */
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap map) {

        // Index 2 still uses the Google map, but with its base tiles off and tiles fetched from
        // TILE_MAP_URL_FORMAT, whose %x%, %y% and %z% placeholders receive the tile column, row
        // and zoom. For example, x=5, y=3, z=4 replaces them with 5, 3 and 4. Tiles are 256 × 256
        // px.
        if (SharedPreferencesManager.readActiveMapIndex() == 2) {
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
                @Override
                public synchronized URL getTileUrl(int x, int y, int z) {
                    String tileUrl = ConstantsURL.TILE_MAP_URL_FORMAT
                            .replaceAll("%x%", "" + x)
                            .replaceAll("%y%", "" + y)
                            .replaceAll("%z%", "" + z);
                    try {
                        return new URL(tileUrl);
                    } catch (MalformedURLException e) {
                        // A template that yields a malformed URL throws AssertionError instead of
                        // returning null for the tile.
                        throw new AssertionError(e);
                    }
                }
            };
            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
            map.addTileOverlay(tileOverlayOptions);
        }
        // Receivers are registered here rather than in onCreate, so broadcasts that touch markers
        // or the camera are handled only after a map exists.
        register();

        googleMap = map;
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraChangeListener(this);

        // With no fix yet and no driver, the camera starts on a fixed default coordinate at zoom
        // 15. The same check runs again 2 s later below, in case the first fix still has not
        // arrived.
        if (mCurrentLocation == null && Passenger.TTransitInfo.driverId == 0) {
            LatLng defaultLatLng = new LatLng(35.685657, 51.421047);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(defaultLatLng));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
        }
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        // The blue location dot needs the fine-location permission. If permission is granted
        // later, onRequestPermissionsResult turns the dot on.
        if (checkPermissions()) googleMap.setMyLocationEnabled(true);
        changeMapStyle();
        // A positive driverId means a trip is already under way, so the driver form and its
        // markers are restored instead of starting a new pick.
        if (Passenger.TTransitInfo.driverId > 0) {
            retrieveTransit();
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        showExtraLinkPopup();
        // Prepares the first step: the button and the centre pin both ask for the source.
        selectMarkerButton.setText(getString(R.string.verify_src));
        setCenterImageByLang("src_marker");
        showPathPlacesList();

        // Another app may pass both ends as startPosStr and endPosStr. The key starts the
        // two-lookup chain handled in getHttpResponse. For example, the key "startPosStr|A|B" is
        // sent with latlng A, and its reply asks for B's address.
        Intent intent = getIntent();
        if (intent.hasExtra("startPosStr") && intent.hasExtra("endPosStr")) {
            getAddressOfRecievedLocationsFromTheOtherApps("startPosStr|" + intent.getStringExtra("startPosStr") + "|" + intent.getStringExtra("endPosStr")
                    , intent.getStringExtra("startPosStr"));
        }
        // new Handler() binds to the main thread's looper here, so the delayed default-camera
        // check runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurrentLocation == null && Passenger.TTransitInfo.driverId == 0) {
                    LatLng defaultLatLng = new LatLng(35.685657, 51.421047);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(defaultLatLng));
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
                }
            }
        }, 2000);
    }

    /**
     * Runs the same sequence as the Google overload, but for the ir.map map. It has no tile
     * overlay and no map style, and it turns the location dot on through the map's
     * LocationComponent when permission is granted.
     */
    @SuppressLint("MissingPermission")
    public void onMapReady(MapirMap map) {

        register();
        mapirMap = map;
        mapirMap.setOnCameraIdleListener(this);
        mapirMap.setOnCameraChangeListener(this);

        if (mCurrentLocation == null && Passenger.TTransitInfo.driverId == 0) {
            // The ir.map version moves the camera and sets zoom 15 in one animated update.
            mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(new ir.map.sdk_map.geometry.LatLng(35.685657, 51.421047), 15.0));
        }
        mapirMap.getUiSettings().setRotateGesturesEnabled(false);
        mapirMap.getUiSettings().setTiltGesturesEnabled(false);
        if (checkPermissions()) {
            // Get the location component
            LocationComponent locationComponent = mapirMap.getLocationComponent();
            // Activate it with options
            locationComponent.activateLocationComponent(this);
            // Enable it
            locationComponent.setLocationComponentEnabled(true);
        }
        if (Passenger.TTransitInfo.driverId > 0) {
            retrieveTransit();
        }

        showExtraLinkPopup();
        selectMarkerButton.setText(getString(R.string.verify_src));
        setCenterImageByLang("src_marker");
        showPathPlacesList();

        Intent intent = getIntent();
        if (intent.hasExtra("startPosStr") && intent.hasExtra("endPosStr")) {
            getAddressOfRecievedLocationsFromTheOtherApps("startPosStr|" + intent.getStringExtra("startPosStr") + "|" + intent.getStringExtra("endPosStr")
                    , intent.getStringExtra("startPosStr"));
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurrentLocation == null && Passenger.TTransitInfo.driverId == 0) {
                    mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(new ir.map.sdk_map.geometry.LatLng(35.685657, 51.421047), 15.0));
                }
            }
        }, 2000);
    }

    /**
     * Clears only the fields Form2 fills and keeps source and destination, so Form1 can be shown
     * again for the same route after Form2 is dropped.
     */
    void resetForm2Values() {
        Passenger.TTransitInfo.returned = 0;
        Passenger.TTransitInfo.inOrder = 0;
        Passenger.TTransitInfo.pauseMinutes = 0;
        Passenger.TTransitInfo.startTime = null;
        Passenger.TTransitInfo.dst2Coord = null;
        Passenger.TTransitInfo.dst2Title = null;
        Passenger.TTransitInfo.driverCode = null;
        Passenger.TTransitInfo.isEvenOdd = 0;
        Passenger.TTransitInfo.isInTrafficRange = 0;
        Passenger.TTransitInfo.discount_code = null;
    }

    /**
     * Builds the right-hand drawer: a header with name and credit, the menu list, and a click
     * handler that opens each screen.
     */
    void initRightNavMenu() {
        headerView = ((LayoutInflater) this
                .getSystemService(
                        android.content.Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.nav_menu_header, null);

        refreshPassengerInfo();

        menuAdapter = new MenuAdapter(this);

        // The header is added before setAdapter, as older ListView versions require.
        menuList.addHeaderView(headerView);

        menuList.setAdapter(menuAdapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header added above as position 0, so case 0 is a tap on the
                // header and each later case is the menu row one above its adapter index.
                switch (position) {
                    case 0:
                        Intent i = new Intent(MapActivity.this, PassengerProfileActivity.class);
                        // Profile (6000) and finance (5000) are started for a result, so
                        // onActivityResult can refresh the header's name and credit when they
                        // close.
                        startActivityForResult(i, 6000);
                        break;
                    case 1:
                        i = new Intent(MapActivity.this, FinanceActivity.class);
                        startActivityForResult(i, 5000);
                        break;
                    case 2:
                        i = new Intent(MapActivity.this, ReservesActivity.class);
                        startActivity(i);
                        break;
                    case 3:
                        i = new Intent(MapActivity.this, TravelListActivity.class);
                        startActivity(i);
                        break;
                    case 4:
                        // The places screen gets the current centre and returns through request
                        // code 4000, the same path choosePathPlace uses.
                        i = new Intent(MapActivity.this, PathPlacesActivity.class);
                        i.putExtra("mapCenter", mapCenter);
                        startActivityForResult(i, 4000);
                        break;
                    case 5:
                        i = new Intent(MapActivity.this, InvitePeopleActivity.class);
                        startActivity(i);
                        break;
                    case 6:
                        i = new Intent(MapActivity.this, OfferActivity.class);
                        startActivity(i);
                        break;
                    case 7:
                        i = new Intent(MapActivity.this, WebViewActivity.class);
                        i.putExtra("url", "https://taxi-app.example/passenger.html");
                        startActivity(i);
                        break;
                    case 8:
                        i = new Intent(MapActivity.this, MessagesListActivity.class);
                        startActivity(i);
                        break;
                    case 9:
                        i = new Intent(MapActivity.this, WebViewActivity.class);
                        i.putExtra("url", ConstantsURL.dingSupportURL + Passenger.TPassenger.userId);
                        startActivity(i);
                        break;
                    case 10:
                        i = new Intent(MapActivity.this, SettingPassengerActivity.class);
                        startActivity(i);
                        break;
                    case 11:
                        // Logging out needs confirmation; only the OK button calls exitAccount and
                        // dismisses the dialog.
                        final YesNoDialog yesNoDialog = new YesNoDialog(MapActivity.this, getString(R.string.ask_exit_account));
                        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                            @Override
                            public void okClicked() {
                                exitAccount();
                                yesNoDialog.dismiss();
                            }

                            @Override
                            public void cancelClicked() {

                            }
                        });
                        yesNoDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * Wipes the session: trip and passenger statics, stored trip, login, profile and banner
     * preferences, and the place and transit tables. finish() does not stop this method, so Login
     * is still started after it.
     */
    void exitAccount() {
        Passenger.TTransitInfo.resetTTransitInfo();
        Passenger.TPassenger.resetTPassenger();
        SharedPreferencesManager.write("last_transit", null);
        SharedPreferencesManager.write("last_driver_name", null);
        SharedPreferencesManager.write("last_driver_avatar", null);
        SharedPreferencesManager.write("extra_info_link", null);
        SharedPreferencesManager.write("extra_info", null);
        SharedPreferencesManager.write("isNight", false);
        SharedPreferencesManager.writeTel(null);
        SharedPreferencesManager.writePass(null);
        SharedPreferencesManager.writeToken(null);
        SharedPreferencesManager.write("splash_url", null);
        SharedPreferencesManager.write("search_url", null);
        SharedPreferencesManager.write("fname", null);
        SharedPreferencesManager.write("lname", null);
        SharedPreferencesManager.write("email", null);
        SharedPreferencesManager.write("isLady", false);
        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        obnolixApplication.deletePlaceTableData();
        obnolixApplication.deleteTransitTableData();
        finish();
        startActivity(new Intent(MapActivity.this, Login.class));
    }

    void refreshPassengerInfo() {
        // Both views live in the drawer header, so initRightNavMenu must have inflated headerView
        // before this runs.
        TextView nameTxt = headerView.findViewById(R.id.nameTxt);
        TextView crediTxt = headerView.findViewById(R.id.crediTxt);
        // Missing names read as empty strings, giving a single space.
        nameTxt.setText(SharedPreferencesManager.read("fname", "") + " " + SharedPreferencesManager.read("lname", ""));
        // Plain text as a fallback; setCredit then replaces it with the grouped number.
        crediTxt.setText(getString(R.string.your_credi) + " " + Passenger.TPassenger.credit + " " + getString(R.string.toman_str));

        setCredit(Passenger.TPassenger.credit, crediTxt);
    }

    /**
     * Formats the absolute credit with grouping separators and puts the minus sign after the
     * number. For example, -12500 becomes "12,500- " followed by the currency string, with the
     * separator taken from the default locale.
     */
    private void setCredit(int credit, TextView textView) {
        String stringValue = String.valueOf(Math.abs(credit));
        String output;
        try {
            long longVal = Long.parseLong(stringValue);
            output = String.format("%,d", longVal);
            if (credit < 0) {
                textView.setText(getString(R.string.your_credi) + " " + output + "- " + getString(R.string.toman_str));
            } else {
                textView.setText(getString(R.string.your_credi) + " " + output + " " + getString(R.string.toman_str));
            }

        } catch (NumberFormatException e) {
        }
    }

    /**
     * Shows the stored promo content each time a map becomes ready. Text without "http" opens as a
     * dialog; text containing it is treated as an image URL and loaded into the banner card. In
     * both cases a non-blank extra_info_link opens in WebViewActivity when tapped.
     */
    void showExtraLinkPopup() {
        final CardView bannerView = findViewById(R.id.bannerView);
        // The banner starts hidden and is shown only when an image URL is present.
        bannerView.setVisibility(View.GONE);
        final String extra_info_link = SharedPreferencesManager.read("extra_info_link", "");
        final String extra_info = SharedPreferencesManager.read("extra_info", "");
        if (!extra_info.trim().equals("")) {
            if (extra_info.contains("http")) {
                // A new Volley queue is built on each call. The in-memory cache holds up to 10
                // bitmaps, because LruCache counts entries when sizeOf is not overridden.
                mRequestQueue = Volley.newRequestQueue(this);
                mImageLoader = new ImageLoader(mRequestQueue,
                        new ImageLoader.ImageCache() {
                            private final LruCache<String, Bitmap>
                                    mCache = new LruCache<>(10);

                            public void putBitmap(String url, Bitmap bitmap) {
                                mCache.put(url, bitmap);
                            }

                            public Bitmap getBitmap(String url) {
                                return mCache.get(url);
                            }
                        });
                bannerImg = findViewById(R.id.bannerImg);
                bannerImg.setImageUrl(extra_info, mImageLoader);
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!extra_info_link.trim().equals("")) {
                            Intent intent = new Intent(MapActivity.this, WebViewActivity.class);
                            intent.putExtra("url", extra_info_link);
                            startActivity(intent);
                        }
                    }
                });
            } else {

                CustomInformationDialog dialog = new CustomInformationDialog(MapActivity.this, extra_info);
                dialog.setCancelable(true);
                dialog.show();
                dialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                    @Override
                    public void okClicked() {
                        if (!extra_info_link.trim().equals("")) {
                            Intent intent = new Intent(MapActivity.this, WebViewActivity.class);
                            intent.putExtra("url", extra_info_link);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Button handler that opens the saved paths and places screen with the current centre; the
     * choice returns to onActivityResult under 4000.
     */
    public void choosePathPlace(View view) {
        Intent i = new Intent(MapActivity.this, PathPlacesActivity.class);
        i.putExtra("mapCenter", mapCenter);
        startActivityForResult(i, 4000);
    }

    /**
     * Button handler for the centre pin. It does nothing while the intro spotlight is up and
     * otherwise dispatches to the map in use.
     */
    public void addMarker(View view) {
        if (spotLight != null && spotLight.isShown()) return;
        switch (activeMapIndex) {
            case 0:
                addMarkerOnGoogleMap();
                break;
            case 1:
                addMarkerOnMapIr();
                break;
            default:
                addMarkerOnGoogleMap();
                break;
        }

    }

    /**
     * Places the next pin at the map centre in three steps: source, then destination (which opens
     * Form1), then a second destination while Form2 exists. The point and address come from
     * mapCenter and currentAddress, which the last camera move and address reply set.
     */
    void addMarkerOnGoogleMap() {
        // From the first pin on, location fixes no longer move the camera.
        changeCameraPosition = false;
        // No pin is placed while a trip id exists or while the centre has no valid address.
        if (Passenger.TTransitInfo.id == 0) {
            if (hasValidAddress) {
                MarkerOptions markerOptions = getMarkerOption(mapCenter);
                int widthAndHeight = convertDpToPixel(markersSize);
                // markerOptions is null when mapCenter has no comma, for example before any camera
                // change; nothing happens then.
                if (markerOptions != null)
                    if (srcMarker == null) {
                        Passenger.TTransitInfo.srcCoord = mapCenter;
                        Passenger.TTransitInfo.srcTitle = currentAddress;
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("src_marker", widthAndHeight, widthAndHeight)));
                        srcMarker = googleMap.addMarker(markerOptions);
                        selectMarkerButton.setText(getString(R.string.verify_dst));
                        setCenterImageByLang("dst_marker");
                        // The camera shift shrinks as zoom grows. At zoom 15, (20 − 15) × 100 / 2
                        // = 250, divided by 1000 gives 0.25, and getDestinationPoint moves −0.5 km
                        // on a 1° bearing, about 0.5 km roughly south. The zoom then drops to 14.
                        double distanceInMeters = (20 - googleMap.getCameraPosition().zoom) * 100 / 2;
                        distanceInMeters = distanceInMeters / 1000;
                        LatLng newCameraPos = getDestinationPoint(mapCenter, 1, -(2 * distanceInMeters));
                        CameraPosition oldPos = googleMap.getCameraPosition();
                        CameraPosition pos = new CameraPosition.Builder().target(new LatLng(newCameraPos.latitude, newCameraPos.longitude)).zoom(
                                (float) (oldPos.zoom - 1)).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
                    } else if (dstMarker == null && srcMarker != null) {
                        shouldAllowBack = false;
                        Passenger.TTransitInfo.dstCoord = mapCenter;
                        Passenger.TTransitInfo.dstTitle = currentAddress;
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dst_marker", widthAndHeight, widthAndHeight)));
                        dstMarker = googleMap.addMarker(markerOptions);
                        String srcCoord = Passenger.TTransitInfo.srcCoord;
                        String[] latlngs = srcCoord.split(",");
                        double lat1 = Double.parseDouble(latlngs[0]);
                        double lng1 = Double.parseDouble(latlngs[1]);
                        String dstCoord = Passenger.TTransitInfo.dstCoord;
                        latlngs = dstCoord.split(",");
                        double lat2 = Double.parseDouble(latlngs[0]);
                        double lng2 = Double.parseDouble(latlngs[1]);
                        // The zoom for showing both pins comes from their distance (see
                        // calculateZoomLevelBetween2Points). It is then centred on the arithmetic
                        // midpoint of the two coordinates.
                        int zoomlevel = (int) calculateZoomLevelBetween2Points(lat1, lng1, lat2, lng2);
                        // Any earlier Form1 is removed first, so attachForm1 adds a fresh instance
                        // for the new route instead of showing the old one.
                        deAttachAndRemoveForm1();
                        attachForm1();
                        // When the sheet finishes expanding, back is allowed again and Form1 opens
                        // its extra guidance.
                        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                    shouldAllowBack = true;
                                    ((Form1Fragment) form1Fragment).openMoreGuid();
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                shouldAllowBack = false;
                            }
                        });
                        // The sheet expands only after the next layout pass, once the new fragment
                        // is in the container. The listener removes itself so it fires just once.
                        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // removeGlobalOnLayoutListener is the name the same call has
                                // before API 16.
                                if (Build.VERSION.SDK_INT < 16) {
                                    containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                slideUpFormView();
                            }
                        });
                        CameraPosition pos = new CameraPosition.Builder().target(new LatLng((lat1 + lat2) / 2, (lng1 + lng2) / 2)).zoom(
                                zoomlevel).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
                        // The pin is switched to the second destination ahead of time; the centre
                        // pin stays hidden until closeForm2 shows it.
                        selectMarkerButton.setText(getString(R.string.verify_dst2));
                        setCenterImageByLang("dst2_marker");
                        floatingbuttonsLayout.setVisibility(View.INVISIBLE);
                        centerImg.setVisibility(View.INVISIBLE);
                    } else if (dst2Marker == null && dstMarker != null && srcMarker != null && form2Fragment != null) {
                        shouldSelectDst2 = false;
                        shouldAllowBack = false;
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dst2_marker", widthAndHeight, widthAndHeight)));
                        dst2Marker = googleMap.addMarker(markerOptions);
                        floatingbuttonsLayout.setVisibility(View.INVISIBLE);
                        centerImg.setVisibility(View.INVISIBLE);
                        Passenger.TTransitInfo.dst2Coord = mapCenter;
                        Passenger.TTransitInfo.dst2Title = currentAddress;
                        if (form2Fragment != null)
                            ((Form2Fragment) form2Fragment).dst2Added();

                        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                    shouldAllowBack = true;
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                shouldAllowBack = false;
                            }
                        });
                        slideUpFormView();
                        String dst2Coord = Passenger.TTransitInfo.dst2Coord;
                        String[] latlngs = dst2Coord.split(",");
                        double lat2 = Double.parseDouble(latlngs[0]);
                        double lng2 = Double.parseDouble(latlngs[1]);
                        CameraPosition pos = new CameraPosition.Builder().target(new LatLng(lat2, lng2)).zoom(
                                13).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
                        // Address lookups stop, so camera moves under the open form do not
                        // overwrite the address text.
                        shouldGetAddress = false;
                    }
            }
        }
    }

    /**
     * Runs the same three-step pick as addMarkerOnGoogleMap, using the ir.map markers and camera.
     * In the source step, newLatLngZoom applies the shifted target and the current zoom minus 1 in
     * one update.
     */
    void addMarkerOnMapIr() {
        changeCameraPosition = false;
        if (Passenger.TTransitInfo.id == 0) {
            if (hasValidAddress) {
                ir.map.sdk_map.annotations.MarkerOptions markerOptionsIr = getMarkerOptionIr(mapCenter);
                int widthAndHeight = convertDpToPixel(markersSize);
                if (markerOptionsIr != null)
                    if (srcMarkerIr == null) {
                        Passenger.TTransitInfo.srcCoord = mapCenter;
                        Passenger.TTransitInfo.srcTitle = currentAddress;
                        markerOptionsIr.setIcon(iconFactory.fromBitmap(resizeMapIcons("src_marker", widthAndHeight, widthAndHeight)));
                        srcMarkerIr = mapirMap.addMarker(markerOptionsIr);
                        selectMarkerButton.setText(getString(R.string.verify_dst));
                        setCenterImageByLang("dst_marker");
                        double distanceInMeters = (20 - mapirMap.getCameraPosition().zoom) * 100 / 2;
                        distanceInMeters = distanceInMeters / 1000;
                        // getDestinationPoint returns a Google LatLng; its parts are copied into
                        // an ir.map LatLng below.
                        LatLng newCameraPos = getDestinationPoint(mapCenter, 1, -(2 * distanceInMeters));
                        mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(new ir.map.sdk_map.geometry.LatLng(newCameraPos.latitude, newCameraPos.longitude), mapirMap.getCameraPosition().zoom - 1));
                    } else if (dstMarkerIr == null && srcMarkerIr != null) {
                        shouldAllowBack = false;
                        Passenger.TTransitInfo.dstCoord = mapCenter;
                        Passenger.TTransitInfo.dstTitle = currentAddress;
                        markerOptionsIr.setIcon(iconFactory.fromBitmap(resizeMapIcons("dst_marker", widthAndHeight, widthAndHeight)));
                        dstMarkerIr = mapirMap.addMarker(markerOptionsIr);
                        String srcCoord = Passenger.TTransitInfo.srcCoord;
                        String[] latlngs = srcCoord.split(",");
                        double lat1 = Double.parseDouble(latlngs[0]);
                        double lng1 = Double.parseDouble(latlngs[1]);
                        String dstCoord = Passenger.TTransitInfo.dstCoord;
                        latlngs = dstCoord.split(",");
                        double lat2 = Double.parseDouble(latlngs[0]);
                        double lng2 = Double.parseDouble(latlngs[1]);
                        int zoomlevel = (int) calculateZoomLevelBetween2Points(lat1, lng1, lat2, lng2);
                        deAttachAndRemoveForm1();
                        attachForm1();
                        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                    shouldAllowBack = true;
                                    ((Form1Fragment) form1Fragment).openMoreGuid();
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                shouldAllowBack = false;
                            }
                        });
                        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT < 16) {
                                    containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                slideUpFormView();
                            }
                        });
                        mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(new ir.map.sdk_map.geometry.LatLng((lat1 + lat2) / 2, (lng1 + lng2) / 2), zoomlevel));
                        selectMarkerButton.setText(getString(R.string.verify_dst2));
                        setCenterImageByLang("dst2_marker");
                        floatingbuttonsLayout.setVisibility(View.INVISIBLE);
                        centerImg.setVisibility(View.INVISIBLE);
                    } else if (dst2MarkerIr == null && dstMarkerIr != null && srcMarkerIr != null && form2Fragment != null) {
                        shouldSelectDst2 = false;
                        shouldAllowBack = false;
                        markerOptionsIr.setIcon(iconFactory.fromBitmap(resizeMapIcons("dst2_marker", widthAndHeight, widthAndHeight)));
                        dst2MarkerIr = mapirMap.addMarker(markerOptionsIr);
                        floatingbuttonsLayout.setVisibility(View.INVISIBLE);
                        centerImg.setVisibility(View.INVISIBLE);
                        Passenger.TTransitInfo.dst2Coord = mapCenter;
                        Passenger.TTransitInfo.dst2Title = currentAddress;
                        if (form2Fragment != null)
                            ((Form2Fragment) form2Fragment).dst2Added();

                        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                    shouldAllowBack = true;
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                shouldAllowBack = false;
                            }
                        });
                        slideUpFormView();
                        String dst2Coord = Passenger.TTransitInfo.dst2Coord;
                        String[] latlngs = dst2Coord.split(",");
                        double lat2 = Double.parseDouble(latlngs[0]);
                        double lng2 = Double.parseDouble(latlngs[1]);
                        mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(new ir.map.sdk_map.geometry.LatLng(lat2, lng2), 13));
                        shouldGetAddress = false;
                    }
            }
        }
    }

    /**
     * Dispatches to the back handler of the map in use.
     */
    @Override
    public void onBackPressed() {

        switch (activeMapIndex) {
            case 0:
                onBackPressedOnGoogleMap();
                break;
            case 1:
                onBackPressedOnMapIr();
                break;
            default:
                onBackPressedOnGoogleMap();
                break;
        }

    }

    /**
     * Checks run in priority order: open drawer, second-destination picking, an expanded form, a
     * lone source pin, then exit. While back is blocked because a sheet is moving, only an open
     * drawer is handled.
     */
    void onBackPressedOnGoogleMap() {
        if (shouldAllowBack) {
            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(Gravity.RIGHT);
            } else if (shouldSelectDst2) {
                shouldSelectDst2 = false;
                shouldGetAddress = false;
                floatingbuttonsLayout.setVisibility(View.INVISIBLE);
                centerImg.setVisibility(View.INVISIBLE);
                sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            shouldAllowBack = true;
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        shouldAllowBack = false;
                    }
                });
                slideUpFormView();
            } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {

                if (currentFragment != null) {
                    if (currentFragment == form1Fragment) {
                        shouldAllowBack = false;
                        if (isShowingInternetSnakeBar && internetSnackbar != null) {
                            internetSnackbar.dismiss();
                            isShowingInternetSnakeBar = false;
                        }
                        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                // Form1 undo. The destination pin is dropped and the user is back
                                // to picking a destination at its old spot, with address lookups
                                // on. The camera move reads dstCoord, so it runs before dstCoord
                                // is cleared.
                                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                    if (dstMarker != null) {
                                        dstMarker.remove();
                                        dstMarker = null;
                                        changeMapCameraPosition(Passenger.TTransitInfo.dstCoord, 15);
                                        selectMarkerButton.setText(getString(R.string.verify_dst));
                                        setCenterImageByLang("dst_marker");
                                        floatingbuttonsLayout.setVisibility(View.VISIBLE);
                                        centerImg.setVisibility(View.VISIBLE);
                                        Passenger.TTransitInfo.dstTitle = null;
                                        Passenger.TTransitInfo.dstCoord = null;
                                        shouldGetAddress = true;
                                    }
                                    currentFragment = null;
                                    shouldAllowBack = true;
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                shouldAllowBack = false;
                            }
                        });
                        slideDownFormView();
                    } else if (currentFragment == form2Fragment) {
                        shouldAllowBack = false;
                        if (isShowingInternetSnakeBar && internetSnackbar != null) {
                            internetSnackbar.dismiss();
                            isShowingInternetSnakeBar = false;
                        }
                        // For Form2, the second-destination pin goes at once. After the collapse,
                        // Form2 is removed, its fields are cleared, and Form1 slides back up under
                        // a fresh callback.
                        if (dst2Marker != null) {
                            dst2Marker.remove();
                            dst2Marker = null;
                        }
                        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                    deAttachAndRemoveForm2();
                                    resetForm2Values();
                                    attachForm1();
                                    sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                                        @Override
                                        public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                                shouldAllowBack = true;
                                            }
                                        }

                                        @Override
                                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                            shouldAllowBack = false;
                                        }
                                    });
                                    slideUpFormView();
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                shouldAllowBack = false;
                            }
                        });
                        slideDownFormView();
                    }
                }
            } else if (srcMarker != null && dstMarker == null) {
                srcMarker.remove();
                srcMarker = null;
                changeMapCameraPosition(Passenger.TTransitInfo.srcCoord, 15);
                selectMarkerButton.setText(getString(R.string.verify_src));
                setCenterImageByLang("src_marker");
                floatingbuttonsLayout.setVisibility(View.VISIBLE);
                centerImg.setVisibility(View.VISIBLE);
                Passenger.TTransitInfo.srcTitle = null;
                Passenger.TTransitInfo.srcCoord = null;
            } else if (srcMarker == null && dstMarker == null) {
                // The first press shows the exit hint and starts a 3 s timer that resets count. A
                // second press within 3 s finishes the activity and opens the home screen. For
                // example, presses at 0 s and 2 s exit; presses at 0 s and 4 s only show the hint
                // again.
                count++;
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                if (count == 1) {
                    Toast.makeText(this, getString(R.string.exit_alert_str),
                            Toast.LENGTH_SHORT).show();
                    CountDownTimer timer = new CountDownTimer(3000, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            count = 0;
                        }
                    }.start();
                } else if (count == 2) {
                    startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    finish();
                    startActivity(startMain);

                }
            }
        } else if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Mirrors onBackPressedOnGoogleMap for the ir.map markers. In the second-destination branch,
     * this version also blocks back until the sheet reports EXPANDED and turns address lookups off
     * after starting the slide.
     */
    void onBackPressedOnMapIr() {
        if (shouldAllowBack) {
            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(Gravity.RIGHT);
            } else if (shouldSelectDst2) {
                shouldSelectDst2 = false;
                shouldAllowBack = false;
                floatingbuttonsLayout.setVisibility(View.INVISIBLE);
                centerImg.setVisibility(View.INVISIBLE);
                sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            shouldAllowBack = true;
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        shouldAllowBack = false;
                    }
                });
                slideUpFormView();
                shouldGetAddress = false;
            } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {

                if (currentFragment != null) {
                    if (currentFragment == form1Fragment) {
                        shouldAllowBack = false;
                        if (isShowingInternetSnakeBar && internetSnackbar != null) {
                            internetSnackbar.dismiss();
                            isShowingInternetSnakeBar = false;
                        }
                        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                    // Undoes the ir.map destination the same way as the Google
                                    // branch, reading dstCoord before clearing it.
                                    if (dstMarkerIr != null) {
                                        dstMarkerIr.remove();
                                        dstMarkerIr = null;
                                        changeMapCameraPosition(Passenger.TTransitInfo.dstCoord, 15);
                                        selectMarkerButton.setText(getString(R.string.verify_dst));
                                        setCenterImageByLang("dst_marker");
                                        floatingbuttonsLayout.setVisibility(View.VISIBLE);
                                        centerImg.setVisibility(View.VISIBLE);
                                        Passenger.TTransitInfo.dstTitle = null;
                                        Passenger.TTransitInfo.dstCoord = null;
                                        shouldGetAddress = true;
                                    }
                                    currentFragment = null;
                                    shouldAllowBack = true;
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                shouldAllowBack = false;
                            }
                        });
                        slideDownFormView();
                    } else if (currentFragment == form2Fragment) {
                        shouldAllowBack = false;
                        if (isShowingInternetSnakeBar && internetSnackbar != null) {
                            internetSnackbar.dismiss();
                            isShowingInternetSnakeBar = false;
                        }
                        if (dst2MarkerIr != null) {
                            dst2MarkerIr.remove();
                            dst2MarkerIr = null;
                        }
                        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                    deAttachAndRemoveForm2();
                                    resetForm2Values();
                                    attachForm1();
                                    sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                                        @Override
                                        public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                                shouldAllowBack = true;
                                            }
                                        }

                                        @Override
                                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                            shouldAllowBack = false;
                                        }
                                    });
                                    slideUpFormView();
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                shouldAllowBack = false;
                            }
                        });
                        slideDownFormView();
                    }
                }
            } else if (srcMarkerIr != null && dstMarkerIr == null) {
                // Undoes a lone ir.map source; the camera move reads srcCoord before it is
                // cleared.
                srcMarkerIr.remove();
                srcMarkerIr = null;
                changeMapCameraPosition(Passenger.TTransitInfo.srcCoord, 15);
                selectMarkerButton.setText(getString(R.string.verify_src));
                setCenterImageByLang("src_marker");
                floatingbuttonsLayout.setVisibility(View.VISIBLE);
                centerImg.setVisibility(View.VISIBLE);
                Passenger.TTransitInfo.srcTitle = null;
                Passenger.TTransitInfo.srcCoord = null;
            } else if (srcMarkerIr == null && dstMarkerIr == null) {
                count++;
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                if (count == 1) {
                    Toast.makeText(this, getString(R.string.exit_alert_str),
                            Toast.LENGTH_SHORT).show();
                    CountDownTimer timer = new CountDownTimer(3000, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            count = 0;
                        }
                    }.start();
                } else if (count == 2) {
                    startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    finish();
                    startActivity(startMain);

                }
            }
        } else if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Stores the pin name as the view's tag, which ChangeLangBroadcastReceiver reads back later,
     * and loads the drawable of that name, or its "en_" variant when localetag is non-zero. For
     * example, tag "dst_marker" with localetag 1 loads en_dst_marker.
     */
    void setCenterImageByLang(String tag) {
        centerImg.setTag(tag);
        int localeTag = SharedPreferencesManager.read("localetag", 0);
        String imageName = (String) centerImg.getTag();
        if (localeTag != 0) {
            int resourceIDForImage = getResources().getIdentifier("en_" + imageName, "drawable", getPackageName());
            centerImg.setImageDrawable(getResources().getDrawable(resourceIDForImage));
        } else {
            int resourceIDForImage = getResources().getIdentifier(imageName,
                    "drawable", getPackageName());
            centerImg.setImageDrawable(getResources().getDrawable(resourceIDForImage));
        }
    }

    /**
     * Shows Form1 in the sheet container, hiding whichever form was current and reusing an
     * existing Form1 instance if there is one.
     */
    void attachForm1() {
        // Address lookups stop while the form covers the map.
        shouldGetAddress = false;
        ft = fm.beginTransaction();

        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        if (form1Fragment != null) {
            ft.show(form1Fragment);
        } else {
            form1Fragment = new Form1Fragment();
            ft.add(R.id.container, form1Fragment, "form1Fragment");
        }

        // commitAllowingStateLoss lets the swap go through even after the state is saved. An
        // IllegalStateException is ignored, and currentFragment is updated either way.
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
        }
        currentFragment = form1Fragment;
    }

    /**
     * Removes Form1 completely, so the next attachForm1 creates a new instance.
     */
    void deAttachAndRemoveForm1() {
        if (form1Fragment != null) {
            ft = fm.beginTransaction();
            ft.remove(form1Fragment);
            form1Fragment = null;
            currentFragment = null;
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
            }
        }
    }

    /**
     * Removes Form2 completely; attachForm2 will create a new instance with fresh arguments.
     */
    void deAttachAndRemoveForm2() {
        if (form2Fragment != null) {
            ft = fm.beginTransaction();
            ft.remove(form2Fragment);
            form2Fragment = null;
            currentFragment = null;
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
            }
        }
    }

    /**
     * Switches the sheet to the driver form. Nearby-taxi markers are cleared, the next location
     * fix may move the camera again, and address lookups stop.
     */
    void attachDriverFormFragment() {
        removeTaxiLists();
        changeCameraPosition = true;
        shouldGetAddress = false;
        ft = fm.beginTransaction();

        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        if (driverFormFragment != null) {
            ft.show(driverFormFragment);
        } else {
            driverFormFragment = new DriverFormFragment();
            ft.add(R.id.container, driverFormFragment, "driverFormFragment");
        }
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
        }
        currentFragment = driverFormFragment;
    }

    /**
     * Raises the search bar and expands the sheet together; the sheet callback in force decides
     * what follows when EXPANDED is reached.
     */
    void slideUpFormView() {
        slideUpSearchView();
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    void slideDownFormView() {
        slideDownSearchView();
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * The bar moves by one of two dimensions, depending on whether the path/place strip is shown.
     * The animation lasts 500 ms.
     */
    void slideUpSearchView() {
        float moveToTop = getResources().getDimensionPixelSize(R.dimen.distance_top_view);
        if (pathesView.getVisibility() == View.GONE) {
            moveToTop = getResources().getDimensionPixelSize(R.dimen.distance_top_view_gone);
        }
        top_view.animate().translationY(moveToTop).setDuration(500).start();
    }

    /**
     * Returns the bar to its resting offset over 500 ms.
     */
    void slideDownSearchView() {
        float moveToBottom = getResources().getDimensionPixelSize(R.dimen.distance);
        top_view.animate().translationY(moveToBottom).setDuration(500).start();
    }

    // Returns a zoom level (at least 9) fitting the distance between the two points
    long calculateZoomLevelBetween2Points(double lat1, double lng1, double lat2, double lng2) {
        Location loc1 = new Location("s");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lng1);

        Location loc2 = new Location("e");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lng2);

        // distanceTo gives the great-circle distance in metres.
        float distanceInMeters = loc1.distanceTo(loc2);
        // Half the distance is rounded, then integer-divided by 1000. For example, 10 000 m → 5000
        // → 5, so 17 − (5 + 2) = 10; 3 000 m → 1500 → 1, giving 14; points less than about 2 km
        // apart give 15.
        long level = 17 - ((Math.round(distanceInMeters / 2) / 1000) + 2);
        // Points about 14 km or more apart would fall below 9 and are clamped: 14 000 m → 7, 17 −
        // 9 = 8, so the result is 9.
        if (level >= 9)
            return level;
        else
            return 9;
    }

    /**
     * Returns the point reached from origin ("lat,lng") after travelling distance kilometres on
     * the given bearing in degrees, on a sphere of radius 6371 km. A negative distance goes the
     * opposite way. The result is null when either computed angle is NaN.
     */
    private LatLng getDestinationPoint(String origin, double bearing, double distance) {
        String[] latlng = origin.split(",");
        double latitude = Double.parseDouble(latlng[0]);
        double longitude = Double.parseDouble(latlng[1]);
        LatLng source = new LatLng(latitude, longitude);
        double brng = Math.toRadians(bearing);
        double d = distance;
        // d / 6371 is the angular distance in radians.
        double lat2 = Math.asin(sin(toRadians(source.latitude)) * cos(d / 6371.0) +
                cos(toRadians(source.latitude)) * sin(d / 6371.0) * cos(brng));

        double lng2 = toRadians(source.longitude) + atan2(sin(brng) * sin(d / 6371.0) * cos(toRadians(source.latitude)),
                cos(d / 6371.0) - sin(toRadians(source.latitude)) * sin(lat2));
        if (!Double.isNaN(lat2) && !Double.isNaN(lng2)) {
            return new LatLng(toDegrees(lat2), toDegrees(lng2));
        } else {
            return null;
        }
    }

    /**
     * Uses the system display density, not this activity's resources. 160 dpi is the 1:1 baseline,
     * so 96 dp at 320 dpi is 192 px.
     */
    public int convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        float px = dp * (resources.getDisplayMetrics().densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * Parses "lat,lng" into Google marker options. A string without a comma gives null, which
     * callers check before use.
     */
    private MarkerOptions getMarkerOption(String latlng) {
        if (latlng.contains(",")) {
            String[] latlngs = latlng.split(",");
            LatLng location = new LatLng(Double.parseDouble(latlngs[0]),
                    Double.parseDouble(latlngs[1]));
            MarkerOptions markerOptions = new MarkerOptions().position(location);
            return markerOptions;
        }
        return null;
    }

    /**
     * ir.map version of getMarkerOption, with the same null rule.
     */
    private ir.map.sdk_map.annotations.MarkerOptions getMarkerOptionIr(String latlng) {
        if (latlng.contains(",")) {
            String[] latlngs = latlng.split(",");
            ir.map.sdk_map.geometry.LatLng location = new ir.map.sdk_map.geometry.LatLng(Double.parseDouble(latlngs[0]),
                    Double.parseDouble(latlngs[1]));
            ir.map.sdk_map.annotations.MarkerOptions markerOptions = new ir.map.sdk_map.annotations.MarkerOptions().position(location);
            return markerOptions;
        }
        return null;
    }

    /**
     * Posts the stored login together with the given centre as a form to the taxi list endpoint;
     * the reply comes back under the key "gettaxislist". A null centre, such as a trip without a
     * source coordinate, sends nothing.
     */
    void getTaxisList(String center) {
        if (center != null) {
            String tel = SharedPreferencesManager.readTel();
            String pass = SharedPreferencesManager.readPass();
            RequestBody formBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                    .addFormDataPart("password", pass)
                    .addFormDataPart("tel", tel)
                    .addFormDataPart("car_mode", "0")
                    .addFormDataPart("action", "gettaxislist")
                    .addFormDataPart("location", center)
                    .addFormDataPart("status", "0")
                    .build();
            httpHandler.sendRequest("gettaxislist", ConstantsURL.getTaxisList, formBody);
        }
    }

    void getAddress() {
        // hasValidAddress stays false until the reply arrives, so a pin cannot be placed with the
        // previous centre's address.
        hasValidAddress = false;
        addressTxt.setText(getString(R.string.please_wait));
        RequestBody formBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("latlng", mapCenter)
                .addFormDataPart("action", "128f0b8eec4d6b1940a5a25b777501fb")
                .build();
        // The key carries the centre, so a reply for a centre the camera has since left no longer
        // matches mapCenter in getHttpResponse and is dropped.
        httpHandler.sendRequest("getAddress|" + mapCenter, ConstantsURL.dingGetAddressURL, formBody);
    }

    /**
     * Loads the locale-specific drawable, with an "en_" prefix when localetag is non-zero, and
     * scales it to width × height without filtering.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        int localeTag = SharedPreferencesManager.read("localetag", 0);
        if (localeTag != 0) {
            int resourceIDForImage = getResources().getIdentifier("en_" + iconName, "drawable", getPackageName());
            Bitmap icon = BitmapFactory.decodeResource(getResources(), resourceIDForImage);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(icon, width, height, false);
            return resizedBitmap;
        } else {
            Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName,
                    "drawable", getPackageName()));
            return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        }

    }

    /**
     * Routes each reply by the key it was sent with. Address keys set hasValidAddress and the
     * address text, and the startPosStr and endPosStr keys chain two lookups for coordinates
     * passed in. gettaxislist syncs the taxi markers, getthistransitinfo and getdriverinfo move
     * the trip forward, and login refreshes the header.
     */
    @Override
    public void getHttpResponse(String which, String response) {
        try {
            // With mapCenter "35.7,51.4", only the key "getAddress|35.7,51.4" matches. A reply for
            // an older centre falls through every branch and is dropped.
            if (which.equals("getAddress|" + mapCenter)) {
                JSONObject json = new JSONObject(response);
                if (json.getInt("index") == -1) {
                    hasValidAddress = false;
                } else {
                    hasValidAddress = true;
                }
                // The title is shown only when status is "ok"; otherwise the text keeps the
                // "please wait" set by the request.
                if (json.getString("status").equals("ok")) {
                    currentAddress = json.getString("title");
                    if (currentAddress == null) {
                        currentAddress = "";
                    }
                    addressTxt.setText("" + currentAddress);
                }
            } else if (which.startsWith("startPosStr")) {
                JSONObject json = new JSONObject(response);
                if (json.getInt("index") == -1) {
                    hasValidAddress = false;
                } else {
                    hasValidAddress = true;
                }
                if (json.getString("status").equals("ok")) {
                    currentAddress = json.getString("title");
                    if (currentAddress == null) {
                        currentAddress = "";
                    }
                    addressTxt.setText(currentAddress);
                    // The chain's second request reuses the key with startPosStr swapped for
                    // endPosStr and the start address appended, and sends the third key part, the
                    // end coordinate. For example, "startPosStr|A|B" becomes
                    // "endPosStr|A|B|<address of A>", sent with latlng B.
                    getAddressOfRecievedLocationsFromTheOtherApps(which.replace("startPosStr", "endPosStr") + "|" + currentAddress, which.split("\\|")[2]);
                }

            } else if (which.startsWith("endPosStr")) {
                JSONObject json = new JSONObject(response);
                if (json.getInt("index") == -1) {
                    hasValidAddress = false;
                } else {
                    hasValidAddress = true;
                }
                if (json.getString("status").equals("ok")) {
                    currentAddress = json.getString("title");
                    if (currentAddress == null) {
                        currentAddress = "";
                    }
                    addressTxt.setText(currentAddress);
                    addressTxt.setText("" + currentAddress);
                }

                // The parts of the endPosStr key are the start coordinate, the end coordinate and
                // the start address. Together with the end address just received they build a
                // PathPlaceObject with the final flag true, which pathPlaceSelectedFromList
                // applies as a route.
                pathPlaceSelectedFromList(new PathPlaceObject("", "", "", which.split("\\|")[1], which.split("\\|")[2],
                        which.split("\\|")[3], currentAddress, true));

            } else if (which.equals("gettaxislist")) {

                try {
                    JSONArray array = new JSONArray(response);

                    List<TaxiObject> taxiObjectList = new ArrayList<>();
                    TaxiObject taxiObject;
                    // During a trip, every drawn taxi is removed first, so the whole list is
                    // rebuilt from this reply.
                    if (Passenger.TTransitInfo.id > 0) {
                        removeTaxiLists();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String coord = jsonObject.getString("coord");
                        // Entries whose coord has no comma are skipped.
                        if (coord.contains(",")) {
                            String bearing = "0.0";
                            // A missing or null bearing defaults to "0.0".
                            if (!jsonObject.isNull("bearing")) {
                                bearing = jsonObject.getString("bearing");
                            }
                            String car_mode = jsonObject.getString("car_mode");
                            String taxi_id = jsonObject.getString("id");
                            String status = jsonObject.getString("status");
                            String service_type = jsonObject.getString("service_type");
                            JSONArray stepsJSONArray = new JSONArray("[]");
                            // Route legs are kept only when no trip exists; during a trip every
                            // taxi gets an empty steps array.
                            if (Passenger.TTransitInfo.id == 0 && jsonObject.optJSONObject("steps") != null && jsonObject.getJSONObject("steps").has("legs")) {
                                stepsJSONArray = jsonObject.getJSONObject("steps").getJSONArray("legs");
                            }
                            int duration = 0;
                            // duration stays 0 when the reply has no steps object or no duration
                            // in it.
                            if (jsonObject.optJSONObject("steps") != null && jsonObject.getJSONObject("steps").has("duration"))
                                duration = jsonObject.getJSONObject("steps").getInt("duration");
                            taxiObject = new TaxiObject(this, bearing, taxi_id, car_mode, coord, status, service_type, isNight,
                                    stepsJSONArray, duration, googleMap, mapirMap, activeMapIndex);
                            taxiObjectList.add(taxiObject);
                            // While a trip is polled, the first reply after startTimer, or after
                            // each 30-tick reset, centres the camera on the first taxi with a
                            // usable coord, at zoom 15.
                            if (timerIsrunning && isFirstTimeToGetTaxiList) {
                                isFirstTimeToGetTaxiList = false;
                                changeMapCameraPosition(coord, 15);
                            }
                        }
                    }

                    //remove those cars from taxiList that have no steps in "taxiObjectList"
                    for (int i = taxiList.size() - 1; i >= 0; i--) {
                        boolean hasSteps = false;
                        TaxiObject itemOld = taxiList.get(i);
                        for (TaxiObject itemNew : taxiObjectList) {
                            if (itemOld.get_id() == itemNew.get_id()) {
                                if (itemNew.getStepList() != null && itemNew.getStepList().size() > 0) {
                                    hasSteps = true;
                                    break;
                                }
                            }
                        }

                        if (!hasSteps) {
                            final TaxiObject marker = taxiList.get(i);
                            marker.endAnimation();
                            if (marker.getMarker() != null) {
                                final Marker finalMarker = marker.getMarker();
                                // Google markers fade from alpha 1 to 0 over 300 ms and are
                                // removed when the fade ends; ir.map markers are removed at once.
                                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(finalMarker, "alpha", 1, 0f);
                                objectAnimator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        finalMarker.remove();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                objectAnimator.setDuration(300).start();

                            } else if (marker.getMarkerIr() != null) {
                                marker.getMarkerIr().remove();
                            }
                            taxiList.remove(i);
                        }
                    }

                    //animate a car if it has changed its coord and add the new cars
                    for (TaxiObject itemNew : taxiObjectList) {
                        boolean find = false;
                        for (TaxiObject itemOld : taxiList) {
                            if (itemOld.get_id() == itemNew.get_id()) {
                                // A known taxi is redrawn only when its coordinate changed and it
                                // is not mid-animation; otherwise its old data stays. Its markers
                                // are removed before animateTaxi draws it again.
                                if (!itemOld.getCoord().equals(itemNew.getCoord()) && !itemOld.getShouldAnimating()) {
                                    itemOld.setCoord(itemNew.getCoord());
                                    itemOld.setBearing(itemNew.getBearing());
                                    itemOld.setStepsList(itemNew.getStepsJSONArray());
                                    if (itemOld.getMarker() != null) {
                                        itemOld.getMarker().remove();
                                    }
                                    if (itemOld.getMarkerIr() != null) {
                                        itemOld.getMarkerIr().remove();
                                    }
                                    itemOld.animateTaxi();
                                }
                                find = true;
                            }
                        }
                        // An id not yet in taxiList is added and drawn.
                        if (!find) {
                            taxiList.add(itemNew);
                            itemNew.animateTaxi();
                        }
                    }

                } catch (JSONException e) {
                    if (which.equals("getAddress|" + mapCenter)) {
                        addressTxt.setText(getString(R.string.server_error_responding));
                    }
                    e.printStackTrace();
                }

            } else if (which.equals("getthistransitinfo")) {

                // The reply may be an object or an array; only an object is handled.
                Object json = new JSONTokener(response).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");
                    // Credit is read before the status, so every object reply refreshes the header
                    // and the driver form's credit below.
                    Passenger.TPassenger.credit = obj.getInt("credit");
                    if (status.equals("0")) {

                    } else if (status.equals("1")) {
                        Passenger.TTransitInfo.setAcceptedTransitInfo(response);
                        // When receive_alarm is "1", the ding plays and a driver-arrived dialog
                        // that cannot be cancelled is shown. Driver info is then fetched in either
                        // case, and its reply is handled in the getdriverinfo branch.
                        if (obj.getString("receive_alarm").equals("1")) {
                            playSound();
                            String text = getString(R.string.driver_arrived);
                            CustomInformationDialog dialog = new CustomInformationDialog(MapActivity.this, text);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                        httpHandler.getdriverinfo("getdriverinfo");
                    } else if (status.equals("2")) {
                        Passenger.TTransitInfo.setAcceptedTransitInfo(response);
                        Passenger.TTransitInfo.currentStatus = 2;
                        // This broadcast reaches the activity's own ResetMapBroadcastReceiver,
                        // which removes the driver form's cancel button.
                        Intent intent = new Intent("Map_broadcast_receiver");
                        intent.putExtra("action", ConstantsURL.RemoveDriverFormButtons);
                        sendBroadcast(intent);
                    } else if (status.equals("3")) {
                        Passenger.TTransitInfo.setAcceptedTransitInfo(response);
                        // A finished trip opens the rating screen; the driver form stops listening
                        // for new messages.
                        Intent intent = new Intent(MapActivity.this, RateActivity.class);
                        startActivity(intent);
                        if (driverFormFragment != null) {
                            ((DriverFormFragment) driverFormFragment).unregisterNewMsg();
                        }
                    } else if (status.equals("4")) {
                        Passenger.TTransitInfo.setAcceptedTransitInfo(response);
                        Intent intent = new Intent("Map_broadcast_receiver");
                        intent.putExtra("action", ConstantsURL.ResetEveryThing);
                        // When repealer starts with D or S, the route travels in the broadcast so
                        // that ResetMapBroadcastReceiver can restore the source pin, and the
                        // driver-cancel notice runs.
                        if (obj.getString("repealer").startsWith("D") || obj.getString("repealer").startsWith("S")) {
                            intent.putExtra("srcTitle", Passenger.TTransitInfo.srcTitle);
                            intent.putExtra("dstTitle", Passenger.TTransitInfo.dstTitle);
                            intent.putExtra("srcCoord", Passenger.TTransitInfo.srcCoord);
                            intent.putExtra("dstCoord", Passenger.TTransitInfo.dstCoord);
                            driverCanceledTransit();
                        }
                        sendBroadcast(intent);
                    }
                    refreshPassengerInfo();
                    if (driverFormFragment != null && Passenger.TTransitInfo.id > 0) {
                        ((DriverFormFragment) driverFormFragment).changeCreditAndPaymentMode();
                    }
                } else if (json instanceof JSONArray) {

                }
            } else if (which.equals("getdriverinfo")) {
                // Only a reply that arrives while no driver form is open swaps the forms and posts
                // the notification with id -9000. Later replies just update the stored driver
                // info.
                Passenger.TTransitInfo.setDriverInfo(response);
                if (driverFormFragment == null) {
                    remove2FormsAndOpenDriverForm();
                    ((ObnolixApplication) getApplication()).sendAcceptDriverNotification(-9000, Passenger.TTransitInfo.driverFName + " " + Passenger.TTransitInfo.driverLName
                            , Passenger.TTransitInfo.carName, Passenger.TTransitInfo.driverPelak);
                }
            } else if (which.equals("login")) {
                refreshPassengerInfo();
            }
        } catch (JSONException e) {

            if (which.equals("getAddress|" + mapCenter)) {
                addressTxt.setText(getString(R.string.server_error_responding));
            }
            e.printStackTrace();
        }
    }

    /**
     * Each call releases the previous MediaPlayer and stores a new one in mp. It vibrates for
     * 500 ms before playback starts.
     */
    void playSound() {
        if (mp != null) mp.release();
        mp = MediaPlayer.create(MapActivity.this, R.raw.dingsound);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        mp.start();
    }

    @Override
    public void getNullHttpResponse(String which) {

        // A null reply means no response arrived. Only a pending address lookup for the current
        // centre shows the connectivity hint.
        if (which.equals("getAddress|" + mapCenter)) {
            addressTxt.setText(getString(R.string.check_internet_access));
        }
    }

    /**
     * Button handler; it does nothing while the intro spotlight is up.
     */
    public void openMenu(View view) {
        if (spotLight != null && spotLight.isShown()) return;
        drawer.openDrawer(Gravity.RIGHT);
    }

    /**
     * Does nothing for null or comma-less input, so callers may pass coordinates that have been
     * cleared.
     */
    void changeMapCameraPosition(String latlng, int zoom) {
        if (latlng != null && latlng.contains(",")) {
            String[] latlngs = latlng.split(",");
            Double lat = Double.parseDouble(latlngs[0]);
            Double lng = Double.parseDouble(latlngs[1]);
            switch (activeMapIndex) {
                case 0:
                    CameraPosition pos = new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(
                            zoom).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
                    break;
                case 1:
                    mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(new ir.map.sdk_map.geometry.LatLng(lat, lng), 13));
                    break;
                default:
                    pos = new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(
                            zoom).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
                    break;
            }
        }
    }

    /**
     * Restores a running trip: the driver form goes on the sheet, the sheet rises, and the pins
     * are redrawn from TTransitInfo.
     */
    void retrieveTransit() {

        attachDriverFormFragment();
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    shouldAllowBack = true;
                    shouldGetAddress = false;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                shouldAllowBack = false;
            }
        });
        slideUpFormView();
        addMarkersOnMap();
    }

    void addMarkersOnMap() {
        switch (activeMapIndex) {
            case 0:
                addMarkersOnGoogleMap();
                break;
            case 1:
                addMarkersOnMapIr();
                break;
            default:
                addMarkersOnGoogleMap();
                break;
        }

    }

    /**
     * Draws the pins stored in TTransitInfo, frames source and destination, and hides the centre
     * pin and floating buttons, since no new pick is possible. The destination branch parses
     * srcCoord, so it expects a source to be set whenever a destination is.
     */
    void addMarkersOnGoogleMap() {
        Log.e("1213231131313", "addMarkersOnGoogleMap");
        floatingbuttonsLayout.setVisibility(View.INVISIBLE);
        centerImg.setVisibility(View.INVISIBLE);
        int widthAndHeight = convertDpToPixel(markersSize);
        if (Passenger.TTransitInfo.srcCoord != null) {
            MarkerOptions markerOptions = getMarkerOption(Passenger.TTransitInfo.srcCoord);
            if (markerOptions != null) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("src_marker", widthAndHeight, widthAndHeight)));
                srcMarker = googleMap.addMarker(markerOptions);
            }
        }
        if (Passenger.TTransitInfo.dstCoord != null) {
            MarkerOptions markerOptions = getMarkerOption(Passenger.TTransitInfo.dstCoord);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dst_marker", widthAndHeight, widthAndHeight)));
            dstMarker = googleMap.addMarker(markerOptions);

            String srcCoord = Passenger.TTransitInfo.srcCoord;
            String[] latlngs = srcCoord.split(",");
            double lat1 = Double.parseDouble(latlngs[0]);
            double lng1 = Double.parseDouble(latlngs[1]);
            String dstCoord = Passenger.TTransitInfo.dstCoord;
            latlngs = dstCoord.split(",");
            double lat2 = Double.parseDouble(latlngs[0]);
            double lng2 = Double.parseDouble(latlngs[1]);
            int zoomlevel = (int) calculateZoomLevelBetween2Points(lat1, lng1, lat2, lng2);
            CameraPosition pos = new CameraPosition.Builder().target(new LatLng((lat1 + lat2) / 2, (lng1 + lng2) / 2)).zoom(
                    zoomlevel).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
            floatingbuttonsLayout.setVisibility(View.INVISIBLE);
            centerImg.setVisibility(View.INVISIBLE);

        }
        if (Passenger.TTransitInfo.dst2Coord != null) {
            MarkerOptions markerOptions = getMarkerOption(Passenger.TTransitInfo.dst2Coord);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dst2_marker", widthAndHeight, widthAndHeight)));
            dst2Marker = googleMap.addMarker(markerOptions);
            floatingbuttonsLayout.setVisibility(View.INVISIBLE);
            centerImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * ir.map version of addMarkersOnGoogleMap. Like it, the destination branch parses srcCoord to
     * frame the pair.
     */
    void addMarkersOnMapIr() {
        floatingbuttonsLayout.setVisibility(View.INVISIBLE);
        centerImg.setVisibility(View.INVISIBLE);
        int widthAndHeight = convertDpToPixel(markersSize);
        if (Passenger.TTransitInfo.srcCoord != null) {
            ir.map.sdk_map.annotations.MarkerOptions markerOptionsIr = getMarkerOptionIr(Passenger.TTransitInfo.srcCoord);
            if (markerOptionsIr != null) {
                markerOptionsIr.setIcon(iconFactory.fromBitmap(resizeMapIcons("src_marker", widthAndHeight, widthAndHeight)));
                srcMarkerIr = mapirMap.addMarker(markerOptionsIr);
            }
        }
        if (Passenger.TTransitInfo.dstCoord != null) {
            ir.map.sdk_map.annotations.MarkerOptions markerOptionsIr = getMarkerOptionIr(Passenger.TTransitInfo.dstCoord);
            if (markerOptionsIr != null) {
                markerOptionsIr.setIcon(iconFactory.fromBitmap(resizeMapIcons("dst_marker", widthAndHeight, widthAndHeight)));
                dstMarkerIr = mapirMap.addMarker(markerOptionsIr);
            }

            String srcCoord = Passenger.TTransitInfo.srcCoord;
            String[] latlngs = srcCoord.split(",");
            double lat1 = Double.parseDouble(latlngs[0]);
            double lng1 = Double.parseDouble(latlngs[1]);
            String dstCoord = Passenger.TTransitInfo.dstCoord;
            latlngs = dstCoord.split(",");
            double lat2 = Double.parseDouble(latlngs[0]);
            double lng2 = Double.parseDouble(latlngs[1]);
            int zoomlevel = (int) calculateZoomLevelBetween2Points(lat1, lng1, lat2, lng2);
            mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(new ir.map.sdk_map.geometry.LatLng((lat1 + lat2) / 2, (lng1 + lng2) / 2), zoomlevel));
            floatingbuttonsLayout.setVisibility(View.INVISIBLE);
            centerImg.setVisibility(View.INVISIBLE);

        }
        if (Passenger.TTransitInfo.dst2Coord != null) {
            ir.map.sdk_map.annotations.MarkerOptions markerOptionsIr = getMarkerOptionIr(Passenger.TTransitInfo.dst2Coord);
            if (markerOptionsIr != null) {
                markerOptionsIr.setIcon(iconFactory.fromBitmap(resizeMapIcons("dst2_marker", widthAndHeight, widthAndHeight)));
                dst2MarkerIr = mapirMap.addMarker(markerOptionsIr);
            }
            floatingbuttonsLayout.setVisibility(View.INVISIBLE);
            centerImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the horizontal strip of saved paths and places; taps come back through
     * pathPlaceSelectedFromList.
     */
    void showPathPlacesList() {
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL);
        pathAndPlRecy.addItemDecoration(itemDecoration);

        pathPlaceAdapter = new PathPlaceAdapter(this, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pathAndPlRecy.setLayoutManager(linearLayoutManager);
        pathAndPlRecy.setAdapter(pathPlaceAdapter);
    }

    /**
     * Works like getAddress, but for a given coordinate and a caller-chosen key, so the reply goes
     * to the startPosStr or endPosStr branch of getHttpResponse.
     */
    void getAddressOfRecievedLocationsFromTheOtherApps(String key, String latlng) {
        hasValidAddress = false;
        addressTxt.setText(getString(R.string.please_wait));
        RequestBody formBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("latlng", latlng)
                .addFormDataPart("action", "128f0b8eec4d6b1940a5a25b777501fb")
                .build();
        httpHandler.sendRequest(key, ConstantsURL.dingGetAddressURL, formBody);
    }

    /**
     * Serves both the Google and the ir.map idle listeners. Taxis are fetched while srcMarker is
     * null, and srcMarker stays null on the ir.map map because only the ir.map markers are set
     * there. The address is fetched only when shouldGetAddress allows it.
     */
    @Override
    public void onCameraIdle() {
        if (srcMarker == null)
            getTaxisList(mapCenter);
        if (shouldGetAddress) getAddress();

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Tracks the centre on every change, so mapCenter is current when the camera goes idle.
        mapCenter = String.valueOf(cameraPosition.target.latitude)
                + "," + String.valueOf(cameraPosition.target.longitude);
    }

    @Override
    public void onCameraChange(ir.map.sdk_map.camera.CameraPosition cameraPosition) {

        // The ir.map overload builds the same "lat,lng" format from the ir.map target.
        mapCenter = String.valueOf(cameraPosition.target.getLatitude())
                + "," + String.valueOf(cameraPosition.target.getLongitude());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy, so inflated text views use its configured
        // fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Opens address search with the current centre. The result returns under 1000, and
     * onActivityResult moves the camera to the chosen latLng.
     */
    public void searchAddress(View view) {
        if (spotLight != null && spotLight.isShown()) return;
        Intent searchAddressIntent = new Intent(MapActivity.this, SearchAddressActivity.class);
        searchAddressIntent.putExtra("mapCenter", mapCenter);
        startActivityForResult(searchAddressIntent, 1000);
    }

    /**
     * Polls taxis around the trip's source every 10 s, starting 10 s after scheduling. Each tick
     * increments taxiTimerSecond; at 30 it resets and lets the next reply centre the camera, so
     * recentring recurs about every 300 s. Once the trip id is back to 0, a tick cancels the
     * timer.
     */
    void startTimer() {
        taxiTimerSecond = 0;
        isFirstTimeToGetTaxiList = true;
        timerIsrunning = true;
        timer = new Timer();
        scanTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread. Posting to timeHandler, which is
                // created with the activity on the main thread, moves the map and network calls
                // back to the UI thread.
                timeHandler.post(new Runnable() {
                    public void run() {
                        if (Passenger.TTransitInfo.id > 0) {
                            if (taxiTimerSecond == 30) {
                                isFirstTimeToGetTaxiList = true;
                                taxiTimerSecond = 0;
                            }
                            taxiTimerSecond++;
                            getTaxisList(Passenger.TTransitInfo.srcCoord);
                        } else {
                            cancelTimer();
                        }
                    }
                });
            }
        };
        timer.schedule(scanTask, 10000, 10000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so startTimer always builds a new one;
     * timerIsrunning guards against cancelling twice.
     */
    void cancelTimer() {
        if (timer != null && timerIsrunning) {
            timer.cancel();
            timerIsrunning = false;
            isFirstTimeToGetTaxiList = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling restarts on return to the screen when a trip with a source is active and no
        // timer is running.
        if (Passenger.TTransitInfo.id > 0 && !timerIsrunning && Passenger.TTransitInfo.srcCoord != null) {
            startTimer();
        }
        // When the passenger's names are not loaded, the language is applied again and a login is
        // sent with the stored credentials; its reply (key "login") refreshes the header.
        if (Passenger.TPassenger.fName == null || Passenger.TPassenger.lName == null) {
            ((ObnolixApplication) getApplication()).changeLanguage(MapActivity.this);
            String tel = SharedPreferencesManager.readTel();
            String pass = SharedPreferencesManager.readPass();
            httpHandler.tryToLoginPassenger(tel, pass);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            case 5000:
                refreshPassengerInfo();
                break;
            case 6000:
                refreshPassengerInfo();
                break;
            case 1000:
                // On the ir.map map, the move to the searched point is delayed by 1500 ms through
                // changeCameraPositionAfterDelay; on the Google map it happens at once.
                if (resultCode == RESULT_OK) {
                    if (activeMapIndex == 1) {
                        changeCameraPositionAfterDelay(data.getStringExtra("latLng"), 15);
                    } else {
                        changeMapCameraPosition(data.getExtras().getString("latLng"), 15);
                    }
                }
                break;

            case 4000:
                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.closeDrawer(Gravity.RIGHT);
                }
                if (resultCode == RESULT_OK) {
                    // A saved path replaces the route: the old pins are removed while srcCoord
                    // still holds the old source, the trip info is reset, both ends are copied in,
                    // and Form1 reopens with new pins.
                    if (data.getBooleanExtra("isPath", false)) {
                        removeMarkersFromMap();
                        Passenger.TTransitInfo.resetTTransitInfo();
                        Passenger.TTransitInfo.srcTitle = data.getStringExtra("srcTitle");
                        Passenger.TTransitInfo.dstTitle = data.getStringExtra("dstTitle");
                        Passenger.TTransitInfo.srcCoord = data.getStringExtra("srcCoord");
                        Passenger.TTransitInfo.dstCoord = data.getStringExtra("dstCoord");
                        removeAllFormsAndAttachForm1();
                    } else {
                        if (activeMapIndex == 1) {
                            // On the ir.map map, the place is applied after 1500 ms. If a source
                            // is pinned without a destination, the place becomes the destination:
                            // mapCenter and currentAddress take its values and addMarker runs as
                            // if the pin had been tapped.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    changeMapCameraPosition(data.getStringExtra("latLng"), 15);
                                    if (srcMarkerIr != null && dstMarkerIr == null) {
                                        mapCenter = data.getStringExtra("latLng");
                                        currentAddress = data.getStringExtra("address");
                                        addMarker(centerImg);
                                    }
                                }
                            }, 1500);
                        } else {
                            changeMapCameraPosition(data.getStringExtra("latLng"), 15);
                            if (srcMarker != null && dstMarker == null) {
                                mapCenter = data.getStringExtra("latLng");
                                currentAddress = data.getStringExtra("address");
                                addMarker(centerImg);
                            }
                        }
                    }

                    // The path/place strip is refreshed on any result from that screen.
                    if (pathPlaceAdapter != null) pathPlaceAdapter.notifyPathPlacesAdapter();
                } else {
                    if (pathPlaceAdapter != null) pathPlaceAdapter.notifyPathPlacesAdapter();
                }
                break;

            // The answer to the location-settings dialog raised in startLocationUpdates; OK
            // retries the updates, cancel leaves location off.
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i("tag", "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("tag", "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    /**
     * Applies changeMapCameraPosition after 1500 ms on the main thread.
     */
    void changeCameraPositionAfterDelay(String latLng, int zoom) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                changeMapCameraPosition(latLng, zoom);
            }
        }, 1500);
    }

    /**
     * A path replaces the whole route. The old pins are removed while srcCoord is still set, the
     * trip info is reset, both ends are copied in, and Form1 reopens. A place only moves the
     * camera, and becomes the destination when a source is pinned without one.
     */
    @Override
    public void pathPlaceSelectedFromList(PathPlaceObject pathPlaceObject) {
        if (pathPlaceObject.getIsPath()) {
            removeMarkersFromMap();
            Passenger.TTransitInfo.resetTTransitInfo();
            Passenger.TTransitInfo.srcTitle = pathPlaceObject.getSrcTitle();
            Passenger.TTransitInfo.dstTitle = pathPlaceObject.getDstTitle();
            Passenger.TTransitInfo.srcCoord = pathPlaceObject.getSrcCoord();
            Passenger.TTransitInfo.dstCoord = pathPlaceObject.getDstCoord();
            removeAllFormsAndAttachForm1();
        } else {
            changeMapCameraPosition(pathPlaceObject.getLatLng(), 15);
            if (activeMapIndex == 1) {
                if (srcMarkerIr != null && dstMarkerIr == null) {
                    mapCenter = pathPlaceObject.getLatLng();
                    currentAddress = pathPlaceObject.getAddress();
                    addMarker(centerImg);
                }
            } else {
                if (srcMarker != null && dstMarker == null) {
                    mapCenter = pathPlaceObject.getLatLng();
                    currentAddress = pathPlaceObject.getAddress();
                    addMarker(centerImg);
                }
            }
        }
    }

    /**
     * Hides the path/place strip when asked. slideUpSearchView reads its visibility to choose how
     * far the search bar moves.
     */
    @Override
    public void shouldRemovePathPlacesList(boolean shouldRemove) {
        if (shouldRemove) {
            pathesView.setVisibility(View.GONE);
        } else {
            pathesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps whatever form is open for a fresh Form1 built from TTransitInfo. The sheet collapses,
     * then on COLLAPSED every form is removed, Form1 is attached, the pins are redrawn, and the
     * sheet rises again.
     */
    void removeAllFormsAndAttachForm1() {
        shouldAllowBack = false;
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    shouldGetAddress = true;
                    deAttachAndRemoveThreeForms();
                    attachForm1();
                    addMarkersOnMap();
                    sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onStateChanged(@NonNull View bottomSheet, int newState) {
                            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                shouldAllowBack = true;
                                shouldGetAddress = false;
                            }
                        }

                        @Override
                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                            shouldAllowBack = false;
                        }
                    });
                    slideUpFormView();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                shouldAllowBack = false;
            }
        });
        // The sheet is sent to EXPANDED first, so the following COLLAPSED request is a change of
        // state, which is what the callback above waits for.
        slideDownSearchView();
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest location of the batch is kept; updateLocationUI decides whether
                // to act on it.
                mCurrentLocation = locationResult.getLastLocation();
                updateLocationUI();

            }
        };
    }

    /**
     * Sets up a high accuracy location request with a 10 second interval and a
     * 5 second fastest interval.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build
     * a {@link LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Checks the location settings and then requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // Settings are satisfied, so updates are requested on the calling thread's
                        // looper, which is the main thread for the callers here.
                        Log.i("tag", "All location settings are satisfied.");

                        //noinspection MissingPermission
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());

                        // Acts at once on a fix that is already known.
                        updateLocationUI();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failures from the settings client are ApiExceptions. RESOLUTION_REQUIRED
                        // opens the system dialog, whose answer arrives in onActivityResult as
                        // REQUEST_CHECK_SETTINGS.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i("tag", "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the
                                    // result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(MapActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("tag", "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Toast.makeText(MapActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        updateLocationUI();
                    }
                });
    }

    /**
     * Acts on the first fix only when changeCameraPosition is true. The camera moves there at zoom
     * 15 (unless the map is not ready yet) and updates stop, so a later fix needs showMyLocation.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null && changeCameraPosition) {
            switch (activeMapIndex) {
                case 0:
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(
                            new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())).zoom(
                            15).build();
                    if (googleMap != null)
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    break;
                case 1:
                    if (mapirMap != null)
                        mapirMap.animateCamera(ir.map.sdk_map.camera.CameraUpdateFactory.newLatLngZoom(
                                new ir.map.sdk_map.geometry.LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 15));
                    break;
                default:
                    cameraPosition = new CameraPosition.Builder().target(
                            new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())).zoom(
                            15).build();
                    if (googleMap != null)
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    break;
            }
            stopLocationUpdates();
            Intent startIntent = getIntent();
            // When only endPosStr was passed in, the fresh fix becomes the start of the route and
            // the startPosStr lookup chain begins.
            if (!startIntent.hasExtra("startPosStr") && startIntent.hasExtra("endPosStr")) {
                String location = mCurrentLocation.getLatitude() + "," + mCurrentLocation.getLongitude();
                getAddressOfRecievedLocationsFromTheOtherApps("startPosStr|" + location + "|" + startIntent.getStringExtra("endPosStr"),
                        location);
            }
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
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
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the fine location permission.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        // On a grant, updates start and, if the Google map exists, the location dot is turned on;
        // a denial leaves the map without location.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
                if (googleMap != null)
                    googleMap.setMyLocationEnabled(true);
            } else {
            }
        }
    }

    /**
     * Button handler that flips between day and night and applies the change.
     */
    public void changeMapStyle(View view) {
        isNight = !isNight;
        changeMapStyle();
    }

    /**
     * Style files apply only to the Google map (googleMap stays null on the ir.map map). Taxi
     * icons are also switched to match day or night.
     */
    void changeMapStyle() {
        if (isNight) {
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.night);
            if (googleMap != null) googleMap.setMapStyle(style);
        } else {
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.daystyle);
            if (googleMap != null) googleMap.setMapStyle(style);
        }
        changeTaxiListCars();
    }

    /**
     * getMarker() is the Google marker of each taxi, null on the ir.map map. Rotation comes from
     * its bearing string parsed as a float.
     */
    void changeTaxiListCars() {
        for (TaxiObject taxiObject : taxiList) {
            taxiObject.setNight(isNight);
            if (taxiObject.getMarker() != null)
                taxiObject.getMarker().setRotation(Float.parseFloat(taxiObject.getBearing()));
            taxiObject.changeMarkerIcon();
        }
    }

    /**
     * Removes the markers of the map in use and empties the list, so the next taxi reply redraws
     * from scratch.
     */
    void removeTaxiLists() {
        switch (activeMapIndex) {
            case 0:
                for (int i = 0; i < taxiList.size(); i++) {
                    if (taxiList.get(i).getMarker() != null) {
                        taxiList.get(i).getMarker().remove();
                    }
                }
                break;
            case 1:
                for (int i = 0; i < taxiList.size(); i++) {
                    if (taxiList.get(i).getMarkerIr() != null) {
                        taxiList.get(i).getMarkerIr().remove();
                    }
                }
                break;
            default:
                for (int i = 0; i < taxiList.size(); i++) {
                    if (taxiList.get(i).getMarker() != null) {
                        taxiList.get(i).getMarker().remove();
                    }
                }
                break;
        }
        taxiList.clear();
    }

    /**
     * Traffic is a Google-only layer. On the ir.map map the flag still flips, but nothing is
     * drawn.
     */
    public void showTraffic(View view) {
        switch (activeMapIndex) {
            case 0:
                googleMap.setTrafficEnabled(!isTrafficEnabled);
                break;
            case 1:
                break;
            default:
                googleMap.setTrafficEnabled(!isTrafficEnabled);
                break;
        }
        isTrafficEnabled = !isTrafficEnabled;
    }

    /**
     * Clearing the last fix and setting changeCameraPosition makes the next fix recentre the
     * camera, after which updates stop again.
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
     * Switches from Form1 to Form2 in two sheet moves: collapse first, then on COLLAPSED attach
     * Form2, wait for its layout, and expand.
     */
    @Override
    public void openForm2() {
        shouldAllowBack = false;
        slideDownFormView();
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    attachForm2();
                    containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < 16) {
                                containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            slideUpFormView();
                        }
                    });
                    // This callback replaces the outer one before the expand starts, so it is the
                    // one that handles reaching EXPANDED.
                    sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onStateChanged(@NonNull View bottomSheet, int newState) {
                            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                shouldAllowBack = true;
                            }
                        }

                        @Override
                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                            shouldAllowBack = false;
                        }
                    });
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                shouldAllowBack = false;
            }
        });
    }

    /**
     * Shows Form2, hiding the current form. A new Form2 gets an empty arguments bundle.
     */
    void attachForm2() {
        ft = fm.beginTransaction();

        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        if (form2Fragment != null) {
            ft.show(form2Fragment);
        } else {
            form2Fragment = new Form2Fragment();
            Bundle bundle = new Bundle();
            form2Fragment.setArguments(bundle);
            ft.add(R.id.container, form2Fragment, "form2Fragment");
        }

        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
        }
        currentFragment = form2Fragment;
    }

    /**
     * Form1's own back action runs the same logic as the hardware back key.
     */
    @Override
    public void onbackPressToRemoveForm1() {
        onBackPressed();
    }

    /**
     * Enters second-destination picking. The centre pin and floating buttons return with the dst2
     * pin, address lookups resume, and the sheet collapses. Back is allowed again once it reaches
     * COLLAPSED.
     */
    @Override
    public void closeForm2() {
        shouldSelectDst2 = true;
        shouldGetAddress = true;
        selectMarkerButton.setText(getString(R.string.verify_dst2));
        setCenterImageByLang("dst2_marker");
        floatingbuttonsLayout.setVisibility(View.VISIBLE);
        centerImg.setVisibility(View.VISIBLE);
        slideDownFormView();
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    shouldAllowBack = true;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                shouldAllowBack = false;
            }
        });
    }

    /**
     * Removes the second-destination pin of the map in use and clears its coordinate and title
     * from the trip info.
     */
    @Override
    public void removeDst2Marker() {
        switch (activeMapIndex) {
            case 0:
                if (dst2Marker != null) {
                    dst2Marker.remove();
                    dst2Marker = null;
                }
                break;
            case 1:
                if (dst2MarkerIr != null) {
                    dst2MarkerIr.remove();
                    dst2MarkerIr = null;
                }
                break;
            default:
                if (dst2Marker != null) {
                    dst2Marker.remove();
                    dst2Marker = null;
                }
                break;
        }
        Passenger.TTransitInfo.dst2Coord = null;
        Passenger.TTransitInfo.dst2Title = null;
    }

    /**
     * Shows an indefinite connectivity snackbar. Retry calls retryRequest on Form1 or Form2,
     * according to fragmentName ("fragmentForm1" or "fragmentForm2").
     */
    @Override
    public void showRefreshSnakeBar(String fragmentName) {
        isShowingInternetSnakeBar = true;
        internetSnackbar = Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isShowingInternetSnakeBar = false;
                        if (fragmentName.equals("fragmentForm1")) {
                            if (form1Fragment != null) {
                                ((Form1Fragment) form1Fragment).retryRequest();
                            }
                        } else if (fragmentName.equals("fragmentForm2") && form2Fragment != null) {
                            ((Form2Fragment) form2Fragment).retryRequest();
                        }
                    }
                });
        internetSnackbar.setActionTextColor(Color.YELLOW);
        ((TextView) internetSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        internetSnackbar.show();
    }

    /**
     * This two-argument form always retries on the driver form.
     */
    @Override
    public void showRefreshSnakeBar(String fragmentName, String message) {
        isShowingInternetSnakeBar = true;
        internetSnackbar = Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isShowingInternetSnakeBar = false;
                        if (driverFormFragment != null) {
                            ((DriverFormFragment) driverFormFragment).retryRequest();
                        }
                    }
                });
        internetSnackbar.setActionTextColor(Color.YELLOW);
        ((TextView) internetSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        internetSnackbar.show();
    }

    @Override
    public void showSnakeBarMessage(String message) {
        // Skipped while the connectivity snackbar is shown, so it is not covered. The text is
        // centred with setTextAlignment on API 23 and above, and with gravity below that.
        if (!isShowingInternetSnakeBar) {
            Snackbar snackbar = Snackbar.make(parentContent, message, Snackbar.LENGTH_LONG);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            if (Build.VERSION.SDK_INT >= 23) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * On "change_lang", relabels the menu, the header, the forms, the placed pins and the centre
     * image, using the tag setCenterImageByLang stored on the image.
     */
    public class ChangeLangBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            menuAdapter.changedLang();
            refreshPassengerInfo();
            if (form2Fragment != null) {
                ((Form2Fragment) form2Fragment).changedLang();
            }
            if (form1Fragment != null) {
                ((Form1Fragment) form1Fragment).changedLang();
            }
            if (driverFormFragment != null) {
                ((DriverFormFragment) driverFormFragment).changedLang();
            }
            int localeTag = SharedPreferencesManager.read("localetag", 0);
            String tag = (String) centerImg.getTag();

            switch (activeMapIndex) {
                case 0:
                    setMarkersIconOnGoogleMap();
                    break;
                case 1:
                    setMarkersIconOnMapIr();
                    break;
                default:
                    setMarkersIconOnGoogleMap();
                    break;
            }

            if (localeTag != 0) {
                int resourceIDForImage = getResources().getIdentifier("en_" + tag, "drawable", getPackageName());
                centerImg.setImageDrawable(getResources().getDrawable(resourceIDForImage));
            } else {
                int resourceIDForImage = getResources().getIdentifier(tag,
                        "drawable", getPackageName());
                centerImg.setImageDrawable(getResources().getDrawable(resourceIDForImage));
            }
            // "dst2_marker" also contains "dst", so dst2 is tested before dst.
            if (tag.contains("src")) {
                selectMarkerButton.setText(getString(R.string.verify_src));
            } else if (tag.contains("dst2")) {
                selectMarkerButton.setText(getString(R.string.verify_dst2));
            } else if (tag.contains("dst")) {
                selectMarkerButton.setText(getString(R.string.verify_dst));
            }

        }
    }

    /**
     * Handles "Map_broadcast_receiver" intents by their action extra: full reset, removing the
     * driver form's buttons, fetching driver info, the arrival alarm, the driver-cancel notice, or
     * closing this screen.
     */
    public class ResetMapBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras().getString("action").equals(ConstantsURL.ResetEveryThing)) {
                if (driverFormFragment != null) {
                    ((DriverFormFragment) driverFormFragment).unregisterNewMsg();
                }
                // Markers are removed before the reset, because removing the source marker
                // recentres the camera on srcCoord.
                removeMarkersFromMap();
                Passenger.TTransitInfo.resetTTransitInfo();
                // When the broadcast carries the route, the source pin is restored and destination
                // picking resumes at the old destination.
                if (intent.getExtras() != null && intent.getExtras().containsKey("srcCoord")) {
                    Passenger.TTransitInfo.srcTitle = intent.getExtras().getString("srcTitle");
                    Passenger.TTransitInfo.dstTitle = intent.getExtras().getString("dstTitle");
                    Passenger.TTransitInfo.srcCoord = intent.getExtras().getString("srcCoord");
                    Passenger.TTransitInfo.dstCoord = intent.getExtras().getString("dstCoord");
                    addMarkersOnMapAfterCancelTransitByDriver();
                }
                removeAllForms();

            } else if (intent.getExtras().getString("action").equals(ConstantsURL.RemoveDriverFormButtons)) {
                if (driverFormFragment != null) {
                    ((DriverFormFragment) driverFormFragment).removeCancellButtonDriverForm();
                }
            } else if (intent.getExtras().getString("action").equals(ConstantsURL.GetDriverInfo)) {
                httpHandler.getdriverinfo("getdriverinfo");
            } else if (intent.getExtras().getString("action").equals("receive_alarm")) {
                playSound();
                String text = getString(R.string.driver_arrived);
                CustomInformationDialog dialog = new CustomInformationDialog(MapActivity.this, text);
                dialog.setCancelable(false);
                dialog.show();
            } else if (intent.getExtras().getString("action").equals(ConstantsURL.DriverCanceledTransit)) {
                driverCanceledTransit();
            } else if (intent.getExtras().getString("action").equals(ConstantsURL.CloseMapActivity)) {
                finish();
            }
        }
    }

    /**
     * Puts the source pin back and returns to destination picking at the old destination. The
     * destination is then cleared, so it must be confirmed again.
     */
    void addMarkersOnMapAfterCancelTransitByDriver() {
        int widthAndHeight = convertDpToPixel(markersSize);
        if (Passenger.TTransitInfo.srcCoord != null) {
            switch (activeMapIndex) {
                case 0:
                    MarkerOptions markerOptions = getMarkerOption(Passenger.TTransitInfo.srcCoord);
                    if (markerOptions != null) {
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("src_marker", widthAndHeight, widthAndHeight)));
                        srcMarker = googleMap.addMarker(markerOptions);
                    }
                    break;
                case 1:
                    ir.map.sdk_map.annotations.MarkerOptions markerOptionsIr = getMarkerOptionIr(Passenger.TTransitInfo.srcCoord);
                    if (markerOptionsIr != null) {
                        markerOptionsIr.setIcon(iconFactory.fromBitmap(resizeMapIcons("src_marker", widthAndHeight, widthAndHeight)));
                        srcMarkerIr = mapirMap.addMarker(markerOptionsIr);
                    }
                    break;
                default:
                    markerOptions = getMarkerOption(Passenger.TTransitInfo.srcCoord);
                    if (markerOptions != null) {
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("src_marker", widthAndHeight, widthAndHeight)));
                        srcMarker = googleMap.addMarker(markerOptions);
                    }
                    break;
            }


        }

        if (Passenger.TTransitInfo.dstCoord != null) {
            // changeMapCameraPosition runs before dstCoord is cleared, because it reads it.
            changeMapCameraPosition(Passenger.TTransitInfo.dstCoord, 15);
            selectMarkerButton.setText(getString(R.string.verify_dst));
            setCenterImageByLang("dst_marker");
            floatingbuttonsLayout.setVisibility(View.VISIBLE);
            centerImg.setVisibility(View.VISIBLE);
            Passenger.TTransitInfo.dstTitle = null;
            Passenger.TTransitInfo.dstCoord = null;
        }
    }

    /**
     * Broadcasts "notcloseMapActivity" with "closeEditTransitActivity", plays the ding and stops
     * polling. It then shows a notice that cannot be cancelled; its OK broadcasts "ChangeCallTaxi"
     * with "finish".
     */
    void driverCanceledTransit() {
        Intent intent = new Intent("Map_broadcast_receiver");
        intent.putExtra("action", "notcloseMapActivity");
        intent.putExtra("actionEdit", "closeEditTransitActivity");
        sendBroadcast(intent);
        playSound();
        cancelTimer();
        CustomInformationDialog dialog = new CustomInformationDialog(MapActivity.this, getString(R.string.driver_canceled));
        dialog.setCancelable(false);
        dialog.show();
        dialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
            @Override
            public void okClicked() {
                Intent intent = new Intent("ChangeCallTaxi");
                intent.putExtra("action", "finish");
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Dispatches pin removal to the map in use.
     */
    void removeMarkersFromMap() {
        switch (activeMapIndex) {
            case 0:
                removeMarkersOnGoogleMap();
                break;
            case 1:
                removeMarkersOnMapIr();
                break;
            default:
                removeMarkersOnGoogleMap();
                break;
        }
    }

    /**
     * Pins are removed destination-first. Only when a source pin existed is the camera recentred
     * on srcCoord and the UI returned to source picking; callers reset TTransitInfo after this
     * call, because srcCoord is read here.
     */
    void removeMarkersOnGoogleMap() {
        if (dst2Marker != null) {
            dst2Marker.remove();
            dst2Marker = null;
        }
        if (dstMarker != null) {
            dstMarker.remove();
            dstMarker = null;
        }
        if (srcMarker != null) {
            srcMarker.remove();
            srcMarker = null;
            changeMapCameraPosition(Passenger.TTransitInfo.srcCoord, 15);
            selectMarkerButton.setText(getString(R.string.verify_src));
            setCenterImageByLang("src_marker");
            floatingbuttonsLayout.setVisibility(View.VISIBLE);
            centerImg.setVisibility(View.VISIBLE);
        }
    }

    void removeMarkersOnMapIr() {
        if (dst2MarkerIr != null) {
            dst2MarkerIr.remove();
            dst2MarkerIr = null;
        }
        if (dstMarkerIr != null) {
            dstMarkerIr.remove();
            dstMarkerIr = null;
        }
        if (srcMarkerIr != null) {
            srcMarkerIr.remove();
            srcMarkerIr = null;
            changeMapCameraPosition(Passenger.TTransitInfo.srcCoord, 15);
            selectMarkerButton.setText(getString(R.string.verify_src));
            setCenterImageByLang("src_marker");
            floatingbuttonsLayout.setVisibility(View.VISIBLE);
            centerImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the sheet, and on COLLAPSED removes every form with back and address lookups
     * re-enabled. The broadcast goes out at once, without waiting for the collapse.
     */
    void removeAllForms() {
        shouldAllowBack = false;
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    shouldAllowBack = true;
                    shouldGetAddress = true;

                    deAttachAndRemoveThreeFormsbeforOpenRateActivity();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                shouldAllowBack = false;
            }
        });
        slideDownFormView();
        Intent intent = new Intent("Map_broadcast_receiver");
        intent.putExtra("action", "notcloseMapActivity");
        intent.putExtra("actionEdit", "closeEditTransitActivity");
        sendBroadcast(intent);
    }

    /**
     * Same as deAttachAndRemoveThreeForms, except that Form1's request dialog is dismissed before
     * Form1 is removed. Each removal is its own transaction.
     */
    void deAttachAndRemoveThreeFormsbeforOpenRateActivity() {
        if (form1Fragment != null) {
            ((Form1Fragment) form1Fragment).dismissRequestDialog();
        }
        if (form2Fragment != null) {
            ft = fm.beginTransaction();
            ft.remove(form2Fragment);
            form2Fragment = null;
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
            }
        }
        if (form1Fragment != null) {
            ft = fm.beginTransaction();
            ft.remove(form1Fragment);
            form1Fragment = null;
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
            }
        }
        if (driverFormFragment != null) {
            ft = fm.beginTransaction();
            ft.remove(driverFormFragment);
            driverFormFragment = null;
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
            }
            // Removing the driver form also stops the taxi poll.
            cancelTimer();
        }
        currentFragment = null;
    }

    /**
     * Removes Form2, Form1 and the driver form, each only if present and each in its own
     * transaction. Removing the driver form also cancels the poll timer, and currentFragment ends
     * as null.
     */
    void deAttachAndRemoveThreeForms() {
        if (form2Fragment != null) {
            ft = fm.beginTransaction();
            ft.remove(form2Fragment);
            form2Fragment = null;
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
            }
        }
        if (form1Fragment != null) {
            ft = fm.beginTransaction();
            ft.remove(form1Fragment);
            form1Fragment = null;
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
            }
        }
        if (driverFormFragment != null) {
            ft = fm.beginTransaction();
            ft.remove(driverFormFragment);
            driverFormFragment = null;
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
            }
            cancelTimer();
        }
        currentFragment = null;
    }

    /**
     * Dismisses Form1's request dialog and collapses the sheet. On COLLAPSED, both pick forms are
     * removed, the driver form is attached and raised, and "ChangeCallTaxi" with "finish" is
     * broadcast. Back stays blocked after that call until a later callback allows it.
     */
    void remove2FormsAndOpenDriverForm() {
        if (form1Fragment != null) {
            ((Form1Fragment) form1Fragment).dismissRequestDialog();
        }
        shouldAllowBack = false;
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    deAttachAndRemoveForm2();
                    deAttachAndRemoveForm1();
                    attachDriverFormFragment();
                    slideUpFormView();
                    shouldAllowBack = false;
                    Intent intent = new Intent("ChangeCallTaxi");
                    intent.putExtra("action", "finish");
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                shouldAllowBack = false;
            }
        });
        slideDownFormView();
    }

    /**
     * Adds each filter's action and registers the three receivers. It is called from onMapReady,
     * so the map and markers exist when broadcasts arrive.
     */
    public void register() {

        registered = true;
        gcmFilter.addAction("GCM_MESSAGE");
        registerAppReceiver(gcmReceiver, gcmFilter);

        resetFilter.addAction("Map_broadcast_receiver");
        registerAppReceiver(resetMapBroadcastReceiver, resetFilter);

        changeLangFilter.addAction("change_lang");
        registerAppReceiver(changeLangBroadcastReceiver, changeLangFilter);
    }

    /**
     * Puts all three receivers through the same API 33+ flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Only broadcasts sent by this app are delivered
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The trip poll is cancelled here too, so a pending tick cannot run after the activity is
     * gone; the ding player and the location updates are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimer();
        if (mp != null) mp.release();
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        // unregisterReceiver throws for a receiver that was never registered, hence the flag
        // check.
        if (registered) {
            unregisterReceiver(resetMapBroadcastReceiver);
            unregisterReceiver(gcmReceiver);
            unregisterReceiver(changeLangBroadcastReceiver);
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; no call is placed unless the
     * user places it.
     */
    public void callToSupport(View view) {
        final YesNoDialog yesNoDialog = new YesNoDialog(this, getString(R.string.ask_call_poshtibani));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:02100000000"));
                startActivity(callIntent);
                yesNoDialog.dismiss();
            }

            @Override
            public void cancelClicked() {

            }
        });
        yesNoDialog.show();
    }

    /**
     * Reloads the icons of the placed Google pins at the current size, so they pick up the new
     * locale's drawables.
     */
    void setMarkersIconOnGoogleMap() {
        int widthAndHeight = convertDpToPixel(markersSize);
        if (srcMarker != null) {
            srcMarker.setIcon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("src_marker", widthAndHeight, widthAndHeight)));
        }
        if (dstMarker != null) {
            dstMarker.setIcon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dst_marker", widthAndHeight, widthAndHeight)));
        }
        if (dst2Marker != null) {
            dst2Marker.setIcon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dst2_marker", widthAndHeight, widthAndHeight)));
        }
    }

    /**
     * ir.map version of setMarkersIconOnGoogleMap.
     */
    void setMarkersIconOnMapIr() {
        int widthAndHeight = convertDpToPixel(markersSize);
        if (srcMarkerIr != null) {
            Icon icon = iconFactory.fromBitmap(resizeMapIcons("src_marker", widthAndHeight, widthAndHeight));
            srcMarkerIr.setIcon(icon);
        }
        if (dstMarkerIr != null) {
            Icon icon = iconFactory.fromBitmap(resizeMapIcons("dst_marker", widthAndHeight, widthAndHeight));
            dstMarkerIr.setIcon(icon);
        }
        if (dst2MarkerIr != null) {
            Icon icon = iconFactory.fromBitmap(resizeMapIcons("dst2_marker", widthAndHeight, widthAndHeight));
            dst2MarkerIr.setIcon(icon);
        }
    }

    /**
     * Spotlights one view. Each user click on a spotlight starts the next one in the chain
     * menuImage → searchIcon → centerImgSrc, and the chain ends there.
     */
    private void showIntro(View view, String usageId, String header, String body) {

        spotLight = new SpotlightView.Builder(this)
                .introAnimationDuration(400)
                .enableRevealAnimation(true)
                .performClick(true)
                .fadeinTextDuration(200)
                .setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/iransans.ttf"))
                .headingTvColor(Color.parseColor("#FFFFFF"))
                .headingTvSize(16)
                .headingTvText(header)
                .subHeadingTvColor(Color.parseColor("#ffffff"))
                .subHeadingTvSize(14)
                .subHeadingTvText(body)
                .maskColor(Color.parseColor("#dc000000"))
                .target(view)
                .lineAnimDuration(200)
                .lineAndArcColor(Color.parseColor("#1b426b"))
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .enableDismissAfterShown(false)
                .usageId(usageId) //UNIQUE ID
                .setListener(new SpotlightListener() {
                    @Override
                    public void onUserClicked(String s) {

                        if (s.equals("menuImage")) {
                            showIntro(searchIcon, "searchIcon", getString(R.string.pin_search_intro_header_str), getString(R.string.pin_search_intro_str));
                        } else if (s.equals("searchIcon")) {
                            showIntro(centerImg, "centerImgSrc", getString(R.string.pin_src_intro_header_str), getString(R.string.pin_src_intro_str));
                        }
                    }

                })
                .show();
    }

    /**
     * Any "GCM_MESSAGE" broadcast triggers a fetch of the current trip. The reply lands in the
     * getthistransitinfo branch of getHttpResponse, and exceptions are only logged.
     */
    public class GCMReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                httpHandler.getThisTransitInfo("getthistransitinfo");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
