/*
 * Wraps one timestamp that parses from, and formats to, the pattern day/month/year
 * hours:minutes:seconds in the default locale and time zone. Input that fails to parse becomes the
 * epoch. compareDates orders two instances by time.
 */
package org.nornevo.android.widget;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusInfo {
    private Date date;

    public StatusInfo() {
        this.date = new Date();
    }

    public StatusInfo(long timestamp) {
        this.date = new Date(timestamp);
    }

    public static StatusInfo parse(String s) {
        StatusInfo status = new StatusInfo();
        try {
            status.date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(s);
        } catch (Throwable t) {
            // Any failure, including null or malformed text such as "abc", yields time 0, which
            // sorts before every later timestamp in compareDates.
            status.date = new Date(0);
        }
        return status;
    }

    public int compareDates(StatusInfo statusInfo) {
        // Negative, zero or positive as this date is before, equal to or after the other one.
        return date.compareTo(statusInfo.date);
    }

    /**
     * This uses the same pattern as parse, so the output parses back, at seconds precision.
     */
    public String formatDate() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
    }

    @Override
    public String toString() {
        // Produces the same text as formatDate.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
    }
}
