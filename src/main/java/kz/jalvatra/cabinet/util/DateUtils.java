/*
 * Converts a Date to its timestamp; a null date makes getTime throw NullPointerException.
 */
package kz.jalvatra.cabinet.util;

import java.util.Date;

public class DateUtils {

    /**
     * Milliseconds since the epoch.
     */
    public static long convertDateToTimestamp(Date date) {
        return date.getTime();
    }
}
