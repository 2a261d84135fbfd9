/*
 * Fragment holding a taxi-request form: the user's choices are written into the static
 * Passenger.TTransitInfo, and the form then asks for a new price. Most option changes end in
 * calculatePrice, which sets the calculating flag, hides the price behind a dot progress bar and
 * calls HttpHandler. The result comes back through getHttpResponse or getNullHttpResponse, which
 * clear the flag and restore the view. While a price is pending, onClick refuses every click
 * except the guide button. The host activity must implement Form2Interface to show messages,
 * remove or pick a second destination and offer a retry, and it calls dst2Added, changedLang and
 * retryRequest back on this fragment.
 */
package com.obnolix.passenger.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.ObnolixApplication;
import com.obnolix.passenger.HttpHandler;
import com.obnolix.passenger.R;
import com.obnolix.passenger.custom.CustomInformationDialog;
import com.obnolix.passenger.custom.InorderDialog;
import com.obnolix.passenger.custom.PauseMinutsDialog;
import com.obnolix.passenger.custom.RequestTaxiDialog;
import com.obnolix.passenger.custom.ReserveDateDialog;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class Form2Fragment extends Fragment implements View.OnClickListener, PauseMinutsDialog.PauseDialogInterface, HttpHandler.HttpResponseInterface, ReserveDateDialog.ReserveDialogInterface, InorderDialog.InorderDialogInterface {

    /**
     * Host callbacks, taken from the activity in onAttach; every snackbar, second-destination and
     * close action goes through it.
     */
    Form2Interface form2Interface;
    ImageView inorderGuidBtn, closeDiscount, carImg;
    Button closeReserve, closeDst2, requestBtn, reserveBtn;
    LinearLayout changetoDingBtn;
    TextView serviceNameTxt, pauseBtn, inorderTimeTxt, dst2BtnTxt, priceTxt, returnTxt, tomanTxt, traffictxt, evenOddTxt, checkDiscountBtn;
    PauseMinutsDialog pauseMinutsDialog;
    ReserveDateDialog reserveDateDialog;
    private View view;
    HttpHandler httpHandler;
    InorderDialog inorderDialog;
    LinearLayout dingTopLayout, inorderTopLayout, inorderCenterLayout, dingCenterLayout;
    LinearLayout inorderBtn, dst2Btn, inorderTimeBtn;
    DotProgressBar progressView;
    SwitchCompat returnSwitch, trafficSwitch, evenOddSwitch;
    EditText driverCodeEt, discountEt;
    /**
     * True from calculatePrice until either HTTP callback runs; onClick reads it to block clicks
     * while a price is pending.
     */
    boolean calculating;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            form2Interface = (Form2Interface) activity;
        } catch (ClassCastException e) {
            e.getMessage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.form2, container, false);
        calculating = false;
        // The handler and all three dialogs get this fragment as their callback, so their results
        // arrive in getHttpResponse, getSelectedPauseMinut, getSelectedReserveTime and
        // getSelectedTime.
        httpHandler = new HttpHandler(getActivity(), this);
        pauseMinutsDialog = new PauseMinutsDialog(getActivity(), this);
        reserveDateDialog = new ReserveDateDialog(getActivity(), this);
        inorderDialog = new InorderDialog(getActivity(), this);
        priceTxt = view.findViewById(R.id.priceTxt);
        tomanTxt = view.findViewById(R.id.tomanTxt);
        returnTxt = view.findViewById(R.id.returnTxt);
        traffictxt = view.findViewById(R.id.traffictxt);
        evenOddTxt = view.findViewById(R.id.evenOddTxt);
        progressView = view.findViewById(R.id.progressView);
        serviceNameTxt = view.findViewById(R.id.serviceNameTxt);
        pauseBtn = view.findViewById(R.id.pauseBtn);
        reserveBtn = view.findViewById(R.id.reserveBtn);
        closeReserve = view.findViewById(R.id.closeReserve);
        requestBtn = view.findViewById(R.id.requestBtn);
        dst2BtnTxt = view.findViewById(R.id.dst2BtnTxt);
        inorderGuidBtn = view.findViewById(R.id.inorderGuideBtn);
        closeDst2 = view.findViewById(R.id.closeDst2);
        inorderTimeBtn = view.findViewById(R.id.inorderTimeBtn);
        inorderTimeTxt = view.findViewById(R.id.inorderTimeTxt);
        inorderBtn = view.findViewById(R.id.inorderBtn);
        dst2Btn = view.findViewById(R.id.dst2Btn);
        carImg = view.findViewById(R.id.carImg);
        changetoDingBtn = view.findViewById(R.id.changetoDingBtn);
        returnSwitch = view.findViewById(R.id.returnSwitch);
        trafficSwitch = view.findViewById(R.id.trafficSwitch);
        evenOddSwitch = view.findViewById(R.id.evenOddSwitch);
        dingTopLayout = view.findViewById(R.id.dingTopLayout);
        inorderTopLayout = view.findViewById(R.id.inorderTopLayout);
        inorderCenterLayout = view.findViewById(R.id.inorderCenterLayout);
        dingCenterLayout = view.findViewById(R.id.dingCenterLayout);
        driverCodeEt = view.findViewById(R.id.driverCodeEt);
        checkDiscountBtn = view.findViewById(R.id.checkDiscountBtn);
        discountEt = view.findViewById(R.id.discountEt);
        closeDiscount = view.findViewById(R.id.closeDiscount);

        closeDiscount.setOnClickListener(this);
        checkDiscountBtn.setOnClickListener(this);
        pauseBtn.setOnClickListener(this);
        inorderBtn.setOnClickListener(this);
        reserveBtn.setOnClickListener(this);
        inorderTimeBtn.setOnClickListener(this);
        dst2Btn.setOnClickListener(this);
        closeReserve.setOnClickListener(this);
        closeDst2.setOnClickListener(this);
        changetoDingBtn.setOnClickListener(this);
        requestBtn.setOnClickListener(this);


        // Stores the return-trip choice in TTransitInfo.returned as 1 or 0 and asks for a new
        // price, since the option changes the fare.
        returnSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    Passenger.TTransitInfo.returned = 1;
                else
                    Passenger.TTransitInfo.returned = 0;
                calculatePrice();
            }
        });

        // Traffic-range choice is stored the same way as 1 or 0 and also triggers a new price.
        trafficSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    Passenger.TTransitInfo.isInTrafficRange = 1;
                else
                    Passenger.TTransitInfo.isInTrafficRange = 0;
                calculatePrice();
            }
        });


        // The even-odd choice is only recorded here; unlike the other two switches it does not
        // request a new price, so the shown price stays until another change reprices.
        evenOddSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    Passenger.TTransitInfo.isEvenOdd = 1;
                else
                    Passenger.TTransitInfo.isEvenOdd = 0;
            }
        });


        // serviceType 1, 2 and 3 pick the label and car image; any other value leaves the layout's
        // defaults in place.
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
            default:
                break;
        }

        progressView.setVisibility(View.GONE);

        // A price of 0 is shown as the "free" string with the currency label hidden, e.g. p_price
        // 0 gives "free" with no toman text, while 12000 gives "12000" plus the label.
        if (Passenger.TTransitInfo.p_price == 0)
            tomanTxt.setVisibility(View.GONE);
        else
            tomanTxt.setVisibility(View.VISIBLE);

        priceTxt.setText(Passenger.TTransitInfo.p_price == 0 ? getString(R.string.free) : String.valueOf(Passenger.TTransitInfo.p_price));

        // The remove button is shown only for a real second destination; null, "0,0", "0.0" and ""
        // all count as none.
        if (Passenger.TTransitInfo.dst2Coord != null) {
            if (Passenger.TTransitInfo.dst2Coord.equals("0,0") || Passenger.TTransitInfo.dst2Coord.equals("0.0") || Passenger.TTransitInfo.dst2Coord.equals(""))
                closeDst2.setVisibility(View.GONE);
            else
                closeDst2.setVisibility(View.VISIBLE);
        } else
            closeDst2.setVisibility(View.GONE);

        // changeView is applied to the whole inflated form; a JSONException is only logged, so the
        // view is still returned.
        ObnolixApplication obnolixApplication = (ObnolixApplication) getActivity().getApplication();
        try {
            obnolixApplication.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    void openPauseMinutsPopup() {
        pauseMinutsDialog.show();
    }

    private void openReservePopup() {
        reserveDateDialog.show();
    }

    @Override
    public void onClick(View v) {

        // The guide button is exempt because it only opens an information dialog and does not
        // change anything that affects the price.
        if (calculating && v.getId() != R.id.inorderGuideBtn) {
            form2Interface.showSnakeBarMessage(getString(R.string.calculating));
            return;
        }

        switch (v.getId()) {
            // Both buttons toggle between the normal and in-order modes.
            case R.id.changetoDingBtn:
            case R.id.inorderBtn:
                changeService();
                break;
            case R.id.pauseBtn:
                openPauseMinutsPopup();
                break;
            case R.id.reserveBtn:
                openReservePopup();
                break;
            case R.id.inorderTimeBtn:
                inorderDialog.show();
                break;
            case R.id.inorderGuideBtn:
                new CustomInformationDialog(getActivity(), getString(R.string.inorder_guid)).show();
                break;
            // Cancelling a reservation clears startTime, restores the default button text and
            // reprices without the reserved time.
            case R.id.closeReserve:
                reserveBtn.setText(getString(R.string.reserve_car_str));
                Passenger.TTransitInfo.startTime = null;
                closeReserve.setVisibility(View.GONE);
                calculatePrice();
                break;
            // The host removes the marker first; the button is then hidden, and a price is
            // requested for the route without the second destination.
            case R.id.closeDst2:
                form2Interface.removeDst2Marker();
                closeDst2.setVisibility(View.INVISIBLE);
                calculatePrice();
                break;
            case R.id.dst2Btn:
                // Form2 is closed to pick a second destination only when none is set (null or a
                // placeholder, as in onCreateView). Otherwise the user is told to remove the
                // existing one first.
                if (Passenger.TTransitInfo.dst2Coord == null || Passenger.TTransitInfo.dst2Coord.equals("0,0") || Passenger.TTransitInfo.dst2Coord.equals("0.0") || Passenger.TTransitInfo.dst2Coord.equals(""))
                    form2Interface.closeForm2();
                else
                    form2Interface.showSnakeBarMessage(getString(R.string.remove_dst2));
                break;
            case R.id.requestBtn:
                // Blank trimmed input is stored as null rather than an empty string, so
                // TTransitInfo holds either a real code or null for both driver and discount
                // codes.
                if (!driverCodeEt.getText().toString().trim().equals(""))
                    Passenger.TTransitInfo.driverCode = driverCodeEt.getText().toString().trim();
                else
                    Passenger.TTransitInfo.driverCode = null;
                if (discountEt.getText().toString().trim().equals(""))
                    Passenger.TTransitInfo.discount_code = null;
                else
                    Passenger.TTransitInfo.discount_code = discountEt.getText().toString().trim();
                // The request dialog reads the codes just stored in TTransitInfo.
                new RequestTaxiDialog(getActivity(), false).show();
                break;
            case R.id.checkDiscountBtn:
                // Checking an empty discount field does nothing; clearing a code goes through
                // closeDiscount instead.
                if (!discountEt.getText().toString().trim().equals(""))
                    checkDiscountCode();
                break;
            case R.id.closeDiscount:
                // Emptying the field before checkDiscountCode makes it store null, so the new
                // price comes back without the discount.
                closeDiscount.setVisibility(View.INVISIBLE);
                discountEt.setText("");
                checkDiscountCode();
                break;

        }
    }

    /**
     * Toggles in-order mode through TTransitInfo.inOrder and shows the matching layouts. Leaving
     * the mode resets pauseMinutes to 0, so the pause button always reads the pause0 string.
     * Entering sets 90 minutes and turns the return trip off, because a return trip is never kept
     * in this mode.
     */
    void changeService() {
        if (Passenger.TTransitInfo.inOrder == 1) {
            Passenger.TTransitInfo.pauseMinutes = 0;
            Passenger.TTransitInfo.inOrder = 0;
            dingTopLayout.setVisibility(View.VISIBLE);
            dingCenterLayout.setVisibility(View.VISIBLE);
            inorderCenterLayout.setVisibility(View.GONE);
            inorderTopLayout.setVisibility(View.GONE);
            pauseBtn.setText(Passenger.TTransitInfo.pauseMinutes == 0 ? getString(R.string.pause0) : Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute));
        } else {
            Passenger.TTransitInfo.pauseMinutes = 90;
            Passenger.TTransitInfo.inOrder = 1;
            Passenger.TTransitInfo.returned = 0;
            // If the switch was on, this unchecking also runs the return switch listener, which
            // sets returned to 0 and requests a price of its own before the call at the end of
            // this method.
            returnSwitch.setChecked(false);
            dingTopLayout.setVisibility(View.GONE);
            dingCenterLayout.setVisibility(View.GONE);
            inorderCenterLayout.setVisibility(View.VISIBLE);
            inorderTopLayout.setVisibility(View.VISIBLE);
            new CustomInformationDialog(getActivity(), getString(R.string.inorder_guid)).show();
        }
        calculatePrice();
    }

    /**
     * Locks the button and field until a response arrives; both callbacks unlock them. A non-blank
     * trimmed code is stored, a blank one becomes null.
     */
    void checkDiscountCode() {
        checkDiscountBtn.setClickable(false);
        discountEt.setEnabled(false);
        if (discountEt.getText().toString().trim().equals(""))
            Passenger.TTransitInfo.discount_code = null;
        else
            Passenger.TTransitInfo.discount_code = discountEt.getText().toString().trim();
        calculatePrice();
    }

    /**
     * The new pause length is read from TTransitInfo.pauseMinutes rather than passed in; 0 shows
     * the pause0 string, e.g. 30 shows "30" plus the minute word.
     */
    @Override
    public void getSelectedPauseMinut() {
        pauseBtn.setText(Passenger.TTransitInfo.pauseMinutes == 0 ? getString(R.string.pause0) : Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute));
        calculatePrice();
    }

    @Override
    public void getHttpResponse(String method, String response) {
        // Cleared for any method, but only the "getTransitPrice" response updates the form, and
        // only while it is attached: a removed form's prices are no longer the route's.
        calculating = false;
        if (method.equals("getTransitPrice") && isAdded()) {
            // The clear-discount button is offered only while a code is still stored after the
            // request.
            if (Passenger.TTransitInfo.discount_code != null)
                closeDiscount.setVisibility(View.VISIBLE);
            else
                closeDiscount.setVisibility(View.INVISIBLE);
            checkDiscountBtn.setClickable(true);
            discountEt.setEnabled(true);
            priceTxt.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Any non-empty server message about the discount is shown as a snackbar.
                if (!jsonObject.getString("discount_msg").equals(""))
                    form2Interface.showSnakeBarMessage(jsonObject.getString("discount_msg"));
                // A status of "0" or "2" drops the code from the field and TTransitInfo; any other
                // value keeps it. A missing key throws JSONException, which skips the rest of this
                // block but not the price update below.
                if (jsonObject.getString("discount_status").equals("0") || jsonObject.getString("discount_status").equals("2")) {
                    discountEt.setText("");
                    closeDiscount.setVisibility(View.INVISIBLE);
                    Passenger.TTransitInfo.discount_code = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The response is parsed into the three prices; the one shown is chosen by
            // serviceType: 1 general, 2 lady, 3 gold. As in onCreateView, 0 means "free" with the
            // currency label hidden.
            Passenger.TTransitInfo.setTransitPrice(response);
            String generalPrice = Passenger.TTransitInfo.p_generalPrice == 0 ? getString(R.string.free) : String.valueOf(Passenger.TTransitInfo.p_generalPrice);
            String goldPrice = Passenger.TTransitInfo.p_goldPrice == 0 ? getString(R.string.free) : String.valueOf(Passenger.TTransitInfo.p_goldPrice);
            String ladyPrice = Passenger.TTransitInfo.p_ladyPrice == 0 ? getString(R.string.free) : String.valueOf(Passenger.TTransitInfo.p_ladyPrice);
            switch (Passenger.TTransitInfo.serviceType) {
                case 1:
                    if (Passenger.TTransitInfo.p_generalPrice == 0)
                        tomanTxt.setVisibility(View.GONE);
                    else
                        tomanTxt.setVisibility(View.VISIBLE);
                    priceTxt.setText(generalPrice);
                    break;
                case 2:
                    if (Passenger.TTransitInfo.p_ladyPrice == 0)
                        tomanTxt.setVisibility(View.GONE);
                    else
                        tomanTxt.setVisibility(View.VISIBLE);
                    priceTxt.setText(ladyPrice);
                    break;
                case 3:
                    if (Passenger.TTransitInfo.p_goldPrice == 0)
                        tomanTxt.setVisibility(View.GONE);
                    else
                        tomanTxt.setVisibility(View.VISIBLE);
                    priceTxt.setText(goldPrice);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void getNullHttpResponse(String method) {
        // On a failed request the price and progress bar are both hidden and the discount controls
        // unlocked, so the form stays usable. The host shows a refresh snackbar tagged with this
        // form's name.
        calculating = false;
        priceTxt.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
        checkDiscountBtn.setClickable(true);
        discountEt.setEnabled(true);

        form2Interface.showRefreshSnakeBar("fragmentForm2");
    }

    /**
     * Only the displayed text is set here; the button and the close control reflect the chosen
     * time, and the price is recalculated.
     */
    @Override
    public void getSelectedReserveTime(String time) {
        closeReserve.setVisibility(View.VISIBLE);
        reserveBtn.setText(time);
        calculatePrice();
    }

    /**
     * Sets the flag before the request so clicks are blocked until a callback clears it; the
     * progress bar takes the price's place meanwhile.
     */
    void calculatePrice() {
        calculating = true;
        priceTxt.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        httpHandler.calculatePrice();
    }

    /**
     * The in-order dialog's choice is read from TTransitInfo.pauseMinutes and shown as minutes
     * before repricing.
     */
    @Override
    public void getSelectedTime() {
        inorderTimeTxt.setText(Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute));
        calculatePrice();
    }

    @Override
    public void getSelectedTimeAndLastPauseMin(int lastPauseMinut) {

    }


    /**
     * Called by the host after a second destination is picked; shows its remove button and
     * reprices with it.
     */
    public void dst2Added() {
        closeDst2.setVisibility(View.VISIBLE);
        calculatePrice();
    }


    /**
     * Reloads every fixed label from resources after a language change. The isAdded check matters
     * because getString needs an attached context. In-order time shows the fixed ninety-minute
     * string when the mode is off, otherwise the current pauseMinutes; the reserve button is reset
     * only when no reservation is set, so a chosen time stays visible.
     */
    public void changedLang() {
        if (isAdded()) {
            tomanTxt.setText(getString(R.string.toman_str));
            driverCodeEt.setHint(getString(R.string.enter_code));
            returnTxt.setText(getString(R.string.return_str));
            dst2BtnTxt.setText(getString(R.string.dst2));
            requestBtn.setText(getString(R.string.request_car));
            traffictxt.setText(getString(R.string.traffic));
            evenOddTxt.setText(getString(R.string.even_odd));
            pauseBtn.setText(Passenger.TTransitInfo.pauseMinutes == 0 ? getString(R.string.pause0) : Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute));
            if (Passenger.TTransitInfo.inOrder == 0)
                inorderTimeTxt.setText(getString(R.string.ninty_min));
            else
                inorderTimeTxt.setText(Passenger.TTransitInfo.pauseMinutes + " " + getString(R.string.minute));
            if (Passenger.TTransitInfo.startTime == null)
                reserveBtn.setText(getString(R.string.reserve_car_str));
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
                default:
                    break;
            }
        }
    }

    /**
     * Repeats the price request, e.g. after the refresh snackbar, only while the fragment is
     * attached, since calculatePrice touches its views.
     */
    public void retryRequest() {
        if (isAdded())
            calculatePrice();
    }

    /**
     * Callbacks the host activity must provide; onAttach casts the activity to this type.
     */
    public interface Form2Interface {
        void showSnakeBarMessage(String message);

        void removeDst2Marker();

        void closeForm2();

        void showRefreshSnakeBar(String fragName);
    }
}
