// Stand-in for Firebase JobDispatcher's JobService (not served): a Service that runs a job each time it is started.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    /**
     * Returns true while the job still has work going on, false when it is done.
     */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Runs the job with the intent's extras; a job that is done at once stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        if (!onStartJob(new JobParameters(extras != null ? extras : new Bundle()))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
