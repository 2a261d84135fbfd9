/*
 * Shows three service categories with their prices for the current trip, lets the user pick one
 * and passes that choice on. onCreateView binds the views, asks HttpHandler for prices and
 * preselects category 1. getHttpResponse either shows the server's error in a dialog whose OK
 * removes the form through the host, or stores the reply in Passenger.TTransitInfo, copies the six
 * prices into fields and renders each category with or without its discount. Until a reply
 * arrives, getResponse keeps the more and request buttons from going on. The host activity must
 * implement Form1Interface, and it calls retryRequest, changedLang and dismissRequestDialog. When
 * the form is shown again, onHiddenChanged writes its own prices back into the shared singleton.
 */
package com.obnolix.passenger.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.custom.CustomInformationDialog;
import com.obnolix.passenger.custom.RequestTaxiDialog;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;
import com.wooplr.spotlight.SpotlightView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the three category rows and two buttons, and receives price replies from its
 * HttpHandler.
 */
public class Form1Fragment extends Fragment implements View.OnClickListener,HttpHandler.HttpResponseInterface {

    //******************************************************************
    private View view;

    //declare some textviews
    private TextView goldPriceTxt, redPriceTxt,dingPriceTxt,goldP_PriceTxt,redP_PriceTxt,dingP_PriceTxt,
            redTxt,goldTxt,dingTxt,dingTomanTxt,goldTomanTxt,redTomanTxt;

    //define buttons
    Button moreBtn,requestBtn;

    //variables to store price of each service category
    int dingPrice,goldPrice,ladyPrice,p_dingPrice,p_goldPrice,p_ladyPrice;
    /**
     * True once a reply has come in; false at view creation, after a null reply and during a
     * retry. onClick refuses both buttons while it is false.
     */
    boolean getResponse;

    //selected service type
    int serviceType;

    //callbacks to the host activity
    Form1Interface form1Interface;
    /**
     * Constructed with this as callback, so price replies come back to getHttpResponse or
     * getNullHttpResponse.
     */
    HttpHandler httpHandler;

    LinearLayout dingLayout,goldLayout,redLayout,parentContent;
    ImageView dingCarImg,goldCarImg,redCarImg;
    DotProgressBar dingProgressView, goldProgressView, redProgressView;
    /**
     * Kept so dismissRequestDialog can close the dialog opened by the request button.
     */
    RequestTaxiDialog requestTaxiDialog;

    // define guid variable
    SpotlightView spotlightView;
    //**************************************************************************************************


    public interface Form1Interface{
        public void openForm2();
        public void onbackPressToRemoveForm1();
        /**
         * This fragment passes the tag "fragmentForm1" so the host knows which form to retry.
         */
        public void showRefreshSnakeBar(String form);
        public void showSnakeBarMessage(String msg);
    }

