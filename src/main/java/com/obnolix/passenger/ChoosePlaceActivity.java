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
import com.obnolix.passenger.custom.InsertPlaceCustomDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Picks a new favourite place: the user pans the map under the centre pin, each stop of the camera
 * asks the server for the address, and the select button pins the point and opens
 * InsertPlaceCustomDialog to name and save it. Back removes the pin first, then closes. A saved
 * place ends the screen with RESULT_OK so the places list reloads.
 */
public class ChoosePlaceActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, InsertPlaceCustomDialog.InsertPlaceInterface {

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
     * False while the last pin is placed (the place, or a path's destination), so camera moves don't
     * replace the address being saved.
     */
    Boolean shouldGetAddress = true;
    /**
     * "lat,lng" of the camera target, updated as the camera moves.
     */
    String mapCenter;
    GoogleMap googleMap;
    SupportMapFragment mapFragment;
    Marker placeMarker;
    String placeCoord, placeTitle;
    InsertPlaceCustomDialog insertPlaceCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.choose_on_map);
        hasValidAddress = false;
        mapCenter = "";
        httpHandler = new HttpHandler(this, this);
        addressTxt = findViewById(R.id.addressTxt);
        centerImg = findViewById(R.id.centerImg);
        selectMarkerButton = findViewById(R.id.selectMarkerButton);
        showFirstStep();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void showFirstStep() {
        selectMarkerButton.setText(getString(R.string.choose_place_str));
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
     * Pins the centre when the last reply gave it a usable address, and opens the dialog that names
     * and saves it.
     */
    public void addMarker(View view) {
        if (placeMarker != null)
            return;
        placeMarker = pin("dst_marker");
        if (placeMarker != null) {
            placeCoord = mapCenter;
            placeTitle = currentAddress;
            shouldGetAddress = false;
            centerImg.setVisibility(View.INVISIBLE);
            insertPlaceCustomDialog = new InsertPlaceCustomDialog(this, this, placeTitle, placeCoord);
            insertPlaceCustomDialog.show();
        }
    }

    /**
     * A marker with the given icon at the centre, or null while the centre has no usable address.
     */
    Marker pin(String iconName) {
        MarkerOptions markerOptions = hasValidAddress ? getMarkerOption(mapCenter) : null;
        if (markerOptions == null)
            return null;
        int px = convertDpToPixel(96);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(iconName, px, px)));
        return googleMap.addMarker(markerOptions);
    }

    /**
     * Removes a pin and returns the camera to it, so that point can be chosen again.
     */
    void unpin(Marker marker, String coord) {
        marker.remove();
        changeMapCameraPosition(coord, 15);
        centerImg.setVisibility(View.VISIBLE);
        shouldGetAddress = true;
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
        httpHandler.sendRequest("getAddress|" + mapCenter, ConstantsURL.dingGetAddressURL, requestBody);
    }

    @Override
    public void getHttpResponse(String requestAction, String json) {
        try {
            // Only the reply for the current centre; a late one for a point panned away from is dropped.
            if (requestAction.equals("getAddress|" + mapCenter)) {
                JSONObject jsonObject = new JSONObject(json);
                // index -1 marks a spot that can't be chosen.
                hasValidAddress = jsonObject.getInt("index") != -1;
                if (jsonObject.getString("status").equals("ok")) {
                    currentAddress = jsonObject.getString("title");
                    addressTxt.setText(currentAddress);
                }
            }
        } catch (JSONException e) {
            if (requestAction.equals("getAddress|" + mapCenter))
                addressTxt.setText(getString(R.string.server_error_responding));
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String requestAction) {
        if (requestAction.equals("getAddress|" + mapCenter))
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
     * The first back press removes the pin and resumes address lookups; only without a pin it
     * closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (placeMarker != null) {
            unpin(placeMarker, placeCoord);
            placeMarker = null;
            placeTitle = null;
            placeCoord = null;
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
        if (requestCode == 1000 && resultCode == RESULT_OK && shouldGetAddress)
            changeMapCameraPosition(data.getStringExtra("latLng"), 15);
    }

    /**
     * Called on every dismiss of the dialog, a save included (then pathInserted follows). The last
     * pin is removed, as with back, so the user can choose again.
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
