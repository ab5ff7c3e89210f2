/*
 * Checks TimeRange's round trip between decimal values and milliseconds: the whole part is worth
 * 60000, and the fraction times 60 gives units of 1000, so 1.5 becomes 60000 + 30 × 1000 = 90000.
 * Negative values must keep their sign in both directions, even when the whole part is zero.
 */
package app.gps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeRangeTest {

    @Test
    public void decimalToMillisecondsAndBack() {
        TimeRange range = new TimeRange();
        range.setDecimal(1.5f, 34.625f);
        assertEquals(90000, range.getStartMillis());
        // 34 hours, 37 minutes, 500 thousandths of a minute
        assertEquals(34 * 60000 + 37 * 1000 + 500, range.getEndMillis());
        assertEquals(1.5f, range.getStartDecimal(), 0);
        assertEquals(34.625f, range.getEndDecimal(), 0);
    }

    @Test
    public void negativeValuesKeepTheirSign() {
        TimeRange range = new TimeRange();
        range.setDecimal(-34.625f, -58.375f);
        assertEquals(-(34 * 60000 + 37 * 1000 + 500), range.getStartMillis());
        assertEquals(-(58 * 60000 + 22 * 1000 + 500), range.getEndMillis());
        assertEquals(-34.625f, range.getStartDecimal(), 0);
        assertEquals(-58.375f, range.getEndDecimal(), 0);

        // -90000 is 1.5 units of 60000 below zero, so it reads back as -1.5.
        range.setMillis(-90000, 0);
        assertEquals(-1.5f, range.getStartDecimal(), 1e-6);

        // under one hour unit, where the hours are 0
        range.setDecimal(-0.5f, -0.25f);
        // -0.5 gives -30000: the sign comes through although the whole part, 0, carries none.
        assertEquals(-30000, range.getStartMillis());
        range.setMillis(-15000, 0);
        assertEquals(-0.25f, range.getStartDecimal(), 0);
    }
}
