/*
 * Keeps a start and an end as long counts in the units the class comment defines and converts them
 * to and from decimal hours. Each conversion passes through the shared hours, minutes, seconds and
 * negative fields, so every public getter and setter rewrites them before reading.
 */
package app.gps;

/**
 * One hour unit equals 60 minutes units equals 60000 seconds units, stored as 1, 1000 and 60000
 * ms. setDecimal(1.5f, …) stores 90000 ms. The sign is kept apart in negative, so values under
 * one hour unit keep it too.
 */
public class TimeRange {
    private int hours;
    private int minutes;
    private int seconds;
    private boolean negative;
    private long endMillis = 0;
    private long startMillis = 0;

    private long toMillis()
    {
        // Hours are made absolute because fromDecimal leaves them negated; the sign is then
        // applied once from negative.
        hours = Math.abs(hours);

        long millis = 0;
        millis += seconds;
        millis += minutes * 1000;
        millis += hours * 60 * 1000;
        if (negative)
            millis *= -1;
        return millis;
    }

    private void fromMillis(long millis)
    {
        negative = millis < 0;
        // Integer division truncates toward zero, so -90000 gives hours -1 and, from the absolute
        // remainder 30000, minutes 30, with negative set.
        hours = (int)(millis / (60 * 1000));
        millis = Math.abs(millis) % (60 * 1000);
        minutes = (int)(millis / 1000);
        millis = millis % 1000;
        seconds = (int)(millis);
    }

    private float toDecimal()
    {
        // fromMillis leaves hours signed, so flipping them here and negating the sum at the end
        // applies the sign once: -90000 yields -(1 + 30 / 60) = -1.5.
        if (negative)
            hours *= -1;

        float horasDecimal = hours + minutes / 60f;
        horasDecimal += seconds/60000f;

        if (negative)
            horasDecimal *= -1;
        return horasDecimal;
    }

    private void fromDecimal(float dec)
    {
        negative = dec < 0;
        if (negative)
            dec *= -1;
        hours = (int)dec;
        dec = (dec - hours) * 60;
        minutes = (int)dec;
        dec = (dec - minutes) * 1000;
        seconds = (int)dec;

        // A full 1000 is carried into minutes, and a resulting 60 minutes into hours.
        if (seconds == 1000)
        {
            seconds = 0;
            ++minutes;
            if(minutes == 60)
            {
                ++hours;
                minutes = 0;
            }
        }

        if (negative)
            hours *= -1;
    }

    public float getStartDecimal()
    {
        fromMillis(startMillis);
        return toDecimal();
    }

    public float getEndDecimal()
    {
        fromMillis(endMillis);
        return toDecimal();
    }

    public long getStartMillis()
    {
        return startMillis;
    }

    public long getEndMillis()
    {
        return endMillis;
    }

    public void setMillis(long ini, long fin)
    {
        startMillis = ini;
        endMillis = fin;
    }

    public void setDecimal(float ini, float fin)
    {
        fromDecimal(ini);
        startMillis = toMillis();
        fromDecimal(fin);
        endMillis = toMillis();
    }


}
