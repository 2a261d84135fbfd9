package com.obnolix.passenger.DataUtils;

/**
 * Splits a "yyyy-MM-dd" date into its parts for the reservation picker.
 */
public class CommonMethod {

    public static String convertWeekDaysYear(String date) {
        return date.split("-")[0];
    }

    public static int convertWeekDaysMonth(String date) {
        return Integer.parseInt(date.split("-")[1]);
    }

    public static String convertWeekDays(String date) {
        return date.split("-")[2];
    }
}
