/*
 * Lets a pluggable class replace MCPFilter's app-token check; returning false stops the request.
 */
package kd.bos.login.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface McpTokenValidator
{
    boolean validateToken(HttpServletRequest request, HttpServletResponse response);
}
