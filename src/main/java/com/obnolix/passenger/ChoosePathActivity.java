package com.obnolix.passenger;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.obnolix.passenger.custom.InsertPathCustomDialog;

/**
 * Picks a new favourite path on ChoosePlaceActivity's map: the user pins a source, then a
 * destination, each under the centre pin with its address looked up when the camera stops. With
 * both pinned, InsertPathCustomDialog names and saves the path. Back removes the last pin first,
 * then closes. A saved path ends the screen with RESULT_OK so the paths list reloads.
 */
public class ChoosePathActivity extends ChoosePlaceActivity implements InsertPathCustomDialog.InsertPathInterface {

    Marker srcMarker, dstMarker;
    String srcCoord, srcTitle, dstCoord, dstTitle;
    InsertPathCustomDialog insertPathCustomDialog;

    @Override
    void showFirstStep() {
        selectMarkerButton.setText(getString(R.string.verify_src));
        setCenterImageByLang("src_marker");
    }

    /**
     * Pins the centre, when the last reply gave it a usable address, as the source and then as the
     * destination. The destination opens the dialog that names and saves the path.
     */
    @Override
    public void addMarker(View view) {
        if (dstMarker != null)
            return;
        if (srcMarker == null) {
            srcMarker = pin("src_marker");
            if (srcMarker != null) {
                srcCoord = mapCenter;
                srcTitle = currentAddress;
                selectMarkerButton.setText(getString(R.string.verify_dst));
                setCenterImageByLang("dst_marker");
            }
            return;
        }
        dstMarker = pin("dst_marker");
        if (dstMarker != null) {
            dstCoord = mapCenter;
            dstTitle = currentAddress;
            shouldGetAddress = false;
            centerImg.setVisibility(View.INVISIBLE);
            insertPathCustomDialog = new InsertPathCustomDialog(this, this, srcTitle, srcCoord, dstTitle, dstCoord);
            insertPathCustomDialog.show();
        }
    }

    /**
     * Each back press removes the last pin; only without pins it closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (dstMarker != null) {
            unpin(dstMarker, dstCoord);
            dstMarker = null;
            dstTitle = null;
            dstCoord = null;
        } else if (srcMarker != null) {
            unpin(srcMarker, srcCoord);
            srcMarker = null;
            srcTitle = null;
            srcCoord = null;
            showFirstStep();
        } else {
            finish();
        }
    }
}
