/*
 * Checks the StatusInfo date round trip through formatDate and parse, and checks that unparsable
 * or null text compares equal to time 0 and before later dates.
 */
package org.nornevo.android.widget;

import static org.junit.Assert.*;

import org.junit.Test;

public class StatusInfoTest {
    @Test
    public void formattedDateParsesBackAtSecondPrecision() {
        // The value ends in 000 ms, so nothing is lost at second precision.
        StatusInfo s = new StatusInfo(1_700_000_000_000L);
        StatusInfo back = StatusInfo.parse(s.formatDate());
        assertEquals(0, back.compareDates(s));
        assertEquals(s.toString(), back.toString());
    }

    @Test
    public void unparsableTextSortsBeforeEveryRealDate() {
        StatusInfo bad = StatusInfo.parse("not a date");
        assertTrue(bad.compareDates(new StatusInfo(1000L)) < 0);
        assertEquals(0, bad.compareDates(new StatusInfo(0L)));
        assertTrue(StatusInfo.parse(null).compareDates(new StatusInfo()) < 0);
    }
}
