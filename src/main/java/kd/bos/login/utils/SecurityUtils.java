/*
 * Flags request values that could inject markup, script or headers into a response.
 */
package kd.bos.login.utils;

import java.util.regex.Pattern;

public class SecurityUtils
{
    private static final Pattern XSS_PATTERN = Pattern.compile("[<>\"'\\r\\n]|javascript:", Pattern.CASE_INSENSITIVE);

    /**
     * True when the value holds <, >, a quote, CR, LF or javascript: in any case; null and empty
     * are false.
     */
    public static boolean checkXss(String value)
    {
        return value != null && XSS_PATTERN.matcher(value).find();
    }
}
