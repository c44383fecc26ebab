package com.sysavio.neptune.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the content platform's date formatting helper.
 */
public class GlobalDateFormatUtil {
    public static String formatDateTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
