// Stand-in for the Map.ir SDK's Icon (not served): a marker image.
package ir.map.sdk_map.annotations;

import android.graphics.Bitmap;

public class Icon {
    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
