/*
 * Response helpers for the login filters.
 */
package kd.bos.login.utils;

import java.io.IOException;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginUtils
{
    public static void writeResponseResult(ServletResponse response, String text, String contentType)
            throws IOException
    {
        response.setContentType(contentType);
        response.getWriter().write(text);
    }

    /**
     * UTF-8 on both sides, and no caching of the answer, which carries a token.
     */
    public static void handleGenernal(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-store");
    }
}
