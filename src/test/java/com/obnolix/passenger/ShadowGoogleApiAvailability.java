/*
 * A Robolectric shadow that replaces both overloads of
 * GoogleApiAvailability.isGooglePlayServicesAvailable, so while it is active every availability
 * check the app makes returns ConnectionResult.SUCCESS, whatever context is passed.
 */
package com.obnolix.passenger;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: Play services count as present on the Robolectric "device". */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * minApkVersion is ignored, so no required version is reported as missing or outdated.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
