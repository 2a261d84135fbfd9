/*
 * When the FCM token is refreshed, it stores the new token and schedules a FirebaseJobDispatcher
 * job on PFCMJobService, with a "doLogin" extra set to true.
 */
package com.obnolix.passenger;

import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        SharedPreferencesManager.writeToken(FirebaseInstanceId.getInstance().getToken());

        // The token is saved before the job is scheduled, so the job can read the new value.
        super.onTokenRefresh();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("doLogin", true);
        scheduleJob(mBundle);
    }

    private void scheduleJob(Bundle mBundle) {
        // Sets no trigger or constraints, so the dispatcher's defaults decide when PFCMJobService
        // runs. The tag "fcm-job-tag" identifies the job.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

        com.firebase.jobdispatcher.Job myJob = dispatcher.newJobBuilder()
                .setService(PFCMJobService.class)
                .setTag("fcm-job-tag")
                .setExtras(mBundle)
                .build();
        dispatcher.schedule(myJob);
    }
}
