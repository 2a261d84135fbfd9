// Stand-in for the Map.ir SDK's MapirMap (not served): keeps the camera and markers; draws nothing.
package ir.map.sdk_map.maps;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ir.map.sdk_map.annotations.Marker;
import ir.map.sdk_map.annotations.MarkerOptions;
import ir.map.sdk_map.camera.CameraPosition;
import ir.map.sdk_map.camera.CameraUpdate;
import ir.map.sdk_map.geometry.LatLng;
import ir.map.sdk_map.location.LocationComponent;

public class MapirMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraChangeListener onCameraChangeListener;
    private boolean cameraFramePending;

    MapirMap() {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /**
     * The camera is at the new position at once. The change and idle listeners hear of it in a
     * later main-looper message, as after a real map's frame; moves made before that message runs
     * are reported together, with the position the camera then has.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
        if (cameraFramePending) return;
        cameraFramePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraFramePending = false;
                if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(cameraPosition);
                if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }
}
