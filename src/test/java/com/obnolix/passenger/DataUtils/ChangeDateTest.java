package com.obnolix.passenger.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Gregorian to Persian (Jalali) dates, as "yyyy/mm/dd". */
@RunWith(RobolectricTestRunner.class)
public class ChangeDateTest {

    static String persian(int year, int month, int day) {
        ChangeDate changeDate = new ChangeDate();
        changeDate.GregorianToPersian(year, month, day);
        return changeDate.toString();
    }

    @Test
    public void persianNewYear() {
        assertEquals("1402/12/29", persian(2024, 3, 19));
        assertEquals("1403/01/01", persian(2024, 3, 20));
    }

    @Test
    public void leapEsfandHasThirtyDays() {
        assertEquals("1403/12/30", persian(2025, 3, 20));
        assertEquals("1404/01/01", persian(2025, 3, 21));
    }

    @Test
    public void gregorianYearBoundary() {
        assertEquals("1403/10/11", persian(2024, 12, 31));
        assertEquals("1403/10/12", persian(2025, 1, 1));
    }

    @Test
    public void monthBoundaries() {
        // Farvardin has 31 days.
        assertEquals("1403/01/31", persian(2024, 4, 19));
        assertEquals("1403/02/01", persian(2024, 4, 20));
        // Shahrivar, the sixth month, has 31 days; Mehr, the seventh, starts the 30-day months.
        assertEquals("1403/06/31", persian(2024, 9, 21));
        assertEquals("1403/07/01", persian(2024, 9, 22));
        // Gregorian leap day.
        assertEquals("1402/12/10", persian(2024, 2, 29));
    }
}
