/*
 * Shows the passenger's current trip with its driver, car, price, payment mode, return and pause
 * options. It lets the passenger change those options, cancel the trip, call or message the
 * driver, open navigation and share the trip. Trip data lives in the static Passenger.TTransitInfo
 * and Passenger.TPassenger objects: setFieldValues copies them into the views, and each server
 * reply writes new values back and redraws. Every request goes through HttpHandler with a string
 * tag, and getHttpResponse or getNullHttpResponse branches on that tag. The flags calculating and
 * canceling block other actions while a request is pending. onCreateView registers a broadcast
 * receiver for new chat messages, and the host must call unregisterNewMsg to remove it.
 */
package com.obnolix.passenger.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.DataUtils.FontFitTextView;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.DataUtils.RoundedCornerNetworkImageView;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.FinanceActivity;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.Manifest;
import com.obnolix.passenger.R;
import com.obnolix.passenger.SharedPreferencesManager;
import com.obnolix.passenger.custom.AddPauseMinutesDialog;
import com.obnolix.passenger.custom.CancelReasonsDialog;
import com.obnolix.passenger.custom.ChangePathDialog;
import com.obnolix.passenger.custom.InorderDialog;
import com.obnolix.passenger.custom.MessageDialog;
import com.obnolix.passenger.custom.ShareTransitDialog;
import com.obnolix.passenger.custom.WazeDialog;
import com.obnolix.passenger.custom.YesNoDialog;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented interfaces are the callbacks for HttpHandler replies and for the pause,
 * in-order, message and cancel-reason dialogs, so each dialog is built with this fragment as its
 * listener.
 */
public class DriverFormFragment extends Fragment implements View.OnClickListener, HttpHandler.HttpResponseInterface, AddPauseMinutesDialog.AddPauseDialogInterface, InorderDialog.InorderDialogInterface, MessageDialog.MessageDialogInterface, CancelReasonsDialog.CancelReasonInterface {

    Button cancelBtn;
    Button inorderAndChangeDstBtn;
    DotProgressBar priceProgressView;
    DotProgressBar creditProgressView;
    DotProgressBar returnProgressView;
    SwitchCompat returnSwitch;
    SwitchCompat creditSwitch;
    LinearLayout callCardView;
    LinearLayout messageCardView;
    LinearLayout cancelTripCardView;
    LinearLayout pauseBtn;
    RatingBar ratingBar;
    ImageView carImg;
    RoundedCornerNetworkImageView avatar;
    TextView serviceNameTxt;
    TextView servicePriceTxt;
    TextView pauseTxt;
    TextView durationTxt;
    TextView minTxt;
    TextView tomanTxt;
    TextView cashTxt;
    TextView credTxt;
    TextView payModeTxt;
    TextView creditTomanTxt;
    TextView pelakTxt1, pelakTxt2, pelakTxt3, pelakTxt4;
    TextView carModelTxt;
    TextView driverNameTxt;
    TextView returnTxt;
    TextView msgTxt;
    TextView callTxt;
    TextView creditTxt;
    TextView yourCreditTxt;
    TextView countMsgTxt;
    FontFitTextView timeTitleTxt;
    /**
     * These hold the live LayoutParams objects of moreView and driverView. Changing their margins
     * and then calling requestLayout moves the views without building new params.
     */
    LinearLayout.LayoutParams moreViewParams;
    LinearLayout.LayoutParams driverViewParams;
    /**
     * Set to true when a payment, return or pause request is sent. Both response callbacks clear
     * it. While it is true, onClick and the two switches refuse every action except the two
     * collapse toggles.
     */
    Boolean calculating = false;
    /**
     * Set to true when a cancel request is sent and cleared when the cancel reply or its null
     * response arrives. It blocks every click, the collapse toggles included, and reverts both
     * switches.
     */
    Boolean canceling = false;
    LinearLayout parentLayout;
    LinearLayout ding_layout;

    private View view;

    ImageView collapseMoreViewImg;
    ImageView shareImg;
    ImageView openWazeImg;
    ImageView collapseDriverImg;
    LinearLayout collapsLayout;
    ScrollView scroll;
    LinearLayout moreView;
    /**
     * Holds the bottom margin for the hidden position of the "more" panel. After the first layout
     * it equals minus the panel's measured height, so the panel sits pushed out below its parent.
     */
    int moreViewBottomMargin;
    /**
     * Each of these two flags records the state the panel's last animation was started toward, not
     * whether that animation has finished.
     */
    boolean isShowingMoreView = false;
    boolean isShowingDriverView = true;

    LinearLayout driverView;
    int driverViewHeight;
    /**
     * A new Volley queue is created for each view. It serves the avatar image loader and is
     * stopped in onDestroyView.
     */
    RequestQueue mRequestQueue;
    AddPauseMinutesDialog addPauseMinutesDialog;
    InorderDialog inorderDialog;
    HttpHandler httpHandler;
    NewMessageReceiver newMessageReceiver;
    IntentFilter intentFilter;
    /**
     * Lets unRegister skip unregisterReceiver when no registration is active, because
     * unregistering a receiver that is not registered throws.
     */
    boolean registered = false;
    MessageDialog messageDialog;
    ShareTransitDialog shareTransitDialog;


    /**
     * The host activity, used to show snackbars. It is assigned in onAttach only when the activity
     * implements DriverFormInterface.
     */
    DriverFormInterface driverFormInterface;

