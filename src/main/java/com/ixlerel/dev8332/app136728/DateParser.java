/*
 * Tries each feed date form in turn and returns the first that parses, so the order of PATTERNS
 * decides which form wins when the text fits more than one.
 */
package com.ixlerel.dev8332.app136728;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates that feeds give: RFC 822 ("Wed, 02 Oct 2002 08:00:00 +0000") or ISO 8601. */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    /** The date, or null when the text is none of these forms. */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            try {
                // A new SimpleDateFormat is made for each try because the class is not
                // thread-safe; trim drops whitespace around the date, and a null text throws.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // Not this form: the next one is tried.
            }
        }
        return null;
    }
}
