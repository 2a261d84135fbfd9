// Stand-in for the Map.ir SDK's LocationComponent (not served): the user's-position layer of a map.
package ir.map.sdk_map.location;

import android.content.Context;

public class LocationComponent {
    private boolean activated;
    private boolean enabled;

    public void activateLocationComponent(Context context) {
        activated = true;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
