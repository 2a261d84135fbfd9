/*
 * Wraps OkHttp calls to the passenger backend and delivers each result to a listener on the thread
 * that started the request. Request builders such as login, price, taxi call, cancel and chat read
 * credentials from SharedPreferencesManager and trip data from the static Passenger.TTransitInfo
 * and Passenger.TPassenger, build a multipart form and pass it to sendRequest. sendRequest runs
 * the blocking call on a new worker thread, then posts the outcome as a Message to a Handler. The
 * Handler's callback shows server alerts, sends the user to Login on a 401, stores the profile
 * after a successful login, and calls HttpResponseInterface. sendGetRequest and sendJSonRequest
 * use the same thread-and-Handler path but hand the text straight to the listener.
 */
package com.obnolix.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.custom.CustomInformationDialog;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpHandler {
    /**
     * Receives every result from the send methods; each callback runs on the Handler's thread, and
     * this field is used without a null check.
     */
    private HttpResponseInterface httpResponseInterface;
    /**
     * Used to show toasts and dialogs, start Login on a 401, and read ANDROID_ID. The alert and
     * 401 paths skip their work when it is null, but generateClientId, and so both login builders,
     * need it non-null.
     */
    private Context mContext ;

    public HttpHandler(Context mContext ,HttpResponseInterface httpResponseInterface) {
        this.httpResponseInterface = httpResponseInterface;
        this.mContext = mContext;
    }

    // oKHttp -------------------------------------------------------------------------------------
    /**
     * this method send a post request to specified url.
     *
     * @param requestBody  MultipartBuilder request body.
     * @param url address url must contain http: or https:// prefix.
     * @return The string sent back from server ("401" if unauthorized) or null if error has occurred.
     */
    public String makeOKHttpRequest(RequestBody requestBody, String url) {
        // Blocking call, so it must run off the main thread; sendRequest does this by calling it
        // from a worker thread. Only an IOException yields null. Any HTTP status other than 401
        // returns the body text as a normal result.
        try {
            // A new client is built on every call, so no connection pool or settings are shared
            // between requests.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).
                    post(requestBody).addHeader("referer", "passenger-app.example").
                    build();
            Response response = client.newCall(request).execute();
            // The body is read before the status is checked, so it is consumed in every case; for
            // a 401 the text is then replaced.
            String responseText = response.body().string();
            // The plain text "401" is the marker that sendRequest's Handler compares against to
            // detect an unauthorized session.
            if (response.code()==401){
                responseText = "401";
            }
            response.body().close();
            return responseText;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * this method get a request to specified url.
     *
     * @param url address url must contain http: or https:// prefix.
     * @return The string sent back from server or null if error has occurred.
     */
    public String makeGetOKHttpRequest(String url) {
        // Unlike makeOKHttpRequest, this sends no referer header and does not map a 401 status, so
        // the body is returned for every status. It returns null only on IOException, and it
        // blocks, so it is called from sendGetRequest's worker thread.
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).get().build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * this method send a request to specified url.
     *
     * @param requestBody  MultipartBuilder request body.
     * @param requestUrl address url must contain http: or https:// prefix.
     * @param requestAction request action to send back from response activity.
     */
    public void sendRequest(final String requestAction, final String requestUrl, final RequestBody requestBody) {

        // The Handler binds to the Looper of the thread that calls sendRequest. That thread must
        // have a Looper, normally the main thread, and every listener callback and UI action below
        // runs there.
        final Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // 0 means makeOKHttpRequest returned null; 1 means response text arrived. The
                // worker thread sets exactly one of these before sending the Message.
                switch (bundle.getInt("returnValue")) {
                    // Some Error Occurred ------------------
                    case 0 : httpResponseInterface.getNullHttpResponse(requestAction);
                    break;
                    // Request successfully done ------------
                    case 1 : {
                        try {
                            String resp = bundle.getString("returnedResp");
                            // "401" is the marker that makeOKHttpRequest substitutes for the body
                            // when the HTTP status is 401.
                            if (!resp.equals("401")){
                                // nextValue peeks at the top-level JSON type, so an array or plain
                                // text skips the alert check without throwing; only an object is
                                // parsed for msg_type.
                                if (new JSONTokener(resp).nextValue() instanceof JSONObject){
                                    JSONObject jsonObjectData = new JSONObject(resp);
                                    // When msg_type is present, msg must be present too; a missing
                                    // msg throws JSONException, which jumps to the catch below
                                    // before the listener is called.
                                    if (!jsonObjectData.isNull("msg_type")){
                                        showJsonMessageAlert(jsonObjectData.getInt("msg_type") , jsonObjectData.getString("msg"));
                                    }
                                }
                                // BackToNormal  ---
                                httpResponseInterface.getHttpResponse(requestAction, resp);
                                // By this point the listener has already been called, so the
                                // profile written below is not yet in preferences while
                                // getHttpResponse runs. For login the text is parsed again as an
                                // object; if it is not one, JSONException ends the handling after
                                // the listener was notified.
                                if(requestAction.equals("login")){
                                    JSONObject jsonObjectData = new JSONObject(resp);
                                    // if there is no action to do ---
                                    if(!jsonObjectData.has("action")){
                                        // The profile is stored only when status is "ok" and there
                                        // is no "action" key. Any other status leaves preferences
                                        // untouched, and the listener alone decides what to do.
                                        if (jsonObjectData.getString("status").equals("ok")) {
                                            // get data because everything is ok ---
                                            String tel = jsonObjectData.getString("tel");
                                            // Each of these reads throws JSONException if its key
                                            // is missing, which ends the handler before anything
                                            // is stored.
                                            String pass = jsonObjectData.getString("pass");
                                            String fname = jsonObjectData.getString("fname");
                                            String lname = jsonObjectData.getString("lname");
                                            String email = jsonObjectData.getString("email");
                                            String avatar = jsonObjectData.getString("avatar");
                                            // gender 0 becomes isLady false below; any other
                                            // value, for example 1 or 2, gives true.
                                            int gender = jsonObjectData.getInt("gender");
                                            String hash = jsonObjectData.getString("hash");
                                            String id = jsonObjectData.getString("id");
                                            // credit is read as an int and stored later as text,
                                            // so 150 becomes "150".
                                            int credit = jsonObjectData.getInt("credit");
                                            // Assigned to a static field before setUpTpassenger
                                            // and before style is read, so it stays set even if a
                                            // later key is missing.
                                            Passenger.TPassenger.enConfig = jsonObjectData.getJSONObject("e_config");
                                            // night style unless style is 1 ------
                                            boolean isNight = jsonObjectData.getInt("style")!=1;
                                            // TPassenger ---
                                            Passenger.TPassenger.setUpTpassenger(pass , tel , fname ,
                                                    lname , email , avatar , hash , credit , 0 , id , 0 , null);
                                            // write other shared preference
                                            SharedPreferencesManager.write("last_transit" , jsonObjectData.getString("last_transit"));
                                            // Each write takes effect at once, so if a later key
                                            // such as map_index or push_item is missing, the
                                            // earlier writes remain and the rest are skipped.
                                            SharedPreferencesManager.write("last_driver_name" , jsonObjectData.getString("last_driver_name"));
                                            SharedPreferencesManager.write("last_driver_avatar" , jsonObjectData.getString("last_driver_avatar"));
                                            SharedPreferencesManager.write("extra_info_link" , jsonObjectData.getString("extra_info_link"));
                                            SharedPreferencesManager.write("extra_info" , jsonObjectData.getString("extra_info"));
                                            // A style of 1 gives isNight false; 0, 2 or any other
                                            // value gives true.
                                            SharedPreferencesManager.write("isNight" , isNight);
                                            SharedPreferencesManager.write("fname" , fname);
                                            SharedPreferencesManager.write("lname" , lname);
                                            SharedPreferencesManager.write("email" , email);
                                            SharedPreferencesManager.write("credit" , credit+"");
                                            SharedPreferencesManager.write("isLady" , gender!=0);
                                            SharedPreferencesManager.write("PassengerId" , id);
                                            // map_index is stored through its own writer rather
                                            // than the generic write.
                                            SharedPreferencesManager.writeActiveMapIndex(jsonObjectData.getInt("map_index"));
                                            SharedPreferencesManager.write("push_item" , jsonObjectData.getString("push_item"));
                                        }
                                    }
                                }
                            }
                            // unAuthorized Go To LOGIN PAGE---------------------------------------------------------------------------------------
                            else{
                                // Without a context there is nothing to launch, so only the early
                                // return below applies.
                                if (mContext!=null){
                                    // The cast to Activity below throws ClassCastException for a
                                    // non-Activity context. The exception is caught, so Login is
                                    // still started and only finish is skipped.
                                    try{
                                        // Stored tel and password are cleared before Login opens,
                                        // so later builders do not reuse the rejected credentials.
                                        SharedPreferencesManager.writeTel(null);
                                        SharedPreferencesManager.writePass(null);
                                        Intent intent = new Intent(mContext , Login.class);
                                        // NEW_TASK lets startActivity work when mContext is not an
                                        // Activity, such as an application context.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intent);
                                        ((Activity)mContext).finish();
                                    } catch (ClassCastException e){
                                    }
                                }
                                // Returning here skips the listener, so a 401 never reaches
                                // getHttpResponse or getNullHttpResponse.
                                return true;
                            }
                        } catch (JSONException e) {
                            // A JSON error is only logged; the Message is still marked handled by
                            // the return below.
                            e.printStackTrace();
                        }
                        break;
                    }
                    default: break;
                }
                return true;
            }

        });

        // The Message and Bundle are created here but filled on the worker thread. Each call gets
        // its own pair, so concurrent requests do not share them.
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        // A new thread runs each request, so the blocking OkHttp call stays off the Handler's
        // thread.
        Thread requestThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // null here means makeOKHttpRequest hit an IOException. A 401 arrives as the text
                // "401" and is posted as success, value 1.
                String response = makeOKHttpRequest(requestBody, requestUrl);
                if (response != null) {
                    bundle.putString("returnedResp" , response);
                    bundle.putInt("returnValue", 1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                else {
                    bundle.putInt("returnValue", 0);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });
        requestThread.start();
    }
    private static String bodyToString(final RequestBody request){
        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * this method send a request to specified url.
     *
     * @param requestAction request action to send back from response activity.
     * @param requestUrl address url must contain http: or https:// prefix.
     */
    public void sendGetRequest(final String requestAction, final String requestUrl) {

        // Same thread-and-Handler pattern as sendRequest, but the response goes straight to the
        // listener, with no msg_type alert, no 401 redirect and no login storage.
        final Handler handler = new Handler(new Handler.Callback() {


            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                switch (bundle.getInt("returnValue")) {
                    // Some Error Occurred ------------------
                    case 0:
                        httpResponseInterface.getNullHttpResponse(requestAction);
                        break;
                    // Request successfully done ------------
                    case 1:
                        String response = bundle.getString("returnedResp");
                        httpResponseInterface.getHttpResponse(requestAction, response);
                        break;
                    default:
                        break;
                }
                return true;
            }

        });

        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread requestThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // A non-null result is posted with value 1 and the text; null, from an
                // IOException, is posted with value 0.
                String response = makeGetOKHttpRequest(requestUrl);
                if (response != null) {
                    bundle.putString("returnedResp", response);
                    bundle.putInt("returnValue", 1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                else {
                    bundle.putInt("returnValue", 0);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });
        requestThread.start();
    }

    /**
     * tryToLoginPassenger to server.
     * @param telParam passenger tel
     * @param passwordParam passenger password
     */
    public void tryToLoginPassenger(String telParam , String passwordParam) {
        // Password login. It shares the "login" request action with tryToLogin, so sendRequest's
        // Handler stores the profile after either one.
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder.addFormDataPart("tel", telParam).
                addFormDataPart("password", passwordParam).
                addFormDataPart("token", SharedPreferencesManager.readToken()).
                addFormDataPart("action", "login").
                addFormDataPart("version", ConstantsURL.version).
                addFormDataPart("platform", "android "+Build.VERSION.SDK_INT);
        // generateClientId uses mContext, so this builder needs a non-null context.
        multipartBuilder.addFormDataPart("device_id", generateClientId());
        RequestBody requestBody = multipartBuilder.build();
        sendRequest("login", ConstantsURL.login, requestBody);
    }

    /**
     * tryToLogin to server with the given code.
     * @param telParam passenger tel
     * @param secretParam secretParam is given code to user
     */
    public void tryToLogin(String telParam , String secretParam ) {
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // Code-based login sends the code as secret with an empty password field; the remaining
        // fields match tryToLoginPassenger.
        multipartBuilder.addFormDataPart("tel", telParam).
                addFormDataPart("secret", secretParam).
                addFormDataPart("password", "").
                addFormDataPart("token",SharedPreferencesManager.readToken()).
                addFormDataPart("action", "login").
                addFormDataPart("version", ConstantsURL.version).
                addFormDataPart("platform", "android "+Build.VERSION.SDK_INT);
        multipartBuilder.addFormDataPart("device_id", generateClientId());

        RequestBody requestBody = multipartBuilder.build();
        sendRequest("login", ConstantsURL.login, requestBody);
    }
    /**
     * generateClientId builds the device id sent to the server.
     * @return String android_deviceId ==> if a token is stored , ios_deviceId ==> otherwise .
     */
    public String generateClientId() {
        // ANDROID_ID is read through mContext's content resolver, so a null context fails here.
        String deviceId = android.provider.Settings.System.getString(mContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // Ids longer than MAX_MQTT_CLIENT_ID_LENGTH keep only that many leading characters;
        // shorter ids pass unchanged.
        if (deviceId.length() > ConstantsURL.MAX_MQTT_CLIENT_ID_LENGTH) {
            deviceId = deviceId.substring(0, ConstantsURL.MAX_MQTT_CLIENT_ID_LENGTH);
        }

        // A token counts as absent when it is the text "null", is missing, or is blank after
        // trimming. Any of these gives the "ios_" prefix; for example, a stored "   " yields
        // "ios_" plus the id.
        if (SharedPreferencesManager.read("TOKEN" , "").equals("null")||
                SharedPreferencesManager.read("TOKEN" , null)==null||
                SharedPreferencesManager.read("TOKEN" , "").trim().equals("")){
            return "ios_" + deviceId;
        }
        else{
            return "android_" + deviceId;
        }
    }

    /**
     * tryToGetCode to server.
     * @param tel passenger tel
     */
    public void tryToGetCode(String tel) {
        // Requests a login code for tel. Only tel and action are sent, with no credentials or
        // device id.
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder.addFormDataPart("tel", tel).
                addFormDataPart("action", "getkey");
        RequestBody requestBody = multipartBuilder.build();
        sendRequest("getkey", ConstantsURL.getLoginCode, requestBody);
    }

    /**
     * calculatePrice to server.
     */
    public void calculatePrice() {
        // Credentials are read from preferences on each call rather than passed in.
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        final MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);

        // Values joined with "" are sent as text, so a null coordinate is sent as the string
        // "null" rather than left out.
        multipartBuilder.addFormDataPart("tel", tel).
                addFormDataPart("password", pass).
                addFormDataPart("latlng1", Passenger.TTransitInfo.srcCoord+"").
                addFormDataPart("latlng2", Passenger.TTransitInfo.dstCoord+"").
                addFormDataPart("user_id" , Passenger.TPassenger.userId+"").
                addFormDataPart("pause", Passenger.TTransitInfo.pauseMinutes+"").
                addFormDataPart("in_order", Passenger.TTransitInfo.inOrder+"");
        // Optional fields are added only when set. Here startTime is sent as target_time, while
        // callTaxi sends it as start_time.
        if (Passenger.TTransitInfo.discount_code != null) {
            multipartBuilder.addFormDataPart("discount_code", Passenger.TTransitInfo.discount_code);
        }
        if (Passenger.TTransitInfo.startTime != null) {
            multipartBuilder.addFormDataPart("target_time", Passenger.TTransitInfo.startTime);
        }
        // The return flag and the second destination apply only when inOrder is 0; here the second
        // point is sent as latlng3.
        if (Passenger.TTransitInfo.inOrder == 0){
            multipartBuilder.addFormDataPart("returned" , String.valueOf(Passenger.TTransitInfo.returned));
            if (Passenger.TTransitInfo.dst2Coord!=null) {
                multipartBuilder.addFormDataPart("latlng3" , Passenger.TTransitInfo.dst2Coord);
            }
        }
        RequestBody requestBody = multipartBuilder.build();
        // The listener receives this result under the request action "getTransitPrice".
        sendRequest("getTransitPrice", ConstantsURL.tripPrice, requestBody);
    }



    /**
     * callTaxi to server, or add a booking when a start time is set.
     */
    public void callTaxi() {
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        final MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // Unlike calculatePrice, the coordinates and titles are passed as they are, without being
        // joined with "".
        multipartBuilder.addFormDataPart("tel", tel).
                addFormDataPart("password", pass).
                addFormDataPart("src", Passenger.TTransitInfo.srcCoord).
                addFormDataPart("dst", Passenger.TTransitInfo.dstCoord).
                addFormDataPart("src_title" , Passenger.TTransitInfo.srcTitle).
                addFormDataPart("dst_title" , Passenger.TTransitInfo.dstTitle).
                addFormDataPart("pause_minutes", String.valueOf(Passenger.TTransitInfo.pauseMinutes)).
                addFormDataPart("even_and_odd_range", String.valueOf(Passenger.TTransitInfo.isEvenOdd)).
                addFormDataPart("traffic_range", String.valueOf(Passenger.TTransitInfo.isInTrafficRange)).
                addFormDataPart( "valuable", "0").
                addFormDataPart("worker", "0").
                addFormDataPart("car_mode", "0").
                addFormDataPart("in_order" , String.valueOf(Passenger.TTransitInfo.inOrder));
        if (Passenger.TTransitInfo.discount_code !=null){
            multipartBuilder.addFormDataPart("discount_code" , Passenger.TTransitInfo.discount_code);
        }
        // service_status carries serviceType converted to text.
        multipartBuilder.addFormDataPart("service_status" , Passenger.TTransitInfo.serviceType+"") ;

        // As in calculatePrice, returned and the second destination are sent only when inOrder is
        // 0; here the second point goes as two_dst together with two_dst_title.
        if(Passenger.TTransitInfo.inOrder == 0) {
            multipartBuilder.addFormDataPart("returned" , String.valueOf(Passenger.TTransitInfo.returned));
            if (Passenger.TTransitInfo.dst2Coord!=null){
                multipartBuilder.addFormDataPart("two_dst" , Passenger.TTransitInfo.dst2Coord);
                multipartBuilder.addFormDataPart("two_dst_title" , Passenger.TTransitInfo.dst2Title);
            }
        }
        // driver_code is sent only when a code has been set.
        if(Passenger.TTransitInfo.driverCode!=null){
            multipartBuilder.addFormDataPart("driver_code" , Passenger.TTransitInfo.driverCode);
        }
        // A set startTime turns the call into a booking, which changes the action, the endpoint
        // and the request action ("addbooking" instead of "calltaxi"), so the listener can tell
        // which one ran.
        if (Passenger.TTransitInfo.startTime!=null){
            multipartBuilder.addFormDataPart("start_time" , Passenger.TTransitInfo.startTime);
            multipartBuilder.addFormDataPart( "action", "addNewBooking");
            RequestBody requestBody = multipartBuilder.build();
            sendRequest("addbooking", ConstantsURL.addNewBooking, requestBody);
        }
        else{
            multipartBuilder.addFormDataPart( "action", "requestNewTaxi");
            RequestBody requestBody = multipartBuilder.build();
            sendRequest("calltaxi", ConstantsURL.callTaxi, requestBody);
        }
    }

    /**
     * resend to server.
     */
    public void resend() {
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        final MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // Only credentials and the action are sent; no trip id is included.
        multipartBuilder.addFormDataPart("tel", tel).
                addFormDataPart("password", pass).
                addFormDataPart( "action", "resendThisTrip");
        RequestBody requestBody = multipartBuilder.build();
        sendRequest("resend", ConstantsURL.resendThisTrip, requestBody);
    }

    /**
     * getThisTransitInfo from server with trip_id.
     */
    public void getThisTransitInfo(String requestAction) {
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        final MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // The trip id comes from the static Passenger.TTransitInfo.id. requestAction is passed
        // through unchanged, so callers can route the reply.
        multipartBuilder.addFormDataPart("tel", tel).
                addFormDataPart("password", pass).
                addFormDataPart("trip_id",Passenger.TTransitInfo.id+"").
                addFormDataPart( "action", "getThisTripInfo");
        RequestBody requestBody = multipartBuilder.build();
        sendRequest(requestAction, ConstantsURL.getThisTripInfo, requestBody);
    }

    /**
     * getdriverinfo from server.
     */
    public void getdriverinfo(String requestAction) {
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        final MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // requestAction is chosen by the caller and echoed back to the listener with the result.
        multipartBuilder.addFormDataPart("tel", tel).
                addFormDataPart("password", pass).
                addFormDataPart( "action", "getdriverinfo");
        RequestBody requestBody = multipartBuilder.build();
        sendRequest(requestAction, ConstantsURL.getDriverInformation, requestBody);
    }


    /**
     * cancel Taxi
     */
    public void cancelTransit(String requestAction , String reason) {
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        final MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder.addFormDataPart("tel", tel).
                addFormDataPart("password", pass).
                addFormDataPart( "action", "cancelThisTrip");
        // reason is optional; when it is null, the field is left out.
        if (reason!=null){
            multipartBuilder.addFormDataPart("reason" , reason);
        }

        RequestBody requestBody = multipartBuilder.build();
        sendRequest(requestAction, ConstantsURL.cancelThisTrip, requestBody);
    }

    // tools
    void showJsonMessageAlert(int alertType , String alertMsg) {
        // Alerts need a context; without one, the server message is dropped.
        if (mContext==null){
            return;
        }
        // msg_type 0 shows a short toast and 1 shows a CustomInformationDialog; any other value
        // shows nothing.
        switch (alertType) {
            case 0:
                Toast.makeText(mContext, alertMsg, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // Dialog.show throws BadTokenException when the context's window is no longer
                // valid, for example after the Activity has finished; the dialog is then skipped.
                try{
                    CustomInformationDialog customInformationDialog = new CustomInformationDialog(mContext, alertMsg);
                    customInformationDialog.show();
                }
                catch (WindowManager.BadTokenException e){
                }
                break;
            default:
                break;
        }
    }



    /**
     * getReserveMsgList to server.
     */
    public void getReserveMsgList(final String tripId) {
        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();
        // Fetches chat messages for a booking: is_booking is fixed to "1", and the trip is
        // identified by the tripId the caller passes.
        final RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart( "tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getChatMsg")
                .addFormDataPart("trip_id", tripId)
                .addFormDataPart("is_booking", "1")
                .build();
        // The listener receives this result under the request action "getReserveMsg".
        sendRequest("getReserveMsg", ConstantsURL.getChatMessages, requestBody);
    }


    public void sendJSonRequest(final String requestAction, final String requestUrl, final RequestBody requestBody) {

        // Same flow as sendGetRequest, but the worker thread calls makeOKHttpJSonRequest; the text
        // goes to the listener with no alert or 401 handling.
        final Handler handler = new Handler(new Handler.Callback() {


            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                switch (bundle.getInt("returnValue")) {
                    // Some Error Occurred ------------------
                    case 0:
                        httpResponseInterface.getNullHttpResponse(requestAction);
                        break;
                    // Request successfully done ------------
                    case 1:
                        String response = bundle.getString("returnedResp");
                        httpResponseInterface.getHttpResponse(requestAction, response);
                        break;
                    default:
                        break;
                }
                return true;
            }

        });

        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread requestThread = new Thread(new Runnable() {

            @Override
            public void run() {
                String response = makeOKHttpJSonRequest(requestBody, requestUrl);
                if (response != null) {
                    bundle.putString("returnedResp" , response);
                    bundle.putInt("returnValue", 1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                else {
                    bundle.putInt("returnValue", 0);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });
        requestThread.start();
    }

    // posts a fixed JSON body; the given requestBody is not sent
    public String makeOKHttpJSonRequest(RequestBody requestBody, String url) {
        try {
            OkHttpClient client = new OkHttpClient();

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, "{\n  \"text\": \"میدان قدس\",\n \n  \"location\": {\n    \"type\": \"Point\",\n    \"coordinates\": [\n      51.396037,35.712993\n    ]\n  }\n}");
            // The content-type header is set explicitly. No referer is added and a 401 is not
            // mapped, so the body text is returned for every status.
            Request request = new Request.Builder().url(url).
                    post(body)
                    .addHeader("content-type", "application/json")
                    .build();
            Response response = client.newCall(request).execute();
            String responseText = response.body().string();
            response.body().close();
            return responseText;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    // to interactive with response in activity class. ---------------------------------------------
    public interface HttpResponseInterface {
        /**
         * Receives the raw response text along with the requestAction given to the send method; it
         * is called on the Handler's thread.
         */
        public void getHttpResponse(String requestAction, String responseData);
        /**
         * Called when the request ended in an IOException and no text was received.
         */
        public void getNullHttpResponse(String requestAction);
    }
}
