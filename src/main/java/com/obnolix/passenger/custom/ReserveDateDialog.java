/*
 * Shows three wheels for picking a reservation day within the next eight days, an hour and a
 * minute. On close it writes the choice into Passenger.TTransitInfo.startTime and reports a
 * display string to the caller. getWeekDays fills parallel label and Gregorian arrays first,
 * because the date wheel and its listener index into both. Each wheel's listener keeps a selection
 * field current, and the constructor seeds them with today and the current clock time, so closing
 * without scrolling books today at the current time.
 */
package com.obnolix.passenger.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.obnolix.passenger.DataUtils.CommonMethod;
import com.obnolix.passenger.DataUtils.Passenger;
import com.obnolix.passenger.DataUtils.Utilities;
import com.obnolix.passenger.R;
import com.obnolix.passenger.adapter.ArrayWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReserveDateDialog extends Dialog   {
    Context mContext;
    String[] persianDays, georgianDays;
    WheelView wheelViewMin, wheelViewDate, wheelViewHour;
    ArrayWheelAdapter arrayDateAdapter, arrayMinAdapter, arrayHourAdapter;
    /**
     * Selection state read by the close button; selectedDate and selectedIrDate share one index
     * into georgianDays and persianDays.
     */
    String selectedDate, seletedHour, selectedIrDate, selectedMinut;
    String[] minutes, hours;
    ReserveDialogInterface dialogInterface;
    public ReserveDateDialog(Context context, ReserveDialogInterface dialogInterface) {
        super(context);
        mContext = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reserve_list_popup);
        this.dialogInterface = dialogInterface;

        // Eight entries: today plus the following seven days.
        persianDays = new String[8];
        georgianDays = new String[8];
        minutes = new String[60];
        hours = new String[24];
        getWeekDays();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored as year-month-day hour:minute:00 with month and day zero-padded; e.g. day
                // yyyy-3-7, hour 09 and minute 05 become yyyy-03-07 09:05:00.
                Passenger.TTransitInfo.startTime = getTrueFormat(selectedDate) + " " + seletedHour + ":" + selectedMinut + ":00";
                // The caller receives the display label (today, tomorrow or the Iranian date) with
                // the hour label, not the stored Gregorian form.
                dialogInterface.getSelectedReserveTime(selectedIrDate + " " + context.getString(R.string.in_hour) + " " + seletedHour + ":" + selectedMinut);
                dismiss();
            }
        });
        wheelViewMin = findViewById(R.id.wheelViewMin);
        wheelViewDate= findViewById(R.id.wheelViewDate);
        wheelViewHour = findViewById(R.id.wheelViewHour);
        wheelViewMin.setTextSize(16);
        wheelViewMin.setCyclic(false);
        wheelViewHour.setTextSize(16);
        wheelViewHour.setCyclic(false);
        wheelViewDate.setTextSize(16);
        wheelViewDate.setCyclic(false);
        //dates
        List<String> listItem = new ArrayList<String>();
        for (int i = 0; i < 8; i++) {
            listItem.add(persianDays[i]);
        }
        arrayDateAdapter = new ArrayWheelAdapter(listItem);
        wheelViewDate.setAdapter(arrayDateAdapter);
        wheelViewDate.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectedDate = georgianDays[index];
                selectedIrDate = persianDays[index];
            }
        });
        this.setCancelable(true);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/iransans.ttf");
        wheelViewDate.setTypeface(typeface);
        //minutes
        for (int i = 0; i < 60; i++) {
            // Zero-pads to two digits, e.g. 5 becomes 05, so the stored time always has two-digit
            // hour and minute fields.
            if (i < 10) {
                minutes[i] = "0" + i;
            }else{
                minutes[i] = String.valueOf(i);
            }
        }

        arrayMinAdapter = new ArrayWheelAdapter(minutes);
        wheelViewMin.setAdapter(arrayMinAdapter);
        wheelViewMin.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectedMinut = arrayMinAdapter.getItem(index);
            }
        });
        wheelViewMin.setTypeface(typeface);
        //hours
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                hours[i] = "0" + i;
            }else{
                hours[i] = String.valueOf(i);
            }
        }

        arrayHourAdapter = new ArrayWheelAdapter(hours);
        wheelViewHour.setAdapter(arrayHourAdapter);
        wheelViewHour.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                seletedHour = arrayHourAdapter.getItem(index);
            }
        });
        wheelViewHour.setTypeface(typeface);
        // Sets every wheel to index 0 and seeds the fields to match, because the listeners fire
        // only on a change. setCurrentTimePickers then moves hour and minute to the current time.
        wheelViewDate.setCurrentItem(0);
        wheelViewHour.setCurrentItem(0);
        wheelViewMin.setCurrentItem(0);
        selectedDate = georgianDays[0];
        selectedIrDate = persianDays[0];
        selectedMinut = arrayMinAdapter.getItem(0);
        seletedHour = arrayHourAdapter.getItem(0);
        wheelViewDate.setPadding(0, 0, 0, 0);
        wheelViewDate.isCenterLabel(true);
        setCurrentTimePickers();
    }

    /**
     * Moves the hour and minute wheels to the current clock time and copies the matching strings
     * into the selection fields; the date wheel stays on today.
     */
    void setCurrentTimePickers() {
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        if (min < 60 && hour < 24) {
            seletedHour = hours[hour];
            selectedMinut = minutes[min];
        }
        wheelViewHour.setCurrentItem(hour);
        wheelViewMin.setCurrentItem(min);
    }

    /**
     * Splits a year-month-day string on '-' and pads a month or day below 10 with a leading zero;
     * two-digit values pass through unchanged. Input without three numeric parts throws.
     */
    String getTrueFormat(String s_date) {
        String[] arrayDate = s_date.split("-");
        String year = arrayDate[0];
        String month = arrayDate[1];
        String day = arrayDate[2];

        if (Integer.parseInt(month) < 10) {
            month = "0" + month;
        }

        if (Integer.parseInt(day) < 10) {
            day = "0" + day;
        }

        return year + "-" + month + "-" + day;
    }

    /**
     * Steps a Calendar one day at a time from today. Each yyyy-MM-dd string is split by
     * CommonMethod into the arguments Utilities takes, and Utilities supplies an Iranian date
     * label and Gregorian year, month and day. Indexes 0 and 1 get the today and tomorrow strings
     * instead of the label.
     */
    public void getWeekDays() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < 8; i++) {
            this.persianDays[i] = sd.format(cal.getTime());
            Utilities uti = new Utilities(Integer.parseInt(CommonMethod.convertWeekDaysYear(persianDays[i])), CommonMethod.convertWeekDaysMonth(persianDays[i]), Integer.parseInt(CommonMethod.convertWeekDays(persianDays[i])));
            if (i == 0 || i == 1) {
                persianDays[i] = i == 0? mContext.getString(R.string.today) : mContext.getString(R.string.tomorrow);
            }else{
                persianDays[i] = uti.getIranianDate();
            }
            // Month and day are joined as Utilities returns them; getTrueFormat pads them when the
            // close button builds startTime.
            georgianDays[i] = String.valueOf(uti.getGregorianYear() + "-" + uti.getGregorianMonth() + "-" + String.valueOf(uti.getGregorianDay()));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }

    /**
     * Close-button callback that receives only the display string; the stored time goes to
     * TTransitInfo.startTime.
     */
    public interface ReserveDialogInterface{
        void getSelectedReserveTime(String reserveTime);
    }
}
