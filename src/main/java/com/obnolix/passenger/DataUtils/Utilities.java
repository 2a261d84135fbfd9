package com.obnolix.passenger.DataUtils;

/**
 * One day of the reservation picker: keeps the Gregorian date it was built with and gives its
 * Persian (Iranian) label through ChangeDate.
 */
public class Utilities {
    int gregorianYear, gregorianMonth, gregorianDay;
    String iranianDate;

    public Utilities(int gregorianYear, int gregorianMonth, int gregorianDay) {
        this.gregorianYear = gregorianYear;
        this.gregorianMonth = gregorianMonth;
        this.gregorianDay = gregorianDay;
        ChangeDate changeDate = new ChangeDate();
        changeDate.GregorianToPersian(gregorianYear, gregorianMonth, gregorianDay);
        iranianDate = changeDate.toString();
    }

    // "yyyy/mm/dd" in the Persian calendar.
    public String getIranianDate() {
        return iranianDate;
    }

    public int getGregorianYear() {
        return gregorianYear;
    }

    public int getGregorianMonth() {
        return gregorianMonth;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }
}
