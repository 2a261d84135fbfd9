/*
 * A Firebase JobDispatcher job that logs the passenger in again with the stored tel and password,
 * but only when its extras set doLogin to true. The response callbacks ignore the result, and
 * onStartJob returns false on every path, telling the dispatcher no work is still running.
 */
package com.obnolix.passenger;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class PFCMJobService extends JobService implements HttpHandler.HttpResponseInterface {

    HttpHandler httpHandler;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // The handler is created on the first job and reused by later jobs on the same service
        // instance.
        if (httpHandler == null) {
            httpHandler = new HttpHandler(this, this);
        }
        if(jobParameters.getExtras().getBoolean("doLogin",false)){
            String tel= SharedPreferencesManager.readTel();
            String password=SharedPreferencesManager.readPass();
            // No login is attempted when the stored tel or password is an empty string.
            if(!tel.equals("") && !password.equals("")){
                httpHandler.tryToLoginPassenger(tel,password);
            }
        } else{
            return false;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    @Override
    public void getHttpResponse(String request, String response) {

    }

    @Override
    public void getNullHttpResponse(String request) {

    }
}
