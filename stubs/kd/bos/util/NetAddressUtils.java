/*
 * Stand-in for the platform's network helper: the client address of a request.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class NetAddressUtils
{
    /**
     * The first X-Forwarded-For entry, else the address the connection came from.
     */
    public static String getRemoteHost(HttpServletRequest request)
    {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty())
        {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
