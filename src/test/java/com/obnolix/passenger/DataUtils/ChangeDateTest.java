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
    public void monthBoundaries() {
        // Shahrivar, the sixth month, has 31 days; Mehr, the seventh, starts the 30-day months.
        assertEquals("1403/06/31", persian(2024, 9, 21));
        assertEquals("1403/07/01", persian(2024, 9, 22));
        // Gregorian leap day.
        assertEquals("1402/12/10", persian(2024, 2, 29));
    }
}
