/*
 * Formats a date as a short date and time in the default locale's style.
 */
package kaka.wallpaper.forest.android;

import java.text.DateFormat;
import java.util.Date;

public class Utils {

    public static String dateToString(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }
}