    @Override
    public void getHttpResponse(String url, String response) {
        // Set before the url and status checks, so any reply, an error status included, lets the
        // buttons through.
        getResponse = true;
        if (url.equals("getTransitPrice")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing status or msg key throws JSONException and ends in the retry path in
                // the catch.
                String status = jsonObject.getString("status");
                if(status.equals("error")){
                    if(isAdded()) {
                        CustomInformationDialog informationDialog = new CustomInformationDialog(getActivity(), jsonObject.getString("msg"));
                        informationDialog.setCancelable(false);
                        informationDialog.show();

                        informationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                            @Override
                            public void okClicked() {
                                // Needs form1Interface, so this depends on onAttach having cast
                                // the host successfully.
                                form1Interface.onbackPressToRemoveForm1();
                            }
                        });
                    }

                } else if (isAdded()) {
                    // Only while attached: a removed form's prices are no longer the route's.
                    // Progress dots are hidden and all price texts shown before the discount
                    // checks below hide the unused ones.
                    setVisibilityOfViews(View.GONE,View.VISIBLE);

                    //save response as singleton
                    Passenger.TTransitInfo.setTransitPrice(response);

                    //get different service types from singleton object
                    dingPrice = Passenger.TTransitInfo.generalPrice;
                    // These fields keep this form's own copy of the prices, which setValuse later
                    // writes back.
                    p_dingPrice = Passenger.TTransitInfo.p_generalPrice;
                    goldPrice = Passenger.TTransitInfo.goldPrice;
                    p_goldPrice = Passenger.TTransitInfo.p_goldPrice;
                    ladyPrice = Passenger.TTransitInfo.ladyPrice;
                    p_ladyPrice = Passenger.TTransitInfo.p_ladyPrice;

                    //convert integer prices to string
                    String stDingPrice;
                    String stP_DingPrice;
                    String stGoldPrice;
                    String stP_GoldPrice;
                    String stLadyPrice;
                    String stP_LadyPrice;

                    // Each zero price is shown as the localized "free" string rather than 0.
                    if(dingPrice==0)
                        stDingPrice = getString(R.string.free);
                    else
                        stDingPrice = String.valueOf(dingPrice);

                    if(p_dingPrice==0)
                        stP_DingPrice = getString(R.string.free);
                    else
                        stP_DingPrice = String.valueOf(p_dingPrice);

                    if(goldPrice==0)
                        stGoldPrice = getString(R.string.free);
                    else
                        stGoldPrice = String.valueOf(goldPrice);

                    if(p_goldPrice==0)
                        stP_GoldPrice = getString(R.string.free);
                    else
                        stP_GoldPrice = String.valueOf(p_goldPrice);

                    if(ladyPrice==0)
                        stLadyPrice = getString(R.string.free);
                    else
                        stLadyPrice = String.valueOf(ladyPrice);

                    if(p_ladyPrice==0)
                        stP_LadyPrice = getString(R.string.free);
                    else
                        stP_LadyPrice = String.valueOf(p_ladyPrice);

                    //show the prices to the base of status of discount
                    if(p_dingPrice<dingPrice){
                        // Discount case: both values are shown, the base price in the PriceTxt
                        // view and the lower price in P_PriceTxt. For example, 12000 and 10000
                        // show as "12000" and "10000".
                        dingPriceTxt.setVisibility(View.VISIBLE);

                        dingPriceTxt.setText(stDingPrice);
                        dingP_PriceTxt.setText(stP_DingPrice);

                    }else{
                        // No discount, or a discounted value that is not lower: only the base
                        // price is shown, in the P_PriceTxt view, and the PriceTxt view is
                        // removed.
                        dingP_PriceTxt.setText(stDingPrice);
                        dingPriceTxt.setVisibility(View.GONE);
                        // The currency label is hidden when the price is 0, because the "free"
                        // text already stands alone there.
                        if(dingPrice==0)
                            dingTomanTxt.setVisibility(View.GONE);
                        else
                            dingTomanTxt.setVisibility(View.VISIBLE);
                    }

                    // The lady prices are drawn in the red* views by the same rule as the ding
                    // ones.
                    if(p_ladyPrice<ladyPrice){
                        redPriceTxt.setVisibility(View.VISIBLE);
                        redPriceTxt.setText(String.valueOf(stLadyPrice));
                        redP_PriceTxt.setText(String.valueOf(stP_LadyPrice));

                    }else{
                        redP_PriceTxt.setText(String.valueOf(stLadyPrice));
                        redPriceTxt.setVisibility(View.GONE);
                        if(ladyPrice==0)
                            redTomanTxt.setVisibility(View.GONE);
                        else
                            redTomanTxt.setVisibility(View.VISIBLE);
                    }

                    // Gold prices follow the same rule in the gold* views.
                    if(p_goldPrice<goldPrice){
                        goldPriceTxt.setVisibility(View.VISIBLE);
                        goldPriceTxt.setText(stGoldPrice);
                        goldP_PriceTxt.setText(stP_GoldPrice);

                    }else{
                        goldP_PriceTxt.setText(String.valueOf(stGoldPrice));
                        goldPriceTxt.setVisibility(View.GONE);
                        if(goldPrice==0)
                            goldTomanTxt.setVisibility(View.GONE);
                        else
                            goldTomanTxt.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                // A response that fails to parse is treated as no response: the buttons stay
                // gated, the progress dots are hidden and the host offers a retry.
                getNullHttpResponse(url);
                // The trace is printed after the retry snackbar has already been requested.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reverse of the copy in getHttpResponse: puts this fragment's six prices back into the
     * singleton, so setServiceType, which reads the singleton, uses them.
     */
    void setValuse(){
        Passenger.TTransitInfo.generalPrice = dingPrice;
        Passenger.TTransitInfo.p_generalPrice = p_dingPrice;
        Passenger.TTransitInfo.goldPrice = goldPrice;
        Passenger.TTransitInfo.p_goldPrice = p_goldPrice;
        Passenger.TTransitInfo.ladyPrice = ladyPrice;
        Passenger.TTransitInfo.p_ladyPrice = p_ladyPrice;
    }

    @Override
    public void getNullHttpResponse(String url) {
        // The progress dots are removed and the price texts hidden but kept in the layout, until
        // retryRequest shows the dots again.
        getResponse = false;
        setVisibilityOfViews(View.GONE,View.INVISIBLE);
        form1Interface.showRefreshSnakeBar("fragmentForm1");
    }

    public Form1Fragment(){}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement Form1Interface; if it does not, the exception is
            // swallowed and form1Interface stays null.
            form1Interface = (Form1Interface) activity;
        } catch (ClassCastException e){
            e.getMessage();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        //restore this form's prices into the singleton object
        if(hidden==false)
            setValuse();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reset for each new view so the buttons wait for this view's price reply.
        getResponse = false;

        view = inflater.inflate(R.layout.form1,container,false);

        //find textviews from layout
        dingTomanTxt = view.findViewById(R.id.dingTomanTxt);
        goldTomanTxt = view.findViewById(R.id.goldTomanTxt);
        redTomanTxt = view.findViewById(R.id.redTomanTxt);
        goldPriceTxt = view.findViewById(R.id.goldPriceTxt);
        redPriceTxt = view.findViewById(R.id.redPriceTxt);
        dingPriceTxt = view.findViewById(R.id.dingPriceTxt);
        goldP_PriceTxt = view.findViewById(R.id.goldP_PriceTxt);
        redP_PriceTxt = view.findViewById(R.id.redP_PriceTxt);
        dingP_PriceTxt = view.findViewById(R.id.dingP_PriceTxt);
        dingTxt = view.findViewById(R.id.dingTxt);
        goldTxt = view.findViewById(R.id.goldTxt);
        // The women label is bound to redTxt, matching the red* naming used for the lady category.
        redTxt = view.findViewById(R.id.womenTxt);

        goldProgressView = view.findViewById(R.id.goldProgressView);
        redProgressView = view.findViewById(R.id.redProgressView);
        dingProgressView = view.findViewById(R.id.dingProgressView);

        parentContent = view.findViewById(R.id.parentContent);
        moreBtn = view.findViewById(R.id.moreBtn);
        requestBtn = view.findViewById(R.id.requestBtn);

        redLayout = view.findViewById(R.id.redLayout);
        goldLayout = view.findViewById(R.id.goldLayout);
        dingLayout = view.findViewById(R.id.dingLayout);

        dingCarImg = view.findViewById(R.id.dingCarImg);
        goldCarImg = view.findViewById(R.id.goldCarImg);
        redCarImg = view.findViewById(R.id.redCarImg);

        //define click listeners to get user selection
        goldLayout.setOnClickListener(this);
        redLayout.setOnClickListener(this);
        dingLayout.setOnClickListener(this);

        moreBtn.setOnClickListener(this);
        requestBtn.setOnClickListener(this);

        //define response interface
        httpHandler = new HttpHandler(getActivity(),this);

        //load service types (price)
        httpHandler.calculatePrice();

        //set default selection to ding category
        changeSelectedLayoutStyle(1);

        ObnolixApplication obnolixApplication = (ObnolixApplication)getActivity().getApplication();
        try {
            // If changeView throws JSONException, the trace is printed and the view is still
            // returned.
            obnolixApplication.changeView(getActivity(),view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    //get instance of spotlightView
    public void openMoreGuid()
    {
        ObnolixApplication obnolixApplication = (ObnolixApplication)getActivity().getApplication();
        // The returned view is checked in onClick so the more button does nothing while this guide
        // is on screen.
        spotlightView = obnolixApplication.showIntro(moreBtn,"moreBtn",getString(R.string.more_str),
                getString(R.string.pin_more_intro_str),getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each row maps to a service type: ding 1, red 2, gold 3.
            case R.id.goldLayout:
                changeSelectedLayoutStyle(3);
                break;
            case R.id.dingLayout:
                changeSelectedLayoutStyle(1);
                break;
            case R.id.redLayout:
                changeSelectedLayoutStyle(2);
                break;
            case R.id.moreBtn:
                // Clicks made while the intro spotlight is showing are ignored.
                if(spotlightView!=null && spotlightView.isShown())
                    return;

                if(!getResponse)
                    form1Interface.showSnakeBarMessage(getString(R.string.calculating));
                else {
                    // Stored before opening the next form so the chosen category and its prices
                    // are already in the singleton.
                    setServiceType();
                    form1Interface.openForm2();
                }
                break;
            case R.id.requestBtn:
                if(!getResponse)
                    form1Interface.showSnakeBarMessage(getString(R.string.calculating));
                else {
                    //reset previous driver code if existed
                    Passenger.TTransitInfo.driverCode = null;
                    setServiceType();
                    requestTaxiDialog = new RequestTaxiDialog(getActivity(),true);
                    requestTaxiDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies the chosen category's pair from the singleton, not from this fragment's fields; for
     * example, type 2 sets price=ladyPrice and p_price=p_ladyPrice. Any value other than 1, 2 or 3
     * leaves both prices as they were.
     */
    void setServiceType(){
        Passenger.TTransitInfo.serviceType = serviceType;
        switch (serviceType){
            case 1:
                Passenger.TTransitInfo.price = Passenger.TTransitInfo.generalPrice;
                Passenger.TTransitInfo.p_price = Passenger.TTransitInfo.p_generalPrice;
                break;
            case 2:
                Passenger.TTransitInfo.price = Passenger.TTransitInfo.ladyPrice;
                Passenger.TTransitInfo.p_price = Passenger.TTransitInfo.p_ladyPrice;
                break;
            case 3:
                Passenger.TTransitInfo.price = Passenger.TTransitInfo.goldPrice;
                Passenger.TTransitInfo.p_price = Passenger.TTransitInfo.p_goldPrice;
                break;
        }
    }

    /**
     * Called by the host after a failure; the isAdded guard keeps it from touching views once
     * detached. It shows the dots, hides the prices and blocks the buttons until the new reply
     * comes.
     */
    public void retryRequest(){
        if(isAdded()) {
            setVisibilityOfViews(View.VISIBLE,View.INVISIBLE);
            getResponse = false;
            httpHandler.calculatePrice();
        }
    }

    /**
     * Switches only the progress dots and the price texts; the currency labels keep whatever
     * visibility they had.
     */
    void setVisibilityOfViews(int progressVisibility,int textVisibility){
        goldProgressView.setVisibility(progressVisibility);
        redProgressView.setVisibility(progressVisibility);
        dingProgressView.setVisibility(progressVisibility);
        goldPriceTxt.setVisibility(textVisibility);
        redPriceTxt.setVisibility(textVisibility);
        dingPriceTxt.setVisibility(textVisibility);
        goldP_PriceTxt.setVisibility(textVisibility);
        redP_PriceTxt.setVisibility(textVisibility);
        dingP_PriceTxt.setVisibility(textVisibility);
    }

    //Change language
    public void changedLang(){
        if (isAdded()){
            dingTxt.setText(getString(R.string.ding));
            goldTxt.setText(getString(R.string.gold));
            redTxt.setText(getString(R.string.women));

            moreBtn.setText(getString(R.string.more_str));
            requestBtn.setText(getString(R.string.verify_request_car));
            dingTomanTxt.setText(getString(R.string.toman_str));
            redTomanTxt.setText(getString(R.string.toman_str));
            goldTomanTxt.setText(getString(R.string.toman_str));

            // Prices are redrawn only if a reply has come in, so the "free" text also appears in
            // the new language.
            if(getResponse){
                //convert integer prices to string
                String stDingPrice;
                String stP_DingPrice;
                String stGoldPrice;
                String stP_GoldPrice;
                String stLadyPrice;
                String stP_LadyPrice;

                if(dingPrice==0)
                    stDingPrice = getString(R.string.free);
                else
                    stDingPrice = String.valueOf(dingPrice);

                if(p_dingPrice==0)
                    stP_DingPrice = getString(R.string.free);
                else
                    stP_DingPrice = String.valueOf(p_dingPrice);

                if(goldPrice==0)
                    stGoldPrice = getString(R.string.free);
                else
                    stGoldPrice = String.valueOf(goldPrice);

                if(p_goldPrice==0)
                    stP_GoldPrice = getString(R.string.free);
                else
                    stP_GoldPrice = String.valueOf(p_goldPrice);

                if(ladyPrice==0)
                    stLadyPrice = getString(R.string.free);
                else
                    stLadyPrice = String.valueOf(ladyPrice);

                if(p_ladyPrice==0)
                    stP_LadyPrice = getString(R.string.free);
                else
                    stP_LadyPrice = String.valueOf(p_ladyPrice);

                //show the prices to the base of status of discount
                if(p_dingPrice<dingPrice){
                    dingPriceTxt.setText(stDingPrice);
                    dingP_PriceTxt.setText(stP_DingPrice);
                }else{
                    dingP_PriceTxt.setText(stDingPrice);
                }

                if(p_ladyPrice<ladyPrice){
                    redPriceTxt.setText(String.valueOf(stLadyPrice));
                    redP_PriceTxt.setText(String.valueOf(stP_LadyPrice));
                }else{
                    redP_PriceTxt.setText(String.valueOf(stLadyPrice));
                }

                if(p_goldPrice<goldPrice){
                    goldPriceTxt.setText(stGoldPrice);
                    goldP_PriceTxt.setText(stP_GoldPrice);
                }else{
                    goldP_PriceTxt.setText(String.valueOf(stGoldPrice));
                }
            }
        }
    }

    public void dismissRequestDialog(){
        // Null until the request button has opened a dialog once.
        if(requestTaxiDialog!=null)
            requestTaxiDialog.dismiss();
    }

    /**
     * Greys every category, then colors the chosen one: the PriceTxt view in dark red, its other
     * texts in black and its car image in color. A value outside 1 to 3 leaves all categories grey
     * and serviceType as it was.
     */
    void changeSelectedLayoutStyle(int serviceTyp) {
        changeTextColor("#757575");
        switch (serviceTyp){
            case 1:
                dingCarImg.setImageResource(R.drawable.ding_car);
                redCarImg.setImageResource(R.drawable.grey_car);
                goldCarImg.setImageResource(R.drawable.grey_car);

                dingPriceTxt.setTextColor(Color.parseColor("#B71C1C"));
                dingP_PriceTxt.setTextColor(Color.parseColor("#000000"));
                dingTxt.setTextColor(Color.parseColor("#000000"));
                dingTomanTxt.setTextColor(Color.parseColor("#000000"));

                serviceType = 1;
                break;
            case 2:
                redCarImg.setImageResource(R.drawable.red_car);
                dingCarImg.setImageResource(R.drawable.grey_car);
                goldCarImg.setImageResource(R.drawable.grey_car);

                redPriceTxt.setTextColor(Color.parseColor("#B71C1C"));
                redP_PriceTxt.setTextColor(Color.parseColor("#000000"));
                redTomanTxt.setTextColor(Color.parseColor("#000000"));
                redTxt.setTextColor(Color.parseColor("#000000"));

                serviceType = 2;
                break;
            case 3:
                goldCarImg.setImageResource(R.drawable.gold_car);
                redCarImg.setImageResource(R.drawable.grey_car);
                dingCarImg.setImageResource(R.drawable.grey_car);

                goldPriceTxt.setTextColor(Color.parseColor("#B71C1C"));
                goldP_PriceTxt.setTextColor(Color.parseColor("#000000"));
                goldTxt.setTextColor(Color.parseColor("#000000"));
                goldTomanTxt.setTextColor(Color.parseColor("#000000"));

                serviceType = 3;
                break;
        }
    }

    /**
     * Applies one color to all twelve category texts; called first so only one category stays
     * highlighted.
     */
    void changeTextColor(String color){
        goldPriceTxt.setTextColor(Color.parseColor(color));
        goldP_PriceTxt.setTextColor(Color.parseColor(color));
        goldTxt.setTextColor(Color.parseColor(color));
        goldTomanTxt.setTextColor(Color.parseColor(color));
        redPriceTxt.setTextColor(Color.parseColor(color));
        redP_PriceTxt.setTextColor(Color.parseColor(color));
        redTomanTxt.setTextColor(Color.parseColor(color));
        redTxt.setTextColor(Color.parseColor(color));
        dingPriceTxt.setTextColor(Color.parseColor(color));
        dingP_PriceTxt.setTextColor(Color.parseColor(color));
        dingTxt.setTextColor(Color.parseColor(color));
        dingTomanTxt.setTextColor(Color.parseColor(color));
    }
}
