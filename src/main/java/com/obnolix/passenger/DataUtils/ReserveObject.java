/*
 * Holds one reservation as the bookings list shows it, copying only the fields the list uses and
 * converting the start time inside the constructor. The shorter constructor supplies a default
 * rate and message count and chains to the full one, so the field copy and date conversion happen
 * in one place. Setters exist only for the unread count, the deleting flag and the open chat
 * dialog.
 */
package com.obnolix.passenger.DataUtils;

import com.obnolix.passenger.custom.MessageToDriverDialogFromReserveList;

/**
 * One reservation of the bookings list. start_time ("Y-M-D time") is converted once, when the
 * object is built, to the Persian date followed by the time, e.g. "1403/02/14 08:00:00". The
 * server's src, dst, price, driver_id, car_mode and repealer are not used.
 */
public class ReserveObject {
    int reserveId, status, returned, pause_minutes, in_order, msg_count;
    String two_dst, src_title, dst_title, two_dst_title, p_price, start_time, avatar, driver_name, driver_tel, car_name, pelak;
    float rate;
    boolean isDeleting;
    // The chat dialog open for this reservation, null until one is opened.
    MessageToDriverDialogFromReserveList messageToDriverDialogFromReserveList;

    /**
     * The older list, which has no rate and no message count: rate is a full 5 and the count 0.
     */
    public ReserveObject(int id, String src, String dst, String two_dst, String src_title, String dst_title,
                         String two_dst_title, String price, String p_price, int driver_id, int car_mode, int status,
                         int returned, String start_time, String avatar, int pause_minutes, String repealer,
                         String driver_name, String driver_tel, String car_name, String pelak, int in_order,
                         boolean isDeleting) {
        this(id, src, dst, two_dst, src_title, dst_title, two_dst_title, price, p_price, driver_id, car_mode, status,
                returned, start_time, avatar, pause_minutes, repealer, driver_name, driver_tel, car_name, pelak,
                in_order, 5.0f, isDeleting, 0);
    }

    public ReserveObject(int id, String src, String dst, String two_dst, String src_title, String dst_title,
                         String two_dst_title, String price, String p_price, int driver_id, int car_mode, int status,
                         int returned, String start_time, String avatar, int pause_minutes, String repealer,
                         String driver_name, String driver_tel, String car_name, String pelak, int in_order,
                         float rate, boolean isDeleting, int msg_count) {
        this.reserveId = id;
        this.two_dst = two_dst;
        this.src_title = src_title;
        this.dst_title = dst_title;
        this.two_dst_title = two_dst_title;
        this.p_price = p_price;
        this.status = status;
        this.returned = returned;
        // The conversion runs here, so a badly formed stamp throws from the constructor: a
        // non-numeric date part gives NumberFormatException from Integer.valueOf, and a date part
        // with fewer than three dash-separated pieces gives ArrayIndexOutOfBoundsException.
        this.start_time = getPersianDate(start_time);
        this.avatar = avatar;
        this.pause_minutes = pause_minutes;
        this.driver_name = driver_name;
        this.driver_tel = driver_tel;
        this.car_name = car_name;
        this.pelak = pelak;
        this.in_order = in_order;
        this.rate = rate;
        this.isDeleting = isDeleting;
        this.msg_count = msg_count;
    }

    /**
     * A stamp without a space is kept as it came.
     */
    String getPersianDate(String _date) {
        // Both null and a stamp without a space come back unchanged, so getStart_time may hold
        // null or the raw server text.
        if (_date == null || !_date.contains(" "))
            return _date;
        // Only the first two space-separated pieces are used: "2024-05-03 08:00:00" gives date
        // "2024-05-03" and time "08:00:00", and anything after a second space is dropped.
        String[] datetimeStr = _date.split(" ");
        String[] dateStr = datetimeStr[0].split("-");
        ChangeDate chd = new ChangeDate();
        // Integer.valueOf ignores leading zeros, so "05" and "03" become month 5 and day 3.
        chd.GregorianToPersian(Integer.valueOf(dateStr[0]), Integer.valueOf(dateStr[1]), Integer.valueOf(dateStr[2]));
        // The result is ChangeDate's text for that day, one space, then the time part exactly as
        // received.
        return chd.toString() + " " + datetimeStr[1];
    }

    public int getReserveId() {
        return reserveId;
    }

    // 0 means still waiting for a driver.
    public int getStatus() {
        return status;
    }

    public int getReturned() {
        return returned;
    }

    public int getPause_minutes() {
        return pause_minutes;
    }

    public int getIn_order() {
        return in_order;
    }

    public int getMsg_count() {
        return msg_count;
    }

    public void setMsg_count(int msg_count) {
        this.msg_count = msg_count;
    }

    public String getTwo_dst() {
        return two_dst;
    }

    public String getSrc_title() {
        return src_title;
    }

    public String getDst_title() {
        return dst_title;
    }

    public String getTwo_dst_title() {
        return two_dst_title;
    }

    public String getP_price() {
        return p_price;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public String getDriver_tel() {
        return driver_tel;
    }

    public String getCar_name() {
        return car_name;
    }

    // Four space-separated parts, e.g. "12 B 345 67".
    public String getPelak() {
        return pelak;
    }

    public float getRate() {
        return rate;
    }

    public boolean getIsDeleting() {
        return isDeleting;
    }

    /**
     * Changes only the flag held here; the value given to the constructor is otherwise kept.
     */
    public void setIsDeleting(boolean isDeleting) {
        this.isDeleting = isDeleting;
    }

    public MessageToDriverDialogFromReserveList getMessageToDriverDialogFromReserveList() {
        return messageToDriverDialogFromReserveList;
    }

    /**
     * Stores the reference only; nothing here opens or closes the dialog, and it stays set until
     * it is set again, for example to null.
     */
    public void setMessageToDriverDialogFromReserveList(MessageToDriverDialogFromReserveList messageToDriverDialogFromReserveList) {
        this.messageToDriverDialogFromReserveList = messageToDriverDialogFromReserveList;
    }
}