    @Override
    public void onAttach(Activity activity) {
        // Casts the activity to the callback interface. When the cast fails, the exception is
        // caught and the field stays null.
        super.onAttach(activity);

        try {
            driverFormInterface = (DriverFormInterface) activity;
        } catch (ClassCastException e) {
            e.getMessage();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of the setup steps matters. The image loader must exist before setFieldValues
        // reaches setDriverAvatar, httpHandler must exist before getMsgList, and intentFilter must
        // exist before register.
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.driver_form, container, false);
        mRequestQueue = Volley.newRequestQueue(getActivity());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // The platform LruCache counts entries by default, so this cache keeps at most 10
            // decoded avatar bitmaps and evicts the least recently used one.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });
        avatar = view.findViewById(R.id.avatar);
        openWazeImg = view.findViewById(R.id.openWazeImg);
        countMsgTxt = view.findViewById(R.id.countMsgTxt);
        shareImg = view.findViewById(R.id.shareImg);
        ratingBar = view.findViewById(R.id.ratingBar);
        pelakTxt1 = view.findViewById(R.id.pelakTxt1);
        pelakTxt2 = view.findViewById(R.id.pelakTxt2);
        pelakTxt3 = view.findViewById(R.id.pelakTxt3);
        pelakTxt4 = view.findViewById(R.id.pelakTxt4);
        carModelTxt = view.findViewById(R.id.carModelTxt);
        driverNameTxt = view.findViewById(R.id.driverNameTxt);
        minTxt = view.findViewById(R.id.minTxt);
        timeTitleTxt = view.findViewById(R.id.timeTitleTxt);
        tomanTxt = view.findViewById(R.id.tomanTxt);
        durationTxt = view.findViewById(R.id.durationTxt);
        creditTxt = view.findViewById(R.id.creditTxt);
        cashTxt = view.findViewById(R.id.cashTxt);
        servicePriceTxt = view.findViewById(R.id.servicePriceTxt);
        serviceNameTxt = view.findViewById(R.id.serviceNameTxt);
        returnTxt = view.findViewById(R.id.returnTxt);
        msgTxt = view.findViewById(R.id.msgTxt);
        callTxt = view.findViewById(R.id.callTxt);
        payModeTxt = view.findViewById(R.id.payModeTxt);
        credTxt = view.findViewById(R.id.credTxt);
        yourCreditTxt = view.findViewById(R.id.yourCreditTxt);
        creditTomanTxt = view.findViewById(R.id.creditTomanTxt);
        creditSwitch = view.findViewById(R.id.creditSwitch);
        carImg = view.findViewById(R.id.carImg);
        collapseMoreViewImg = view.findViewById(R.id.collapseMoreViewImg);
        collapsLayout = view.findViewById(R.id.collapsLayout);
        scroll = view.findViewById(R.id.scroll);
        collapseDriverImg = view.findViewById(R.id.collapseDriverImg);
        moreView = view.findViewById(R.id.moreView);
        ding_layout = view.findViewById(R.id.ding_layout);
        driverView = view.findViewById(R.id.driverView);
        callCardView = view.findViewById(R.id.callCardView);
        messageCardView = view.findViewById(R.id.messageCardView);
        cancelTripCardView = view.findViewById(R.id.cancelTripCardView);
        pauseTxt = view.findViewById(R.id.pauseTxt);
        inorderAndChangeDstBtn = view.findViewById(R.id.inorderAndChangeDstBtn);
        pauseBtn = view.findViewById(R.id.pauseBtn);
        cancelBtn = view.findViewById(R.id.cancelBtn);
        returnSwitch = view.findViewById(R.id.returnSwitch);
        priceProgressView = view.findViewById(R.id.priceProgressView);
        creditProgressView = view.findViewById(R.id.creditProgressView);
        returnProgressView = view.findViewById(R.id.returnProgressView);
        parentLayout = view.findViewById(R.id.parentLayout);


        addPauseMinutesDialog = new AddPauseMinutesDialog(getActivity(), this);
        inorderDialog = new InorderDialog(getActivity(), this);
        httpHandler = new HttpHandler(getActivity(), this);

        // These casts require moreView and driverView to sit inside a LinearLayout, otherwise they
        // throw ClassCastException.
        moreViewParams = (LinearLayout.LayoutParams) moreView.getLayoutParams();
        driverViewParams = (LinearLayout.LayoutParams) driverView.getLayoutParams();
        collapsLayout.setOnClickListener(this);
        collapseDriverImg.setOnClickListener(this);
        pauseBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        callCardView.setOnClickListener(this);
        messageCardView.setOnClickListener(this);
        openWazeImg.setOnClickListener(this);
        shareImg.setOnClickListener(this);
        inorderAndChangeDstBtn.setOnClickListener(this);
        // The remaining-time title, value and unit start hidden with GONE, so they take no layout
        // space.
        hideRemainTimeView(View.GONE);
        // Passing true lets the first draw also turn on the return and credit switches when the
        // trip data says they are on.
        setFieldValues(true);
        removeCancellButtonDriverForm();


        intentFilter = new IntentFilter();
        newMessageReceiver = new NewMessageReceiver();

        // Requests the chat history under the tag "getmsg". Its reply only sets the unread badge
        // through setBudject.
        getMsgList();
        register();


        // Before the first layout the panel's height is unknown, so the hidden margin is set here.
        // For example, a measured height of 300 px gives a bottom margin of -300 px.
        ViewTreeObserver treeObserver = moreView.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            //get the height once the view is completely populated
            @Override
            public void onGlobalLayout() {
                //this is deprecated in API 16 but you can ignore
                if (Build.VERSION.SDK_INT < 16) {
                    // Removing the listener makes it run once. Otherwise every later layout pass
                    // would reset the margin to the hidden value, including while the panel is
                    // open.
                    moreView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    moreView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int height = moreView.getMeasuredHeight();
                moreViewParams.setMargins(0, 0, 0, height * -1);
                // the hidden position, known only now: the panel animates from and back to it
                moreViewBottomMargin = moreViewParams.bottomMargin;
            }
        });

        // Until the layout listener runs, this keeps the margin from the layout file. A tap before
        // the first layout therefore animates from that value.
        moreViewBottomMargin = moreViewParams.bottomMargin;


