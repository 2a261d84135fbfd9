// Stand-in for Firebase JobDispatcher's GooglePlayDriver (not served): runs a job at once by starting its service.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public final class GooglePlayDriver implements Driver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    /**
     * Starts the job's service with the job's extras; its JobService.onStartCommand runs the job.
     */
    @Override
    public void schedule(Job job) {
        Intent intent = new Intent(ACTION_EXECUTE).setClass(context, job.service);
        if (job.extras != null) {
            intent.putExtras(job.extras);
        }
        context.startService(intent);
    }
}
