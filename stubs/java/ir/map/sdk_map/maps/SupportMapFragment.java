// Stand-in for the Map.ir SDK's SupportMapFragment (not served): a plain fragment holding one MapirMap.
package ir.map.sdk_map.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private MapirMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /**
     * Hands the fragment's map to the callback in a later main-looper message.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new MapirMap();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
