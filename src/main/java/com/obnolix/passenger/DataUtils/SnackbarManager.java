package com.obnolix.passenger.DataUtils;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;

/**
 * Keeps a tab fragment's retry snackbar on screen only while that tab is visible to the user. The
 * bar is hidden when the user leaves the tab and built anew through Create when the user comes
 * back, until the fragment drops this manager.
 */
public class SnackbarManager {
    Create create;
    Snackbar snackbar;

    public SnackbarManager(Create create) {
        this.create = create;
    }

    /**
     * Shows the bar now if the fragment is the visible tab; otherwise it waits for
     * onSetUserVisibleHint(true).
     */
    public void show(Fragment fragment) {
        if (fragment.getUserVisibleHint())
            showSnackbar();
    }

    // Forward the fragment's setUserVisibleHint here.
    public void onSetUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser)
            showSnackbar();
        else if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    void showSnackbar() {
        if (snackbar == null)
            snackbar = create.create();
        snackbar.show();
    }

    public interface Create {
        Snackbar create();
    }
}
