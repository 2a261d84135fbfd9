package com.obnolix.passenger.DataUtils;

import android.content.Context;

import com.obnolix.passenger.R;

/**
 * One person the passenger invited. The row texts are built once, with their labels, in the
 * language of the given context; the context is not kept.
 */
public class InviteObject {
    String totalComisionTxt, lastComisionTxt, lastTransitTxt, nameTxt, typeTxt, id;

    public InviteObject(Context context, String allCommission, String priceLastTransit, String dateLastTransit,
                        String name, int passengerIs, String id) {
        String toman = context.getString(R.string.toman_str);
        totalComisionTxt = context.getString(R.string.invite_total_commission) + " " + allCommission + " " + toman;
        lastComisionTxt = context.getString(R.string.invite_last_commission) + " " + priceLastTransit + " " + toman;
        lastTransitTxt = context.getString(R.string.invite_last_trip) + " " + dateLastTransit;
        nameTxt = name;
        // passenger_is 0 means the invited account is a driver.
        typeTxt = passengerIs == 0 ? context.getString(R.string.invite_type_driver) : context.getString(R.string.invite_type_passenger);
        this.id = id;
    }

    public String getTotalComisionTxt() {
        return totalComisionTxt;
    }

    public String getLastComisionTxt() {
        return lastComisionTxt;
    }

    public String getLastTransitTxt() {
        return lastTransitTxt;
    }

    public String getNameTxt() {
        return nameTxt;
    }

    public String getTypeTxt() {
        return typeTxt;
    }

    // Sent as last_id to load the next page; "0" counts as no page loaded.
    public String getId() {
        return id;
    }
}
