/* Stand-in for the host server's SDK: the user's locale. */
package com.teltatec.sdk.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class LocaleUtil {
    /** From the Accept-Language header, else the JVM default. */
    public static Locale getUserLocale(HttpServletRequest req) {
        return req.getHeader("Accept-Language") == null ? Locale.getDefault() : req.getLocale();
    }
}
