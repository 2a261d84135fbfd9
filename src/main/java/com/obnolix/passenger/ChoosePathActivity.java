package com.obnolix.passenger;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.obnolix.passenger.custom.InsertPathCustomDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Picks a new favourite path: the user pins a source, then a destination, each under the centre
 * pin with its address looked up when the camera stops. With both pinned, InsertPathCustomDialog
 * names and saves the path. Back removes the last pin first, then closes. A saved path ends the
 * screen with RESULT_OK so the paths list reloads.
 */
public class ChoosePathActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, InsertPathCustomDialog.InsertPathInterface {

    TextView addressTxt;
    ImageView centerImg;
    Button selectMarkerButton;
    String currentAddress;
    HttpHandler httpHandler;
    /**
     * True only while the latest address reply found a usable address (index not -1).
     */
    Boolean hasValidAddress;
    /**
     * False once the destination is pinned, so camera moves don't replace the address being saved.
     */
    Boolean shouldGetAddress = true;
    /**
     * "lat,lng" of the camera target, updated as the camera moves.
     */
    private String mapCenter;
    private GoogleMap googleMap;
    SupportMapFragment mapFragment;
    Marker srcMarker, dstMarker;
    String srcCoord, srcTitle, dstCoord, dstTitle;
    InsertPathCustomDialog insertPathCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.choose_on_map);
        hasValidAddress = false;
        mapCenter = "";
        httpHandler = new HttpHandler(this, this);
        addressTxt = (TextView) findViewById(R.id.addressTxt);
        centerImg = (ImageView) findViewById(R.id.centerImg);
        selectMarkerButton = (Button) findViewById(R.id.selectMarkerButton);
        showSourceStep();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void showSourceStep() {
        selectMarkerButton.setText(getString(R.string.verify_src));
        setCenterImageByLang("src_marker");
    }

    void showDestinationStep() {
        selectMarkerButton.setText(getString(R.string.verify_dst));
        setCenterImageByLang("dst_marker");
    }

    /**
     * A non-zero "localetag" picks the "en_" variant of the pin.
     */
    void setCenterImageByLang(String iconName) {
        centerImg.setTag(iconName);
        String name = SharedPreferencesManager.read("localetag", 0) != 0 ? "en_" + iconName : iconName;
        int resID = getResources().getIdentifier(name, "drawable", getPackageName());
        centerImg.setImageDrawable(getResources().getDrawable(resID));
    }

    /**
     * Pins the centre, when the last reply gave it a usable address, as the source and then as the
     * destination. The destination opens the dialog that names and saves the path.
     */
    public void addMarker(View view) {
        if (!hasValidAddress || dstMarker != null)
            return;
        MarkerOptions markerOptions = getMarkerOption(mapCenter);
        if (markerOptions == null)
            return;
        int px = convertDpToPixel(96);
        if (srcMarker == null) {
            srcCoord = mapCenter;
            srcTitle = currentAddress;
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("src_marker", px, px)));
            srcMarker = googleMap.addMarker(markerOptions);
            showDestinationStep();
        } else {
            dstCoord = mapCenter;
            dstTitle = currentAddress;
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dst_marker", px, px)));
            dstMarker = googleMap.addMarker(markerOptions);
            shouldGetAddress = false;
            centerImg.setVisibility(View.INVISIBLE);
            insertPathCustomDialog = new InsertPathCustomDialog(this, this, srcTitle, srcCoord, dstTitle, dstCoord);
            insertPathCustomDialog.show();
        }
    }

    public int convertDpToPixel(float dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Null for a text without a comma, such as the empty mapCenter before the first camera move.
     */
    private MarkerOptions getMarkerOption(String latlng) {
        if (!latlng.contains(","))
            return null;
        String[] latlngArray = latlng.split(",");
        return new MarkerOptions().position(new LatLng(Double.parseDouble(latlngArray[0]), Double.parseDouble(latlngArray[1])));
    }

    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        String name = SharedPreferencesManager.read("localetag", 0) != 0 ? "en_" + iconName : iconName;
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(name, "drawable", getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    void getAddress() {
        // Not valid until the reply for this centre arrives.
        hasValidAddress = false;
        addressTxt.setText(getString(R.string.please_wait));
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("latlng", mapCenter)
                .addFormDataPart("action", "128f0b8eec4d6b1940a5a25b777501fb")
                .build();
        httpHandler.sendRequest("getAddress", ConstantsURL.dingGetAddressURL, requestBody);
    }

    @Override
    public void getHttpResponse(String requestAction, String json) {
        try {
            if (requestAction.equals("getAddress")) {
                JSONObject jsonObject = new JSONObject(json);
                // index -1 marks a spot that can't be chosen.
                hasValidAddress = jsonObject.getInt("index") != -1;
                if (jsonObject.getString("status").equals("ok")) {
                    currentAddress = jsonObject.getString("title");
                    addressTxt.setText(currentAddress);
                }
            }
        } catch (JSONException e) {
            if (requestAction.equals("getAddress"))
                addressTxt.setText(getString(R.string.server_error_responding));
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String requestAction) {
        if (requestAction.equals("getAddress"))
            addressTxt.setText(getString(R.string.check_internet_access));
    }

    /**
     * latLng is "lat,lng"; texts without a comma are ignored.
     */
    void changeMapCameraPosition(String latLng, int zoom) {
        if (latLng == null || !latLng.contains(","))
            return;
        String[] latLngArr = latLng.split(",");
        CameraPosition cameraPosition = new CameraPosition.Builder().target(
                new LatLng(Double.parseDouble(latLngArr[0]), Double.parseDouble(latLngArr[1])))
                .zoom(zoom)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Each back press removes the last pin and returns the camera to it, so that point can be
     * chosen again; only without pins it closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (dstMarker != null) {
            dstMarker.remove();
            dstMarker = null;
            changeMapCameraPosition(dstCoord, 15);
            centerImg.setVisibility(View.VISIBLE);
            dstTitle = null;
            dstCoord = null;
            shouldGetAddress = true;
        } else if (srcMarker != null) {
            srcMarker.remove();
            srcMarker = null;
            changeMapCameraPosition(srcCoord, 15);
            srcTitle = null;
            srcCoord = null;
            showSourceStep();
        } else {
            finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnCameraChangeListener(this);
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,
                SharedPreferencesManager.read("isNight", false) ? R.raw.night : R.raw.daystyle));
        // Start where the map screen was, or at the default location without it.
        String start = getIntent().getStringExtra("mapCenter");
        LatLng latLng = new LatLng(35.685657, 51.421047);
        if (start != null && start.contains(",")) {
            String[] startArr = start.split(",");
            latLng = new LatLng(Double.parseDouble(startArr[0]), Double.parseDouble(startArr[1]));
        }
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
    }

    @Override
    public void onCameraIdle() {
        if (shouldGetAddress) getAddress();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        mapCenter = String.valueOf(cameraPosition.target.latitude) + "," + String.valueOf(cameraPosition.target.longitude);
    }

    public void searchAddress(View view) {
        Intent intent = new Intent(this, SearchAddressActivity.class);
        intent.putExtra("mapCenter", mapCenter);
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SearchAddressActivity returns the chosen point as "lat,lng" in "latLng".
        if (requestCode == 1000 && resultCode == RESULT_OK && dstMarker == null)
            changeMapCameraPosition(data.getStringExtra("latLng"), 15);
    }

    /**
     * Called on every dismiss of the dialog, a save included (then pathInserted follows). The
     * destination pin is removed, as with back, so the user can choose it again.
     */
    @Override
    public void canceledDialog() {
        onBackPressed();
    }

    @Override
    public void pathInserted() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
