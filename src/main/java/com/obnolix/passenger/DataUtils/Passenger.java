package com.obnolix.passenger.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app-wide state as static fields: the logged-in passenger and the current trip (or the
 * trip being built on the map). Nothing here is saved; a new process starts from the defaults.
 */
public class Passenger {

    /**
     * The logged-in passenger, filled from the login reply. fName == null means the profile is
     * not loaded.
     */
    public static class TPassenger {
        public static String pass, tel, fName, lName, email, avatar, hash, userId;
        public static int credit;
        // e_config of the login reply, read by ObnolixApplication.changeView.
        public static JSONObject enConfig;

        /**
         * The login passes 0, 0 and null in the 9th, 11th and 12th places; they are not kept.
         */
        public static void setUpTpassenger(String _pass, String _tel, String _fName, String _lName, String _email,
                                           String _avatar, String _hash, int _credit, int unused1, String _userId,
                                           int unused2, String unused3) {
            pass = _pass;
            tel = _tel;
            fName = _fName;
            lName = _lName;
            email = _email;
            avatar = _avatar;
            hash = _hash;
            credit = _credit;
            userId = _userId;
        }

        public static void resetTPassenger() {
            pass = null;
            tel = null;
            fName = null;
            lName = null;
            email = null;
            avatar = null;
            hash = null;
            userId = null;
            credit = 0;
            enConfig = null;
        }
    }

    /**
     * The current trip. id == 0 means no trip, driverId == 0 means no driver yet, a null String
     * means "not set". dst2Coord is null when there is no second destination.
     */
    public static class TTransitInfo {
        public static String srcCoord, dstCoord, dst2Coord, srcTitle, dstTitle, dst2Title;
        // startTime is "yyyy-MM-dd HH:mm:00" for a reservation and null for an immediate call.
        public static String startTime, discount_code, driverCode;
        public static int pauseMinutes, inOrder, returned, isEvenOdd, isInTrafficRange;
        // 1 general, 2 ladies, 3 gold.
        public static int serviceType;
        public static int generalPrice, goldPrice, ladyPrice, p_generalPrice, p_goldPrice, p_ladyPrice;
        public static int price, p_price;
        public static int id, driverId, currentStatus;
        // "1" paid from credit, "2" cash.
        public static String paymentMode;
        public static boolean isInCallTaxiActivity;
        // The plate has four space-separated parts, e.g. "12 B 345 67".
        public static String driverFName, driverLName, driverAvatar, driverTel, driverPelak, carName;
        public static float driverRate;

        public static void resetTTransitInfo() {
            srcCoord = null;
            dstCoord = null;
            dst2Coord = null;
            srcTitle = null;
            dstTitle = null;
            dst2Title = null;
            startTime = null;
            discount_code = null;
            driverCode = null;
            pauseMinutes = 0;
            inOrder = 0;
            returned = 0;
            isEvenOdd = 0;
            isInTrafficRange = 0;
            serviceType = 0;
            generalPrice = 0;
            goldPrice = 0;
            ladyPrice = 0;
            p_generalPrice = 0;
            p_goldPrice = 0;
            p_ladyPrice = 0;
            price = 0;
            p_price = 0;
            id = 0;
            driverId = 0;
            currentStatus = 0;
            paymentMode = null;
            isInCallTaxiActivity = false;
            driverFName = null;
            driverLName = null;
            driverAvatar = null;
            driverTel = null;
            driverPelak = null;
            carName = null;
            driverRate = 0;
        }

        /**
         * The active trip from trips/getActive, read when the app starts with a trip open.
         */
        public static void setTransitInfo(String json) throws JSONException {
            setTrip(new JSONObject(json));
        }

        /**
         * A trips/info reply (status 1 accepted, 2 started, 3 finished, 4 cancelled). Price,
         * payment mode, pause and return may have changed during the ride.
         */
        public static void setAcceptedTransitInfo(String json) throws JSONException {
            setTrip(new JSONObject(json));
        }

        static void setTrip(JSONObject trip) throws JSONException {
            id = trip.getInt("id");
            driverId = trip.getInt("driver_id");
            srcCoord = trip.getString("src");
            dstCoord = trip.getString("dst");
            srcTitle = trip.getString("src_title");
            dstTitle = trip.getString("dst_title");
            // "" and "0,0" both mean there is no second destination.
            String twoDst = trip.getString("two_dst");
            if (twoDst.equals("") || twoDst.equals("0,0")) {
                dst2Coord = null;
                dst2Title = null;
            } else {
                dst2Coord = twoDst;
                dst2Title = trip.getString("two_dst_title");
            }
            serviceType = trip.getInt("service_status");
            price = trip.getInt("price");
            p_price = trip.getInt("p_price");
            paymentMode = trip.getString("payment_mode");
            pauseMinutes = trip.getInt("pause_minutes");
            returned = trip.getInt("returned");
            inOrder = trip.getInt("in_order");
            currentStatus = trip.getInt("status");
        }

        /**
         * The get/driverInfo reply. rate is a float sent as text, e.g. "4.5".
         */
        public static void setDriverInfo(String json) throws JSONException {
            JSONObject driver = new JSONObject(json);
            driverId = driver.getInt("driver_id");
            driverFName = driver.getString("fname");
            driverLName = driver.getString("lname");
            driverAvatar = driver.getString("avatar");
            driverTel = driver.getString("tel");
            driverPelak = driver.getString("pelak");
            carName = driver.getString("car_name");
            driverRate = (float) driver.getDouble("rate");
        }

        /**
         * The tripPrice reply. Parsing stops at the first missing key, so a reply without prices
         * (not JSON, or a status "error") leaves them as they were. The exception is caught here
         * because Form2Fragment calls this outside a try.
         */
        public static void setTransitPrice(String json) {
            try {
                JSONObject prices = new JSONObject(json);
                generalPrice = prices.getInt("general");
                goldPrice = prices.getInt("gold");
                ladyPrice = prices.getInt("ladies");
                p_generalPrice = prices.getInt("p_general");
                p_goldPrice = prices.getInt("p_gold");
                p_ladyPrice = prices.getInt("p_ladies");
                // The chosen class's pair, which the confirm dialog shows after a Form2 re-price.
                price = serviceType == 2 ? ladyPrice : serviceType == 3 ? goldPrice : generalPrice;
                p_price = serviceType == 2 ? p_ladyPrice : serviceType == 3 ? p_goldPrice : p_generalPrice;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
