/*
 * Represents one taxi drawn on either a Google map or an ir.map MapirMap, chosen by activeMapIndex
 * (1 selects MapirMap, any other value selects Google). The constructor parses the "lat,lng" coord
 * string, builds marker options for both map libraries, turns the JSON step list into stepList and
 * picks an icon through setMarkerOption. animateTaxi then adds the marker to the active map. On
 * Google with at least two steps, it fades the marker in and starts a Handler loop that advances
 * index and next along stepList every postDelay milliseconds. On each tick a ValueAnimator moves
 * the marker linearly between two neighbouring steps and rotates it using getPathBearing, and
 * endAnimation stops the animator and drops the Handler, which ends the loop at its next check.
 */
package com.obnolix.passenger.DataUtils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.map.sdk_map.annotations.Icon;
import ir.map.sdk_map.annotations.IconFactory;
import ir.map.sdk_map.maps.MapirMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiObject {

    /**
     * Google marker placed by animateTaxi; it stays null until then, so changeMarkerIcon on a
     * Google map needs animateTaxi to have run first.
     */
    private Marker marker;
    private MarkerOptions markerOption;
    /**
     * MapirMap marker placed by animateTaxiIr; it is null before that call.
     */
    private ir.map.sdk_map.annotations.Marker markerIr;
    private ir.map.sdk_map.annotations.MarkerOptions markerOptionIr;
    int _id;
    private String bearing;
    private String status;
    private String coord;
    private String car_mode;
    private String service_type;
    /**
     * Night mode picks both a larger icon and the light_ icon variants in setMarkerOption and
     * changeMarkerIcon.
     */
    private boolean isNight;
    /**
     * Path points parsed by setStepsList; the first JSON entry is skipped, so an array of n
     * entries gives n-1 points.
     */
    public List<LatLng> stepList;
    /**
     * startPosition and endPosition bound the segment being animated; secondPosition is only used
     * for the first rotation.
     */
    private LatLng startPosition, endPosition, secondPosition;
    /**
     * Fraction of the current segment already covered, from 0 to 1, copied from the animator on
     * each update.
     */
    private float v;
    private double lat, lng;
    private Handler handler;
    /**
     * index starts at -1 so the first tick moves it to 0; next is always set to index+1; postDelay
     * is 10 ms for the first tick and 3000 ms afterwards.
     */
    private int index, next, postDelay;
    private boolean shouldAnimating;
    /**
     * Created lazily by setValueAnimator and kept until endAnimation clears it.
     */
    ValueAnimator valueAnimator;
    private int duration;
    private Context context;
    JSONArray stepsJsonArray;
    GoogleMap googleMap;
    MapirMap mapirMap;
    IconFactory iconFactory;
    /**
     * Case 1 selects MapirMap; 0 and every other value fall through to Google.
     */
    int activeMapIndex;

    /**
     * Scales by the system screen density, not the context's. Example: densityDpi 480 with 42 dp
     * gives 42 * (480 / 160) = 126 px.
     */
    public int convertDpToPixel(float dp) {
        float logicalDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
        return Math.round(dp * (logicalDensity / DisplayMetrics.DENSITY_DEFAULT));
    }

    public MarkerOptions getMarkerOption() {
        return markerOption;
    }

    public ir.map.sdk_map.annotations.MarkerOptions getMarkerOptionIr() {
        return markerOptionIr;
    }

    public String getStatus() {
        return status;
    }

    public String getCoord() {
        return coord;
    }

    public int get_id() {
        return _id;
    }

    public String getBearing() {
        return bearing;
    }


    public Marker getMarker() {
        return marker;
    }

    public ir.map.sdk_map.annotations.Marker getMarkerIr() {
        return markerIr;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setMarkerIr(ir.map.sdk_map.annotations.Marker markerIr) {
        this.markerIr = markerIr;
    }

    /**
     * The drawable is looked up by name in the app's package, so iconName must match a drawable
     * resource; the bitmap is stretched to width by height without filtering.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Rebuilds only the marker options, so a marker already on the map keeps its old icon until
     * changeMarkerIcon is called.
     */
    public void setNight(boolean _isNight) {
        isNight = _isNight;
        setMarkerOption();
    }

    public void setBearing(String _bearing) {
        bearing = _bearing;
    }

    /**
     * Sets the icon on the marker options used for the next addMarker call. The size is 62 dp at
     * night and 42 dp by day. service_type "1", "2" or "3" picks the icon family, and any other
     * value leaves the name empty. service_type must be non-null, because equals is called on it.
     */
    void setMarkerOption() {
        int markerSize;
        String markedIconStr = "";
        //calculate taxi icon size
        if (isNight)
            markerSize = convertDpToPixel(62);
        else
            markerSize = convertDpToPixel(42);

        //check if driver is purple or red or gold
        if (service_type.equals("1")) {
            if (isNight)
                markedIconStr = "light_ding";
            else
                markedIconStr = "purple";
        } else if (service_type.equals("2")) {
            if (isNight)
                markedIconStr = "light_red";
            else
                markedIconStr = "red";
        } else if (service_type.equals("3")) {
            if (isNight)
                markedIconStr = "light_gold";
            else
                markedIconStr = "gold";
        }
        // Only the options for the active map get an icon; with activeMapIndex 1 the Google
        // options keep none.
        switch (activeMapIndex) {
            case 0:
                markerOption.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(markedIconStr, markerSize, markerSize)));
                break;
            case 1:
                Icon icon = iconFactory.fromBitmap(resizeMapIcons(markedIconStr, markerSize, markerSize));
                markerOptionIr.setIcon(icon);
                break;
            default:
                markerOption.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(markedIconStr, markerSize, markerSize)));
                break;
        }
    }

    //update the shown marker's icon for the current service type and day/night mode
    public void changeMarkerIcon() {
        // Uses the same size and name rules as setMarkerOption but sets the icon on the marker
        // already shown, so the marker for the active map must have been added by animateTaxi or
        // animateTaxiIr.
        int markerSize;
        String markedIconStr = "";
        //calculate taxi icon size
        if (isNight)
            markerSize = convertDpToPixel(62);
        else
            markerSize = convertDpToPixel(42);

        //check if driver is purple or red or gold
        if (service_type.equals("1")) {
            if (isNight)
                markedIconStr = "light_ding";
            else
                markedIconStr = "purple";
        } else if (service_type.equals("2")) {
            if (isNight)
                markedIconStr = "light_red";
            else
                markedIconStr = "red";
        } else if (service_type.equals("3")) {
            if (isNight)
                markedIconStr = "light_gold";
            else
                markedIconStr = "gold";
        }

        switch (activeMapIndex) {
            case 0:
                getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(markedIconStr, markerSize, markerSize)));
                break;
            case 1:
                Icon icon = iconFactory.fromBitmap(resizeMapIcons(markedIconStr, markerSize, markerSize));
                getMarkerIr().setIcon(icon);
                break;
            default:
                getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(markedIconStr, markerSize, markerSize)));
                break;
        }

    }

    public JSONArray getStepsJSONArray() {
        return stepsJsonArray;
    }

    /**
     * Replaces stepList with a new list; each entry needs a "latlng" string of the form "lat,lng".
     * Example: four entries give three points, taken from entries 1 to 3. On a JSONException the
     * stack trace is printed and the points gathered so far are returned.
     */
    public List<LatLng> setStepsList(JSONArray _stepArrayJson) {
        try {
            stepList = new ArrayList<>();
            for (int i = 0; i < _stepArrayJson.length(); i++) {
                if (i == 0)
                    continue;
                JSONObject stepJson = _stepArrayJson.getJSONObject(i);
                String[] latlngStr = stepJson.getString("latlng").split(",");
                if (i == 0)
                    bearing = stepJson.getString("bearing");
                stepList.add(new LatLng(Double.parseDouble(latlngStr[0]), Double.parseDouble(latlngStr[1])));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stepList;
    }

    public List<LatLng> getStepList() {
        return stepList;
    }

    /**
     * Reads stepList directly, so it depends on setStepsList having run, which the constructor
     * does.
     */
    public int getStepsListSize() {
        return stepList.size();
    }


    //constructor class with parameters
    public TaxiObject(Context _context, String _bearing, String _taxiId, String taxiType, String _coord, String _status
            , String _service_type, boolean _isNight, JSONArray _stepListJson, int duration,GoogleMap map,MapirMap mapirMap,int mapIndex) {
        // Starting state for the animation loop in animateTaxi: the first tick runs after 10 ms
        // and moves index from -1 to 0.
        context = _context;
        this.duration = duration;
        index = -1;
        next = 1;
        postDelay = 10;
        shouldAnimating = false;

        isNight = _isNight;
        // A missing bearing becomes "0.0", so Float.parseFloat in animateTaxi's no-path branch
        // still gets a number.
        if (_bearing == null) bearing = "0.0";
        else bearing = _bearing;
        // The taxi id must be a decimal integer, or Integer.valueOf throws NumberFormatException.
        _id = Integer.valueOf(_taxiId);
        car_mode = taxiType;
        coord = _coord;
        status = _status;
        service_type = _service_type;

        // coord must hold "lat,lng" with two numeric parts, or the split and the parsing fail.
        String[] latLngStr = coord.split(",");
        Double lat = Double.parseDouble(latLngStr[0]);
        Double lng = Double.parseDouble(latLngStr[1]);

        markerOption = new MarkerOptions().position(new LatLng(lat, lng));
        stepsJsonArray = _stepListJson;
        googleMap = map;
        this.mapirMap = mapirMap;
        // Options for both libraries start at the same coord, whichever map is active.
        markerOptionIr = new ir.map.sdk_map.annotations.MarkerOptions().position(new ir.map.sdk_map.geometry.LatLng(lat, lng));
        iconFactory = IconFactory.getInstance(_context);
        activeMapIndex = mapIndex;
        // These two calls come last because setMarkerOption reads service_type, isNight,
        // activeMapIndex, iconFactory and both option objects, all assigned above.
        setStepsList(_stepListJson);
        setMarkerOption();
    }

    //set and get variables
    public Context getContext() {
        return context;
    }

    public LatLng getSecondPosition() {
        return secondPosition;
    }

    public LatLng getEndPosition() {
        return endPosition;
    }

    public LatLng getStartPosition() {
        return startPosition;
    }

    public float getV() {
        return v;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getIndex() {
        return index;
    }

    public int getNext() {
        return next;
    }

    public int getPostDelay() {
        return postDelay;
    }

    public boolean getShouldAnimating() {
        return shouldAnimating;
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public void setCoord(String coord) {
        this.coord = coord;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStartPosition(LatLng startPosition) {
        this.startPosition = startPosition;
    }

    public void setEndPosition(LatLng endPosition) {
        this.endPosition = endPosition;
    }

    public void setSecondPosition(LatLng secondPosition) {
        this.secondPosition = secondPosition;
    }

    public void setV(float v) {
        this.v = v;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * Creates the Handler once, bound to the calling thread's Looper; later calls reuse it until
     * endAnimation nulls it.
     */
    public void setHandler() {
        if (handler == null)
            handler = new Handler();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setNext(int next) {
        this.next = next;
    }

    public void setPostDelay(int postDelay) {
        this.postDelay = postDelay;
    }

    public void setShouldAnimating(boolean shouldAnimating) {
        this.shouldAnimating = shouldAnimating;
    }

    public ValueAnimator getValueAnimator() {
        return valueAnimator;
    }

    /**
     * Builds a 0 to 1 animator lasting 3000 ms, the same as the 3000 ms repost delay, so each
     * segment finishes as the next tick starts.
     */
    void setValueAnimator() {
        if (valueAnimator == null) {
            valueAnimator = ValueAnimator.ofFloat(0, 1);
            getValueAnimator().setDuration(3000);
            getValueAnimator().setInterpolator(new LinearInterpolator());
        }
    }

    //kill animation handler and value animator
    public void endAnimation() {
        // Nulling handler ends the loop, because the Runnable in animateTaxi reposts itself only
        // while getHandler() is non-null.
        if (valueAnimator != null) {
            valueAnimator.end();
            valueAnimator = null;
        }
        handler = null;
    }


    //set estimate time of car in second
    public void setDuration(int _d) {
        duration = _d;
    }

    /**
     * duration is stored in seconds and returned in whole minutes by integer division, e.g. 150
     * gives 2 and 59 gives 0.
     */
    public int getDuration() {
        return duration / 60;
    }


    //animate taxis on map
    public void animateTaxi() {
        // The MapirMap path only places a static marker; stepList is not used there.
        if (activeMapIndex == 1) {
            animateTaxiIr();
        }else {
            //if stepList has at least 2 steps, animate taxis based on its steps
            if (getStepsListSize() >= 2) {

                //set taxi start position as its first step and endPosition as its last step
                setStartPosition(getStepList().get(0));
                // The overall end point is set here, and each tick then overwrites both ends with
                // the current segment.
                setEndPosition(getStepList().get(getStepsListSize() - 1));
                setSecondPosition(getStepList().get(1));

                //rotate the taxi marker by the bearing from the first to the second step
                float overallBearing = getPathBearing(getStartPosition(), getSecondPosition());
                // Reuses the shared Google options, moving their position to the first step before
                // adding the marker.
                Marker marker = googleMap.addMarker(getMarkerOption().position(getStepList().get(0)));
                marker.setRotation(overallBearing);
                //show taxi on map with fading in
                ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(marker, "alpha", 0, 1.0f);
                fadeInAnimator.setDuration(500);
                fadeInAnimator.start();

                setMarker(marker);

                // The Handler must exist before postDelayed, because endAnimation may have nulled
                // an earlier one.
                setHandler();

                //animate taxis on whole steps
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Trace with three steps: tick 1 sets index 0 and next 1 and animates step
                        // 0 to 1; tick 2 sets index 1 and next 2 and animates step 1 to 2; tick 3
                        // sets index 2 and next 3, next reaches the size, and the loop ends.
                        setShouldAnimating(true);
                        setPostDelay(3000);

                        if (getIndex() < (getStepsListSize() - 1)) {
                            setIndex(getIndex() + 1);
                            setNext(getIndex() + 1);
                        }
                        if (getNext() >= getStepsListSize()) {
                            setShouldAnimating(false);
                            endAnimation();
                            return;
                        }
                        // Keeps get(next) within bounds; once index reaches the last step, the
                        // previous segment is kept.
                        if (getIndex() < (getStepsListSize() - 1)) {
                            setStartPosition(getStepList().get(getIndex()));
                            setEndPosition(getStepList().get(getNext()));
                        }

                        // setValueAnimator creates the animator only when none exists, so later
                        // ticks restart the same instance.
                        setValueAnimator();
                        getValueAnimator().addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Linear interpolation between the segment ends. Example: v 0.25
                                // from (10, 20) to (14, 28) gives (11, 22).
                                setV(animation.getAnimatedFraction());
                                setLng(getV() * getEndPosition().longitude + (1 - getV()) * getStartPosition().longitude);
                                setLat(getV() * getEndPosition().latitude + (1 - getV()) * getStartPosition().latitude);
                                LatLng newLocation = new LatLng(getLat(), getLng());

                                getMarker().setPosition(newLocation);

                                //center the marker's anchor
                                getMarker().setAnchor(0.5f, 0.5f);

                                //set taxis rotation
                                float newBearing = getPathBearing(getStartPosition(), newLocation);

                                // Rotation changes only when the absolute angles differ by more
                                // than 15 degrees. Example: at 10 degrees, a new bearing of 30
                                // rotates the marker, but 20 does not.
                                if (Math.abs(Math.abs(getMarker().getRotation()) - Math.abs(newBearing)) > 15) {
                                    setBearing(String.valueOf(newBearing));
                                    getMarker().setRotation(newBearing);
                                }
                            }
                        });
                        // shouldAnimating was set true at the top of this tick, so the animator
                        // starts unless the loop ended above.
                        if (getShouldAnimating())
                            getValueAnimator().start();
                        // After endAnimation the handler is null, so no further tick is posted.
                        if (getHandler() != null)
                            getHandler().postDelayed(this, getPostDelay());
                    }
                }, getPostDelay());
            } else {
                // With fewer than two steps, the marker stays at coord, turned by the stored
                // bearing string.
                Log.e("taxisListaaa", "added to google map");
                Marker marker = googleMap.addMarker(getMarkerOption());
                //show taxi on map with fading in
                ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(marker, "alpha", 0, 1.0f);
                fadeInAnimator.setDuration(500);
                fadeInAnimator.start();

                setMarker(marker);
                getMarker().setRotation(Float.parseFloat(getBearing()));
            }
        }
    }
    /**
     * Adds the MapirMap marker at coord with the icon set by setMarkerOption; it fades in no
     * marker and moves none.
     */
    void animateTaxiIr(){
        setMarkerIr(mapirMap.addMarker(getMarkerOptionIr()));
    }
    /**
     * Planar bearing in degrees clockwise from north, treating latitude and longitude as flat axes
     * and picking the quadrant from their signs. Examples with both differences 1: northeast gives
     * 45, southeast 90-45+90 = 135, southwest 45+180 = 225, northwest 90-45+270 = 315. Due east,
     * the latitude difference is 0, so atan of infinity is 90 and the result is 90.
     */
    private float getPathBearing(LatLng sourceLatLng, LatLng destinationLatLng) {
        double lat_diff = Math.abs(sourceLatLng.latitude - destinationLatLng.latitude);
        double lon_diff = Math.abs(sourceLatLng.longitude - destinationLatLng.longitude);


        if (sourceLatLng.latitude < destinationLatLng.latitude &&
                sourceLatLng.longitude < destinationLatLng.longitude) {

            return (float) (Math.toDegrees(Math.atan(lon_diff / lat_diff)));
        } else if (sourceLatLng.latitude >= destinationLatLng.latitude &&
                sourceLatLng.longitude < destinationLatLng.longitude) {

            return (float) ((90 - Math.toDegrees(Math.atan(lon_diff / lat_diff))) + 90);
        } else if (sourceLatLng.latitude >= destinationLatLng.latitude &&
                sourceLatLng.longitude >= destinationLatLng.longitude) {

            return (float) ((Math.toDegrees(Math.atan(lon_diff / lat_diff))) + 180);
        } else if (sourceLatLng.latitude < destinationLatLng.latitude &&
                sourceLatLng.longitude >= destinationLatLng.longitude) {

            return (float) ((90 - Math.toDegrees(Math.atan(lon_diff / lat_diff))) + 270);
        }
        return -1;
    }
}
