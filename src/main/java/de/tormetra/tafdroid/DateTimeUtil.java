package de.tormetra.tafdroid;

import java.util.Date;

/**
 * Date and time util methods.
 * 
 */
public class DateTimeUtil {

    /**
     * Returns a formatted Date ("+"-delimited)
     * 
     * @param date The date represented as Date object
     * @return The formatted String value (f.eks. "2014-07-10+10:00")
     */
    public static String getFormattedDate(Date date) {
        return getFormattedDate(date, "+");
    }

    /**
     * Returns a formatted date
     * 
     * @param date The date represented as Date object
     * @param dividerStr The string to divide date and time (f.eks. "+" -> "2014-07-10+10:00")
     * @return The formatted String value (f.eks. "2014-07-10+10:00")
     */
    public static String getFormattedDate(Date date, String dividerStr) {
        // Argument 1 is reused for all three parts. tF gives yyyy-MM-dd and tH:tM a 24-hour time,
        // using the default locale and time zone. With divider " ", the time part reads "10:00".
        String formattedDate = String.format("%1$tF%2$s%1$tH:%1$tM", date, dividerStr);
        return formattedDate;
    }
}
