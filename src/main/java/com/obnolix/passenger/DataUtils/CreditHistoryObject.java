package com.obnolix.passenger.DataUtils;

/**
 * One row of the credit history. created_at ("Y-M-D time") is split once, when the object is
 * built: the date is shown in the Persian calendar and the time is kept as it came.
 */
public class CreditHistoryObject {
    String createdDate, createdTime, trackingCode, price;
    int paymentMode, id;

    public CreditHistoryObject(String createdAt, String trackingCode, String amount, int paymentMode, int id) {
        // A stamp without a space leaves date and time empty.
        createdDate = "";
        createdTime = "";
        if (createdAt != null && createdAt.contains(" ")) {
            String[] dateTime = createdAt.split(" ");
            String[] date = dateTime[0].split("-");
            ChangeDate changeDate = new ChangeDate();
            changeDate.GregorianToPersian(Integer.valueOf(date[0]), Integer.valueOf(date[1]), Integer.valueOf(date[2]));
            createdDate = changeDate.toString();
            createdTime = dateTime[1];
        }
        this.trackingCode = trackingCode;
        this.price = amount;
        this.paymentMode = paymentMode;
        this.id = id;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    // "0" means the payment has no tracking code.
    public String getTrackingCode() {
        return trackingCode;
    }

    public String getPrice() {
        return price;
    }

    // 0 to 9, see CreditHistoryAdapter for the labels.
    public int getPaymentMode() {
        return paymentMode;
    }

    // Sent as last_id to load the next page.
    public int getId() {
        return id;
    }
}
