// Stand-in for the Map.ir SDK's CameraUpdate (not served): the position a camera move goes to.
package ir.map.sdk_map.camera;

public final class CameraUpdate {
    private final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