        ObnolixApplication obnolixApplication = (ObnolixApplication) getActivity().getApplication();
        try {
            // changeView can throw JSONException. It is logged, and the view is still returned.
            obnolixApplication.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Shows a one-time intro hint anchored on the navigation icon, keyed by the string
        // "openWazeImg".
        obnolixApplication.showIntro(openWazeImg, "openWazeImg", getString(R.string.nav_str), getString(R.string.open_waze_str), getActivity());


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the queue ends pending avatar loads for the destroyed view. The next
        // onCreateView builds a fresh queue.
        mRequestQueue.stop();
    }

    /**
     * The flag is set before registering so that unRegister knows a registration exists. The
     * receiver listens for the action "PassengerNewMsg" on the activity's context.
     */
    void register() {
        registered = true;
        intentFilter.addAction("PassengerNewMsg");
        if (Build.VERSION.SDK_INT >= 33) {
            // only broadcasts sent by this app are delivered
            getActivity().registerReceiver(newMessageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // only senders holding this app's signature permission (the app itself) are delivered
            getActivity().registerReceiver(newMessageReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
        }
    }

    /**
     * Clearing the flag first makes any later call a no-op until register runs again.
     */
    public void unRegister() {
        if (registered) {
            registered = false;
            getActivity().unregisterReceiver(newMessageReceiver);
        }
    }

    /**
     * Called by CancelReasonsDialog with the chosen reason. Setting canceling first locks the form
     * until the "canceltransit" reply or its null response arrives.
     */
    @Override
    public void verifiedClicked(String reason) {
        canceling = true;
        httpHandler.cancelTransit("canceltransit", reason);
    }

    /**
     * Implemented by the host activity. showRefreshSnakeBar receives a screen name and a request
     * tag so it can offer a retry.
     */
    public interface DriverFormInterface {
        void showSnakeBarMessage(String str);

        void showRefreshSnakeBar(String screenName, String functionName);
    }

    /**
     * Redraws the whole form from Passenger.TTransitInfo and reattaches both switch listeners.
     * With checkSwitches true, the server's on states also turn the switches on. With false, a
     * switch can still be forced off here, but it is never turned on.
     */
    void setFieldValues(boolean checkSwitches) {

        // A price of 0 shows the "free" string, and any other value shows its digits. For example,
        // 12000 is shown as "12000".
        String price = (Passenger.TTransitInfo.p_price == 0 ? getString(R.string.free) : String.valueOf(Passenger.TTransitInfo.p_price));
        servicePriceTxt.setText(price);

        // Service types 1, 2 and 3 each choose a name and a car drawable. Any other value keeps
        // the previous text and image.
        switch (Passenger.TTransitInfo.serviceType) {
            case 1:
                serviceNameTxt.setText(getString(R.string.ding));
                carImg.setImageResource(R.drawable.ding_car);
                break;
            case 2:
                serviceNameTxt.setText(getString(R.string.women));
                carImg.setImageResource(R.drawable.red_car);
                break;
            case 3:
                serviceNameTxt.setText(getString(R.string.gold));
                carImg.setImageResource(R.drawable.gold_car);
                break;
        }


        driverNameTxt.setText(Passenger.TTransitInfo.driverFName + " " + Passenger.TTransitInfo.driverLName);
        creditTxt.setText(Passenger.TPassenger.credit + "");

        // paymentMode is a numeric string when it is not null. "1" locks the credit switch so it
        // cannot be clicked, and any other number turns it off and makes it clickable again. Null
        // leaves the switch unchanged.
        if (Passenger.TTransitInfo.paymentMode != null) {
            if (Integer.parseInt(Passenger.TTransitInfo.paymentMode) == 1) {
                creditSwitch.setClickable(false);
                if (checkSwitches)
                    creditSwitch.setChecked(true);
            } else {
                creditSwitch.setChecked(false);
                creditSwitch.setClickable(true);
            }
        }
        setDriverAvatar(Passenger.TTransitInfo.driverAvatar);
        carModelTxt.setText(Passenger.TTransitInfo.carName);


        // driverPelak must split on single spaces into at least four parts, or the indexing
        // throws. The parts go out in the order 0, 3, 2, 1: "a b c d" gives pelakTxt1 " a",
        // pelakTxt2 "d", pelakTxt3 " c" and pelakTxt4 " b | ".
        String[] pelak = Passenger.TTransitInfo.driverPelak.split(" ");
        pelakTxt1.setText(" " + pelak[0]);
        pelakTxt2.setText(pelak[3]);
        pelakTxt3.setText(" " + pelak[2]);
        pelakTxt4.setText(" " + pelak[1] + " | ");

        // In-order trips hide ding_layout, and the shared button shows the pause minutes, for
        // example "15 " plus the minute string, or the in-order label when the value is 0. Other
        // trips show ding_layout and pause text, and the button becomes "change path".
        if (Passenger.TTransitInfo.inOrder == 1) {
            ding_layout.setVisibility(View.GONE);
            inorderAndChangeDstBtn.setVisibility(View.VISIBLE);
            inorderAndChangeDstBtn.setText(Passenger.TTransitInfo.pauseMinutes == 0 ? getString(R.string.inorder_time) : (Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute)));
        } else {
            ding_layout.setVisibility(View.VISIBLE);
            inorderAndChangeDstBtn.setVisibility(View.VISIBLE);
            inorderAndChangeDstBtn.setText(getString(R.string.change_path));
            pauseTxt.setText(Passenger.TTransitInfo.pauseMinutes == 0 ? getString(R.string.pause0) : (Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute)));


            // Once returned is 1 the switch stops accepting clicks, so the return option cannot be
            // turned off from the form.
            if (Passenger.TTransitInfo.returned == 1) {
                if (checkSwitches)
                    returnSwitch.setChecked(true);

            } else {
                returnSwitch.setChecked(false);
            }

            if (Passenger.TTransitInfo.returned == 1) {
                returnSwitch.setClickable(false);
            } else {
                returnSwitch.setClickable(true);
            }
        }


        // The listeners are attached after the switches are set, so the setChecked calls of the
        // first call send no request. On later calls, the listeners from the previous call are
        // still attached when those setChecked calls run.
        returnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // While a cancel or another request is pending, the toggle is put back and a
                // snackbar explains why.
                if (canceling) {
                    driverFormInterface.showSnakeBarMessage(getString(R.string.canceling));
                    returnSwitch.setChecked(!isChecked);
                } else if (calculating) {
                    driverFormInterface.showSnakeBarMessage(getString(R.string.calculating));
                    returnSwitch.setChecked(!isChecked);
                } else {
                    // Turning the switch on needs a yes/no confirmation before updateReturnTransit
                    // sends anything. Declining resets returned to 0 and unchecks the switch.
                    // Turning it off only clears returned locally, with no request.
                    if (isChecked) {
                        final YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), getActivity().getString(R.string.ask_return_change));
                        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                            @Override
                            public void okClicked() {
                                updateReturnTransit();
                            }

                            @Override
                            public void cancelClicked() {
                                Passenger.TTransitInfo.returned = 0;
                                returnSwitch.setChecked(false);
                            }
                        });
                        yesNoDialog.show();

                    } else {
                        Passenger.TTransitInfo.returned = 0;
                    }
                }
            }
        });

        // Only the change to checked sends a request. Unchecking the credit switch changes nothing
        // locally or on the server.
        creditSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (canceling) {
                    driverFormInterface.showSnakeBarMessage(getString(R.string.canceling));
                    creditSwitch.setChecked(!isChecked);
                } else if (calculating) {
                    driverFormInterface.showSnakeBarMessage(getString(R.string.calculating));
                    creditSwitch.setChecked(!isChecked);
                } else {
                    if (isChecked) {
                        chpayment();
                    }
                }
            }
        });


        ratingBar.setRating(Passenger.TTransitInfo.driverRate);
    }


    /**
     * Hides the switch and price and shows two progress bars until the "chpayment" reply arrives.
     * The mode sent is "1" when the switch is checked and "2" otherwise. Since this runs from the
     * checked listener, it sends "1".
     */
    void chpayment() {
        calculating = true;
        priceProgressView.setVisibility(View.VISIBLE);
        creditProgressView.setVisibility(View.VISIBLE);
        servicePriceTxt.setVisibility(View.INVISIBLE);
        creditSwitch.setVisibility(View.GONE);

        final String tel = SharedPreferencesManager.readTel();
        final String password = SharedPreferencesManager.readPass();
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("password", password)
                .addFormDataPart("tel", tel)
                .addFormDataPart("mode", creditSwitch.isChecked() ? "1" : "2")
                .addFormDataPart("action", "changePaymentMode")
                .build();

        httpHandler.sendRequest("chpayment", ConstantsURL.changePaymentMode, requestBody);

    }

    /**
     * returned is set to 1 before the form is built, so the request carries "1". Both response
     * handlers set it back to 0 when the request fails or the reply cannot be parsed.
     */
    void updateReturnTransit() {
        calculating = true;
        priceProgressView.setVisibility(View.VISIBLE);
        servicePriceTxt.setVisibility(View.INVISIBLE);
        returnProgressView.setVisibility(View.VISIBLE);
        returnSwitch.setVisibility(View.GONE);

        Passenger.TTransitInfo.returned = 1;

        final String tel = SharedPreferencesManager.readTel();
        final String password = SharedPreferencesManager.readPass();
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("password", password)
                .addFormDataPart("tel", tel)
                .addFormDataPart("returned", String.valueOf(Passenger.TTransitInfo.returned))
                .addFormDataPart("action", "updatereturned")
                .build();

        httpHandler.sendRequest("updatereturned", ConstantsURL.updateReturned, requestBody);

    }


    /**
     * Sends pauseMinut as pause_minutes. lastMinuts travels inside the tag, so a failed request
     * can restore the old value. For example, values 10 and 15 give the tag
     * "updatepauseminutes,10,15", and its second field "10" is restored.
     */
    void updatePauseMinutsTransit(int pauseMinut, int lastMinuts) {
        calculating = true;
        priceProgressView.setVisibility(View.VISIBLE);
        servicePriceTxt.setVisibility(View.INVISIBLE);

        final String tel = SharedPreferencesManager.readTel();
        final String password = SharedPreferencesManager.readPass();
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("password", password)
                .addFormDataPart("tel", tel)
                .addFormDataPart("pause_minutes", String.valueOf(pauseMinut))
                .addFormDataPart("action", "updatepauseminutes")
                .build();

        httpHandler.sendRequest("updatepauseminutes," + lastMinuts + "," + pauseMinut, ConstantsURL.updatePauseMinutes, requestBody);

    }


    /**
     * Created in onCreateView on top of the 10-entry cache and reused for every avatar load of
     * that view.
     */
    ImageLoader mImageLoader;

    /**
     * The default image is set first so the placeholder shows while the avatar loads and stays
     * when the URL is null or empty, since those cases skip the network load.
     */
    void setDriverAvatar(String url) {

        avatar.setDefaultImageResId(R.drawable.man_avatar);

        if (url != null && !url.equals(""))
            avatar.setImageUrl(url, mImageLoader);

    }


    /**
     * Cancelling takes two steps: a yes/no confirmation, then the reasons dialog, whose
     * verifiedClicked callback sends the request. Nothing is sent from here.
     */
    void cancelTransit() {

        final YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), getActivity().getString(R.string.ask_to_cancel_trip));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                CancelReasonsDialog cancelReasonsDialog = new CancelReasonsDialog(getActivity(), DriverFormFragment.this);
                cancelReasonsDialog.show();
            }

            @Override
            public void cancelClicked() {

            }
        });

        yesNoDialog.show();
    }

    @Override
    public void onClick(View v) {

        // canceling is checked first, so it blocks even the collapse toggles. calculating blocks
        // everything except collapsLayout and collapseDriverImg.
        if (canceling) {
            driverFormInterface.showSnakeBarMessage(getString(R.string.canceling));
        } else if (calculating && v.getId() != R.id.collapsLayout && v.getId() != R.id.collapseDriverImg) {
            driverFormInterface.showSnakeBarMessage(getString(R.string.calculating));
        } else {
            switch (v.getId()) {
                case R.id.collapseDriverImg:
                    driverViewHeight = driverView.getHeight();
                    collapseDriverView();
                    break;
                case R.id.collapsLayout:
                    collapseMoreView();
                    break;
                case R.id.cancelBtn:
                    cancelTransit();
                    break;
                case R.id.pauseBtn:
                    addPauseMinutesDialog.show();
                    break;
                case R.id.messageCardView:
                    // The message dialog is created lazily and reused. NewMessageReceiver may have
                    // created it already.
                    if (messageDialog == null)
                        messageDialog = new MessageDialog(getActivity(), this);
                    messageDialog.show();
                    break;
                case R.id.callCardView:
                    final YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), getActivity().getString(R.string.ask_call_driver));
                    yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                        @Override
                        public void okClicked() {
                            // ACTION_DIAL opens the dialer with the driver's number filled in, so
                            // the user still presses call and no call permission is needed.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + Passenger.TTransitInfo.driverTel));
                            getActivity().startActivity(intent);
                            yesNoDialog.dismiss();
                        }

                        @Override
                        public void cancelClicked() {

                        }
                    });
                    yesNoDialog.show();

                    break;
                case R.id.inorderAndChangeDstBtn:
                    if (Passenger.TTransitInfo.inOrder == 1) {
                        inorderDialog.show();
                    } else {
                        // A null second destination becomes "0,0" before it is passed to the
                        // change-path dialog.
                        String dst2Coord_str = (Passenger.TTransitInfo.dst2Coord == null) ? "0,0" : Passenger.TTransitInfo.dst2Coord;
                        ChangePathDialog changePathDialog = new ChangePathDialog(getActivity(), dst2Coord_str);
                        changePathDialog.show();
                    }
                    break;
                case R.id.openWazeImg:
                    // The navigation dialog gets the source, the destination and the trimmed
                    // second destination, or "" when there is none.
                    WazeDialog wazeDialog = new WazeDialog(
                            getActivity(),
                            Passenger.TTransitInfo.srcCoord,
                            Passenger.TTransitInfo.dstCoord,
                            (Passenger.TTransitInfo.dst2Coord == null) ? "" : Passenger.TTransitInfo.dst2Coord.trim()
                    );

                    wazeDialog.show();

                    break;
                case R.id.shareImg:
                    // The share dialog is created once and then shown again on later taps.
                    if (shareTransitDialog == null)
                        shareTransitDialog = new ShareTransitDialog(getActivity());
                    shareTransitDialog.show();
                    break;
            }
        }
    }


    /**
     * Handles every parsed reply by its tag. The pause tag holds extra numbers, so it is matched
     * with contains, while the other tags must match exactly. Any missing key throws
     * JSONException, which the catch below handles per tag.
     */
    @Override
    public void getHttpResponse(String TAG, String response) {

        // The flag is cleared before the isAdded check, so a reply that arrives after detaching
        // does not leave later actions blocked.
        calculating = false;
        // A reply that arrives after the form has been removed has no activity to show it in.
        if (!isAdded())
            return;

        try {
            if (TAG.equals("updatereturned")) {
                JSONObject jsonObject = new JSONObject(response);

                // The progress bars are hidden before the status is read, so the form is restored
                // whatever the server answers.
                returnProgressView.setVisibility(View.GONE);
                returnSwitch.setVisibility(View.VISIBLE);
                priceProgressView.setVisibility(View.GONE);
                servicePriceTxt.setVisibility(View.VISIBLE);

                // The "ok" and "error" replies both carry the trip's new returned value, prices,
                // payment mode and pause minutes. Both store them and redraw with switches not
                // forced on. Any other status leaves the stored values unchanged.
                if (jsonObject.getString("status").equals("ok")) {
                    Passenger.TTransitInfo.returned = jsonObject.getInt("returned");
                    Passenger.TTransitInfo.p_price = jsonObject.getInt("p_price");
                    Passenger.TTransitInfo.price = jsonObject.getInt("price");
                    Passenger.TTransitInfo.paymentMode = jsonObject.getString("payment_mode");
                    Passenger.TTransitInfo.pauseMinutes = jsonObject.getInt("pause_minutes");

                    setFieldValues(false);

                    driverFormInterface.showSnakeBarMessage(jsonObject.getString("msg"));
                } else if (jsonObject.getString("status").equals("error")) {
                    Passenger.TTransitInfo.returned = jsonObject.getInt("returned");
                    Passenger.TTransitInfo.p_price = jsonObject.getInt("p_price");
                    Passenger.TTransitInfo.price = jsonObject.getInt("price");
                    Passenger.TTransitInfo.paymentMode = jsonObject.getString("payment_mode");
                    Passenger.TTransitInfo.pauseMinutes = jsonObject.getInt("pause_minutes");

                    setFieldValues(false);

                    driverFormInterface.showSnakeBarMessage(jsonObject.getString("msg"));
                }
            } else if (TAG.contains("updatepauseminutes")) {
                JSONObject jsonObject = new JSONObject(response);

                priceProgressView.setVisibility(View.GONE);
                servicePriceTxt.setVisibility(View.VISIBLE);

                // Handled like the return reply: both statuses copy the same five fields back into
                // TTransitInfo and redraw.
                if (jsonObject.getString("status").equals("ok")) {
                    Passenger.TTransitInfo.returned = jsonObject.getInt("returned");
                    Passenger.TTransitInfo.p_price = jsonObject.getInt("p_price");
                    Passenger.TTransitInfo.price = jsonObject.getInt("price");
                    Passenger.TTransitInfo.paymentMode = jsonObject.getString("payment_mode");
                    Passenger.TTransitInfo.pauseMinutes = jsonObject.getInt("pause_minutes");

                    setFieldValues(false);
                    driverFormInterface.showSnakeBarMessage(jsonObject.getString("msg"));

                } else if (jsonObject.getString("status").equals("error")) {
                    Passenger.TTransitInfo.returned = jsonObject.getInt("returned");
                    Passenger.TTransitInfo.p_price = jsonObject.getInt("p_price");
                    Passenger.TTransitInfo.price = jsonObject.getInt("price");
                    Passenger.TTransitInfo.paymentMode = jsonObject.getString("payment_mode");
                    Passenger.TTransitInfo.pauseMinutes = jsonObject.getInt("pause_minutes");

                    setFieldValues(false);

                    driverFormInterface.showSnakeBarMessage(jsonObject.getString("msg"));
                }


            } else if (TAG.equals("canceltransit")) {
                canceling = false;
                JSONObject rootObject = new JSONObject(response);

                // An "error" reply with a non-empty err_msg ends here without any message or
                // reset.
                if (rootObject.has("err_msg")) {
                    if (!rootObject.getString("err_msg").equals("")) {
                        if (rootObject.getString("status").equals("error")) {
                            return;
                        }
                    }
                }

                // On success the trip id becomes 0, the discount code is cleared, and a broadcast
                // with the ResetEveryThing action asks the map side to reset.
                if (rootObject.getString("status").equals("ok")) {
                    Passenger.TTransitInfo.id = 0;
                    Passenger.TTransitInfo.discount_code = null;
                    Intent intent = new Intent("Map_broadcast_receiver");
                    intent.putExtra("action", ConstantsURL.ResetEveryThing);
                    getActivity().sendBroadcast(intent);
                } else {
                    driverFormInterface.showSnakeBarMessage(rootObject.getString("msg"));
                }

            } else if (TAG.equals("chpayment")) {
                JSONObject rootObject = new JSONObject(response);

                // Both branches store the server's payment_mode and redraw, so the switch follows
                // what the server accepted.
                if (rootObject.getString("status").equals("ok")) {
                    Passenger.TTransitInfo.paymentMode = rootObject.getString("payment_mode");
                    Toast.makeText(getActivity(), rootObject.getString("msg"), Toast.LENGTH_LONG).show();
                    driverFormInterface.showSnakeBarMessage(rootObject.getString("msg"));

                    setFieldValues(false);

                } else {
                    Passenger.TTransitInfo.paymentMode = rootObject.getString("payment_mode");
                    Toast.makeText(getActivity(), rootObject.getString("msg"), Toast.LENGTH_LONG).show();
                    driverFormInterface.showSnakeBarMessage(rootObject.getString("msg"));

                    setFieldValues(false);


                    // org.json's getInt also reads numeric strings, so a difference of "3000"
                    // counts as 3000. Any positive value opens FinanceActivity with it passed as a
                    // string.
                    if (rootObject.getInt("difference") > 0) {
                        Intent intent = new Intent(getActivity(), FinanceActivity.class);
                        intent.putExtra("difference", rootObject.getString("difference"));
                        startActivity(intent);
                    }
                }

                // Runs after either branch, so the credit switch and price come back whatever the
                // status was.
                priceProgressView.setVisibility(View.INVISIBLE);
                creditProgressView.setVisibility(View.GONE);
                creditSwitch.setVisibility(View.VISIBLE);
                servicePriceTxt.setVisibility(View.VISIBLE);

            } else if (TAG.equals("getmsg")) {
                // Counts messages whose sender_passenger_is field is 0. A parse error stops the
                // loop but keeps the count so far. With three messages and a bad second one, the
                // badge shows at most 1.
                int count = 0;
                try {
                    JSONArray jsonArray = new JSONArray(response);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject message = jsonArray.getJSONObject(i);
                        if (message.getInt("sender_passenger_is") == 0) {
                            count++;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setBudject(count);
            }


        } catch (JSONException e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
            driverFormInterface.showSnakeBarMessage(getActivity().getString(R.string.server_error_responding));
            calculating = false;

            if (TAG.equals("updatereturned")) {
                returnProgressView.setVisibility(View.GONE);
                returnSwitch.setVisibility(View.VISIBLE);
                priceProgressView.setVisibility(View.GONE);
                servicePriceTxt.setVisibility(View.VISIBLE);

                Passenger.TTransitInfo.returned = 0;
                returnSwitch.setChecked(false);

                setFieldValues(false);

            } else if (TAG.contains("updatepauseminutes")) {
                priceProgressView.setVisibility(View.GONE);
                servicePriceTxt.setVisibility(View.VISIBLE);

                // The tag "updatepauseminutes,10,15" splits into three parts, and parts[1] "10" is
                // the value restored.
                String[] strings = TAG.split(",");
                Passenger.TTransitInfo.pauseMinutes = Integer.parseInt(strings[1]);
                setFieldValues(false);

            } else if (TAG.equals("canceltransit")) {

            } else if (TAG.equals("chpayment")) {
                Passenger.TTransitInfo.paymentMode = "2";
                priceProgressView.setVisibility(View.INVISIBLE);
                creditProgressView.setVisibility(View.GONE);
                creditSwitch.setVisibility(View.VISIBLE);
                servicePriceTxt.setVisibility(View.VISIBLE);

                setFieldValues(false);
            }

            e.printStackTrace();
        }


    }

    /**
     * Called when no response arrives. It makes the same rollbacks as the parse-error path and
     * asks the user to check the connection.
     */
    @Override
    public void getNullHttpResponse(String TAG) {
        calculating = false;
        if (!isAdded())
            return;
        if (TAG.equals("updatereturned")) {
            returnProgressView.setVisibility(View.GONE);
            returnSwitch.setVisibility(View.VISIBLE);
            priceProgressView.setVisibility(View.GONE);
            servicePriceTxt.setVisibility(View.VISIBLE);

            Passenger.TTransitInfo.returned = 0;
            returnSwitch.setChecked(false);
            setFieldValues(false);

            driverFormInterface.showSnakeBarMessage(getString(R.string.check_internet_access));
        } else if (TAG.contains("updatepauseminutes")) {
            priceProgressView.setVisibility(View.GONE);
            servicePriceTxt.setVisibility(View.VISIBLE);

            String[] strings = TAG.split(",");
            Passenger.TTransitInfo.pauseMinutes = Integer.parseInt(strings[1]);
            setFieldValues(false);

            driverFormInterface.showSnakeBarMessage(getString(R.string.check_internet_access));

        } else if (TAG.equals("canceltransit")) {
            // A failed cancel unlocks the form and passes "driverForm" and the tag to the host's
            // refresh snackbar.
            canceling = false;
            driverFormInterface.showRefreshSnakeBar("driverForm", TAG);

        } else if (TAG.equals("chpayment")) {
            Passenger.TTransitInfo.paymentMode = "2";
            priceProgressView.setVisibility(View.INVISIBLE);
            creditProgressView.setVisibility(View.GONE);
            creditSwitch.setVisibility(View.VISIBLE);
            servicePriceTxt.setVisibility(View.VISIBLE);

            setFieldValues(false);

            driverFormInterface.showSnakeBarMessage(getString(R.string.check_internet_access));
        }
    }


    /**
     * A retry starts the cancel flow again from the confirmation dialog, so the passenger picks a
     * reason again. It does not resend the earlier one.
     */
    public void retryRequest() {
        cancelTransit();
    }


    /**
     * Status 2 hides the cancel button and changes the time title to the till-destination text. No
     * code here makes the button visible again.
     */
    public void removeCancellButtonDriverForm() {
        if (Passenger.TTransitInfo.currentStatus == 2) {
            cancelBtn.setVisibility(View.GONE);
            timeTitleTxt.setText(getString(R.string.til_dest));
        }
    }

    /**
     * Called by the pause dialog. The label is refreshed first, then the change is confirmed. For
     * example, pauseMinutes 25 and a selection of 15 give lastMin 10, and the request sends 15
     * with the tag "updatepauseminutes,10,15".
     */
    @Override
    public void getSelectedPauseMinute(final int selectedPauseMinute) {


        pauseTxt.setText(Passenger.TTransitInfo.pauseMinutes == 0 ? getString(R.string.pause0) : (Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute)));
        final YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), getActivity().getString(R.string.pause_min_alert));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                int lastMin = Passenger.TTransitInfo.pauseMinutes - selectedPauseMinute;
                updatePauseMinutsTransit(selectedPauseMinute, lastMin);
            }

            @Override
            public void cancelClicked() {
                // Declining subtracts the selection from pauseMinutes. With the numbers above, it
                // goes back to 10.
                Passenger.TTransitInfo.pauseMinutes = Passenger.TTransitInfo.pauseMinutes - selectedPauseMinute;
                setFieldValues(false);
            }
        });
        yesNoDialog.show();
    }

    /**
     * The in-order version sends the whole current pauseMinutes value. The previous value is put
     * in the tag and is restored if the user declines.
     */
    @Override
    public void getSelectedTimeAndLastPauseMin(final int lastPauseMinut) {

        inorderAndChangeDstBtn.setText(Passenger.TTransitInfo.pauseMinutes == 0 ? getString(R.string.inorder_time) : (Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute)));

        final YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), getActivity().getString(R.string.inorder_min_alert));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                updatePauseMinutsTransit(Passenger.TTransitInfo.pauseMinutes, lastPauseMinut);
            }

            @Override
            public void cancelClicked() {
                Passenger.TTransitInfo.pauseMinutes = lastPauseMinut;
                setFieldValues(false);
            }
        });
        yesNoDialog.show();
    }

    /**
     * Makes the scroll to the bottom happen once per opening of the panel. It is reset each time
     * the open animation starts.
     */
    boolean hasScrolled = false;

    /**
     * Slides the panel by animating its bottom margin from the hidden value to 8 dp, or back
     * again. The state flag flips when the animation starts, and the arrow icon rotates to match.
     */
    private void collapseMoreView() {
        if (!isShowingMoreView) {
            hasScrolled = false;
            ValueAnimator slideAnimator = ValueAnimator.ofInt(moreViewBottomMargin, convertDpToPixel(8));
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    moreViewParams.bottomMargin = (Integer) animation.getAnimatedValue();
                    moreView.requestLayout();
                    // When the margin reaches -20 px or more, the scroll view is scrolled to the
                    // bottom once. The scroll is posted so it runs after the pending layout pass.
                    // For example, from -300 it fires at the first frame at or above -20.
                    if ((Integer) animation.getAnimatedValue() >= -20 && !hasScrolled) {
                        hasScrolled = true;
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
            });

            // Set 500 millis duration as opening or closing animation
            slideAnimator.setDuration(500);

            slideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                }
            });
            slideAnimator.start();
            isShowingMoreView = true;
            collapseMoreViewImg.startAnimation(animate(isShowingMoreView));
        } else {
            ValueAnimator slideAnimator = ValueAnimator.ofInt(convertDpToPixel(8), moreViewBottomMargin);

            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    moreViewParams.bottomMargin = (Integer) animation.getAnimatedValue();
                    moreView.requestLayout();
                }
            });

            // Set 500 millis duration as opening or closing animation
            slideAnimator.setDuration(500);

            slideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sets the hidden margin exactly at the end, so the closed panel rests at the
                    // measured offset.
                    moreViewParams.setMargins(0, 0, 0, moreViewBottomMargin);
                }
            });
            slideAnimator.start();
            isShowingMoreView = false;
            collapseMoreViewImg.startAnimation(animate(isShowingMoreView));
        }
    }

    /**
     * The scale animations use the default pivot at the top-left corner. A view animation does not
     * change layout, so the collapsed driver view still takes up its space.
     */
    private void collapseDriverView() {
        if (!isShowingDriverView) {
            ScaleAnimation anim = new ScaleAnimation(
                    0f, 1f, // Start and end values for the X axis scaling
                    0f, 1f); // Start and end values for the Y axis scaling
            anim.setFillAfter(true); // Needed to keep the result of the animation
            anim.setDuration(500);
            driverView.startAnimation(anim);

            isShowingDriverView = true;

        } else {

            ScaleAnimation anim = new ScaleAnimation(
                    1f, 0f, // Start and end values for the X axis scaling
                    1f, 0f); // Start and end values for the Y axis scaling
            anim.setFillAfter(true); // Needed to keep the result of the animation
            anim.setDuration(500);
            driverView.startAnimation(anim);


            isShowingDriverView = false;
        }
    }


    /**
     * Uses the system display metrics: px = dp × densityDpi / 160, rounded. For example, 8 dp at
     * 480 dpi gives 24 px.
     */
    public int convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    private Animation animate(boolean expand) {
        // true loads the downward rotation and false the upward one. The linear interpolator
        // replaces any interpolator set in the resource.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), (expand ? R.anim.rotate_down : R.anim.rotate_up));
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        return anim;
    }

    @Override
    public void getSelectedTime() {

    }

    /**
     * Dismisses an open chat dialog before unregistering. Repeat calls only repeat the dismiss
     * check, because unRegister checks registered.
     */
    public void unregisterNewMsg() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        unRegister();
    }

    public void changedLang() {


        // getString needs an attached fragment, so a language change while detached is ignored.
        // Only the text labels are reloaded here: images, switches and the plate are left as they
        // are.
        if (isAdded()) {
            tomanTxt.setText(getString(R.string.toman_str));
            msgTxt.setText(getString(R.string.message));
            callTxt.setText(getString(R.string.call_driver));
            payModeTxt.setText(getString(R.string.payment_mode));
            credTxt.setText(getString(R.string.credit_str));
            cashTxt.setText(getString(R.string.cash_str));
            yourCreditTxt.setText(getString(R.string.your_credi));
            creditTomanTxt.setText(getString(R.string.toman_str));
            cancelBtn.setText(getString(R.string.canceling_trip_str));
            timeTitleTxt.setText(getString(R.string.duration));
            minTxt.setText(getString(R.string.minute));

            if (Passenger.TTransitInfo.inOrder == 1) {
                inorderAndChangeDstBtn.setText(Passenger.TTransitInfo.pauseMinutes == 0 ? getString(R.string.inorder_time) : (Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute)));
            } else {
                inorderAndChangeDstBtn.setText(getString(R.string.change_path));
                pauseTxt.setText(Passenger.TTransitInfo.pauseMinutes == 0 ? getString(R.string.pause0) : (Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute)));
                returnTxt.setText(getString(R.string.return_str_dot));
            }

            switch (Passenger.TTransitInfo.serviceType) {
                case 1:
                    serviceNameTxt.setText(getString(R.string.ding));
                    break;
                case 2:
                    serviceNameTxt.setText(getString(R.string.women));
                    break;
                case 3:
                    serviceNameTxt.setText(getString(R.string.gold));
                    break;
            }
            String price = (Passenger.TTransitInfo.p_price == 0 ? getString(R.string.free) : String.valueOf(Passenger.TTransitInfo.p_price));
            servicePriceTxt.setText(price);

            // Called again because the reload above overwrote timeTitleTxt with the general
            // duration text.
            removeCancellButtonDriverForm();
        }
    }


    /**
     * The same visibility value is applied to the time title, the duration and the minute unit
     * together.
     */
    void hideRemainTimeView(int visibility) {
        minTxt.setVisibility(visibility);
        durationTxt.setVisibility(visibility);
        timeTitleTxt.setVisibility(visibility);
    }


    /**
     * Refreshes the credit and payment switch after an outside change. Unlike setFieldValues, it
     * does not check for null, so paymentMode must be a numeric string. Turning the switch on here
     * triggers the credit listener, which sends chpayment unless a request is pending.
     */
    public void changeCreditAndPaymentMode() {
        creditTxt.setText(Passenger.TPassenger.credit + "");
        if (Integer.parseInt(Passenger.TTransitInfo.paymentMode) == 1) {
            creditSwitch.setClickable(false);
            creditSwitch.setChecked(true);
        } else {
            creditSwitch.setChecked(false);
            creditSwitch.setClickable(true);
        }
    }

    @Override
    public void setBudject(int count) {

        // A zero or negative count hides the badge with INVISIBLE, so it keeps its layout space.
        if (count > 0) {
            countMsgTxt.setText(String.valueOf(count));
            countMsgTxt.setVisibility(View.VISIBLE);
        } else {
            countMsgTxt.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Reads the stored phone number and password and sends them with the action getChatMsg. The
     * reply arrives in getHttpResponse under the tag "getmsg".
     */
    void getMsgList() {
        final String tel = SharedPreferencesManager.readTel();
        final String password = SharedPreferencesManager.readPass();
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getChatMsg")
                .build();

        httpHandler.sendRequest("getmsg", ConstantsURL.getChatMessages, requestBody);
    }


    /**
     * An inner class, so it can reach the fragment's dialog field and activity.
     */
    public class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry extras with a "msg" string. When the dialog is first created
            // here, this broadcast's text is not passed to receiveNewMsg: the new dialog is only
            // shown.
            if (messageDialog != null) {
                messageDialog.receiveNewMsg(intent.getExtras().getString("msg"));
            } else {
                if (getActivity() != null)
                    messageDialog = new MessageDialog(getActivity(), DriverFormFragment.this);
            }

            // Shows the dialog unless it is already showing. BadTokenException, thrown when the
            // activity's window can no longer host a dialog, is caught so the broadcast does not
            // crash the app.
            if (messageDialog != null && !messageDialog.isShowing()) {
                try {
                    messageDialog.show();
                } catch (WindowManager.BadTokenException ex) {

                }
            }
        }
    }


}
