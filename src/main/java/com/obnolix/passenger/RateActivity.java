/*
 * Shows the end-of-trip rating screen for the driver stored in Passenger.TTransitInfo and sends
 * the passenger's score and comment to the server. The score starts at 5 and drops by one for each
 * ticked complaint checkbox, and the rating bar is redrawn from that count. Submitting joins the
 * ticked reasons and the typed text into one comment and posts it as a multipart form through
 * HttpHandler. Either server reply broadcasts a reset to the map screen and closes this one. The
 * Volley queue used for the driver avatar is created in onCreate and stopped in onDestroy.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.obnolix.passenger.DataUtils.FontFitTextView;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.DataUtils.RoundedCornerNetworkImageView;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RateActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, HttpHandler.HttpResponseInterface {

    FontFitTextView driverNameTxt;
    RoundedCornerNetworkImageView avatar;
    ImageView marketImg;
    private RatingBar ratingBar;
    /**
     * Score that is sent to the server. It is changed only by the checkbox listener, so dragging
     * the rating bar does not alter it.
     */
    private int rate = 5;
    /**
     * Rebuilt from scratch on every submit, so reasons left over from an earlier attempt never
     * carry into the next one.
     */
    private String comment = "";
    CheckBox chk1, chk2, chk3, chk4, chk5;
    EditText extraCommentEt;
    private GoogleApiClient client;

    Button insertBtn;
    DotProgressBar insertLoading;
    HttpHandler httpHandler;
    RequestQueue mRequestQueue;

    ScrollView parentScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.rate_activity);

        // Closes the screen when no driver name has been set for the current trip.
        if (Passenger.TTransitInfo.driverFName == null) {
            finish();
        }

        // dlFrom=1: bazaar
        // dlFrom=2: google store
        // dlFrom=0: dont visible
        marketImg = findViewById(R.id.marketImg);
        if (!ConstantsURL.dlFrom.equals("0")) {
            marketImg.setVisibility(View.VISIBLE);
            if (ConstantsURL.dlFrom.equals("1")) {
                marketImg.setImageResource(R.drawable.bazaar);
            } else if (ConstantsURL.dlFrom.equals("2")) {
                marketImg.setImageResource(R.drawable.googleplay);
            }
        } else {
            marketImg.setVisibility(View.GONE);
        }

        driverNameTxt = findViewById(R.id.driverNameTxt);
        ratingBar = findViewById(R.id.score_rate);
        extraCommentEt = findViewById(R.id.extraCommentEt);
        avatar = findViewById(R.id.driverAvatar);
        chk1 = findViewById(R.id.chk1);
        chk2 = findViewById(R.id.chk2);
        chk3 = findViewById(R.id.chk3);
        chk4 = findViewById(R.id.chk4);
        chk5 = findViewById(R.id.chk5);

        insertLoading = findViewById(R.id.insertLoading);
        insertBtn = findViewById(R.id.insertBtn);


        // One listener serves all five boxes, so every tick or untick, whether by the user or by
        // setChecked, goes through onCheckedChanged and moves the score.
        chk1.setOnCheckedChangeListener(this);
        chk2.setOnCheckedChangeListener(this);
        chk3.setOnCheckedChangeListener(this);
        chk4.setOnCheckedChangeListener(this);
        chk5.setOnCheckedChangeListener(this);


        setDriverAvatar(Passenger.TTransitInfo.driverAvatar);

        // The rate_ask format string gets the driver's full name as "first last", and the result
        // is rendered as HTML.
        driverNameTxt.setText(Html.fromHtml(String.format(getString(R.string.rate_ask), Passenger.TTransitInfo.driverFName + " " + Passenger.TTransitInfo.driverLName)));

        // Starts the bar at 5 to match the initial value of the rate field.
        ratingBar.setRating(Float.parseFloat("5.0"));

        // This activity is also the response callback, so replies arrive in getHttpResponse or
        // getNullHttpResponse.
        httpHandler = new HttpHandler(this, this);

        parentScrollView = findViewById(R.id.parentScrollView);

        ObnolixApplication application = ((ObnolixApplication) getApplication());
        try {
            // A JSON error from the view setup is only logged, and the screen still opens.
            application.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the store listing for this app's package: a store-specific edit intent when dlFrom is
     * "1", a Play Store web link when it is "2", and nothing for any other value.
     */
    public void insertMarketComment(View view) {
        if (ConstantsURL.dlFrom.equals("1")) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
            intent.setPackage("com.farsitel.bazaar");
            startActivity(intent);
        } else if (ConstantsURL.dlFrom.equals("2")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue that setDriverAvatar created during onCreate, which ends any avatar
        // download still pending.
        mRequestQueue.stop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Builds the screen's Volley queue, stopped with the screen, and its own in-memory cache. The
     * cache holds up to 10 bitmaps, counted by entry. The default avatar stays in place when the url
     * is null or empty.
     */
    void setDriverAvatar(String url) {
        mRequestQueue = Volley.newRequestQueue(this);
        ImageLoader imageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap>
                            mCache = new LruCache<String, Bitmap>(10);

                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }

                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });

        avatar.setDefaultImageResId(R.drawable.man_avatar);
        if (url != null) {
            if (!url.equals("")) {
                avatar.setImageUrl(url, imageLoader);
            }
        }
    }

    /**
     * Each ticked box lowers the score by one and each untick raises it by one. For example,
     * ticking chk1 and chk3 gives 5-1-1 = 3, and unticking chk1 afterwards gives 4. With five
     * boxes the score stays between 0 and 5.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.chk1:
                if (isChecked) {
                    rate--;
                } else {
                    rate++;
                }
                break;
            case R.id.chk2:
                if (isChecked) {
                    rate--;
                } else {
                    rate++;
                }
                break;
            case R.id.chk3:
                if (isChecked) {
                    rate--;
                } else {
                    rate++;
                }
                break;
            case R.id.chk4:
                if (isChecked) {
                    rate--;
                } else {
                    rate++;
                }
                break;
            case R.id.chk5:
                if (isChecked) {
                    rate--;
                } else {
                    rate++;
                }
                break;
        }
        // The bar always mirrors the rate field after a toggle.
        ratingBar.setRating(rate);
    }

    /**
     * Back closes the screen only when the trip id is 0. While a trip is being rated, the user has
     * to submit.
     */
    @Override
    public void onBackPressed() {
        if (Passenger.TTransitInfo.id == 0) {
            super.onBackPressed();
        }
    }

    /**
     * Reasons are appended in box order chk1 to chk5 and then the trimmed free text, separated by
     * "|" with no leading separator. For example, chk2 and chk4 ticked plus the text " late "
     * gives reason2|reason4|late, using the string resource values. With nothing ticked and no
     * text, the comment is empty.
     */
    public void insertRate(View view) {
        comment = "";
        if (chk1.isChecked()) {
            if (comment.equals("")) {
                comment = getString(R.string.reason1);
            } else {
                comment = comment + "|" + getString(R.string.reason1);
            }
        }
        if (chk2.isChecked()) {
            if (comment.equals("")) {
                comment = getString(R.string.reason2);
            } else {
                comment = comment + "|" + getString(R.string.reason2);
            }
        }
        if (chk3.isChecked()) {
            if (comment.equals("")) {
                comment = getString(R.string.reason3);
            } else {
                comment = comment + "|" + getString(R.string.reason3);
            }
        }
        if (chk4.isChecked()) {
            if (comment.equals("")) {
                comment = getString(R.string.reason4);
            } else {
                comment = comment + "|" + getString(R.string.reason4);
            }
        }
        if (chk5.isChecked()) {
            if (comment.equals("")) {
                comment = getString(R.string.reason5);
            } else {
                comment = comment + "|" + getString(R.string.reason5);
            }
        }

        if (!extraCommentEt.getText().toString().trim().equals("")) {
            if (comment.equals("")) {
                comment = extraCommentEt.getText().toString().trim();
            } else {
                comment = comment + "|" + extraCommentEt.getText().toString().trim();
            }
        }

        // Hides the button until a response callback shows it again, so the same rating cannot be
        // posted twice at once.
        insertBtn.setVisibility(View.INVISIBLE);
        insertLoading.setVisibility(View.VISIBLE);


        String tel = SharedPreferencesManager.readTel();
        String pass = SharedPreferencesManager.readPass();

        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        final RequestBody formBody = builder
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("rate", String.valueOf(rate))
                .addFormDataPart("action", "giverate")
                .addFormDataPart("comment", comment)
                .addFormDataPart("trip_id", "" + Passenger.TTransitInfo.id)
                .build();

        httpHandler.sendRequest("giverate", ConstantsURL.giveRateToDriver, formBody);
    }

    /**
     * The tag is not checked because this screen sends only the giverate request.
     */
    @Override
    public void getHttpResponse(String tag, String result) {
        try {
            // The button is restored before parsing, so it comes back even when the reply is not
            // valid JSON.
            insertBtn.setVisibility(View.VISIBLE);
            insertLoading.setVisibility(View.INVISIBLE);
            JSONObject jsonObject = new JSONObject(result);
            // A status of "ok" shows the server message as a toast. Any other status shows it in a
            // snackbar. Both paths send the same reset broadcast and close the screen.
            if (jsonObject.getString("status").equals("ok")) {
                Intent intent=new Intent("Map_broadcast_receiver");
                intent.putExtra("action",ConstantsURL.ResetEveryThing);
                sendBroadcast(intent);
                Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                finish();
            } else {
                showSnackbar(jsonObject.getString("msg"));
                Intent intent=new Intent("Map_broadcast_receiver");
                intent.putExtra("action",ConstantsURL.ResetEveryThing);
                sendBroadcast(intent);
                finish();
            }
        } catch (JSONException e) {
            // A reply that cannot be parsed leaves the screen open, so the user can submit again.
            showSnackbar(getString(R.string.server_error_responding));
            e.printStackTrace();
        }
    }


    @Override
    public void getNullHttpResponse(String tag) {
        // With no response the screen stays open with the button restored, so the rating can be
        // retried.
        insertBtn.setVisibility(View.VISIBLE);
        insertLoading.setVisibility(View.INVISIBLE);
        showSnackbar(getString(R.string.check_internet_access));
    }

    private void showSnackbar(String title) {
        Snackbar themeSnack = Snackbar.make(parentScrollView, title, Snackbar.LENGTH_LONG);
        View view = themeSnack.getView();
        TextView txtv = view.findViewById(R.id.snackbar_text);
        // Text alignment is used from API 23 up, and older versions fall back to horizontal
        // gravity to centre the message.
        if (Build.VERSION.SDK_INT >= 23) {
            txtv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            txtv.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        txtv.setTextColor(Color.YELLOW);
        themeSnack.show();
    }

    /**
     * The clicked view's tag must be the number 1 to 5 as text. Any other number does nothing, and
     * a non-numeric tag makes parseInt throw. Toggling the box here also triggers
     * onCheckedChanged, so the score follows.
     */
    public void setChecked(View view) {
        int tag = Integer.parseInt(view.getTag().toString());
        switch (tag) {
            case 1:
                chk1.setChecked(!chk1.isChecked());
                break;
            case 2:
                chk2.setChecked(!chk2.isChecked());
                break;
            case 3:
                chk3.setChecked(!chk3.isChecked());
                break;
            case 4:
                chk4.setChecked(!chk4.isChecked());
                break;
            case 5:
                chk5.setChecked(!chk5.isChecked());
                break;
        }
    }
}
