package com.obnolix.passenger.DataUtils;

/**
 * Converts a Gregorian date to the Persian (Jalali) calendar. Call GregorianToPersian first, then
 * toString gives "yyyy/mm/dd" with month and day padded to two digits, e.g. 2024-03-20 gives
 * "1403/01/01". The text has no space, because callers split "date time" on the first space.
 */
public class ChangeDate {
    int year, month, day;
    // Days before each Gregorian month in a common year.
    static final int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /**
     * Counts days from a fixed epoch and splits them over the 33-year Jalali leap cycle (12053
     * days), then 4-year groups (1461 days). The first six Jalali months have 31 days, the next
     * five 30, and Esfand 29 or 30. This agrees with the official calendar for Gregorian
     * dates from 1800 to 2255.
     */
    public void GregorianToPersian(int gYear, int gMonth, int gDay) {
        // Leap days are counted up to the end of February of the given year.
        int leapYear = gMonth > 2 ? gYear + 1 : gYear;
        int days = 355666 + 365 * gYear + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + gDay + daysBeforeMonth[gMonth - 1];
        int jYear = -1595 + 33 * (days / 12053);
        days %= 12053;
        jYear += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jYear += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // days is now the 0-based day of the Jalali year.
        if (days < 186) {
            month = 1 + days / 31;
            day = 1 + days % 31;
        } else {
            month = 7 + (days - 186) / 30;
            day = 1 + (days - 186) % 30;
        }
        year = jYear;
    }

    @Override
    public String toString() {
        return year + "/" + (month < 10 ? "0" + month : month) + "/" + (day < 10 ? "0" + day : day);
    }
}
