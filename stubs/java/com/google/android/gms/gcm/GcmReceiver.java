// Stand-in for play-services-gcm's GcmReceiver (not served): a receiver that does nothing more itself.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    public GcmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
