/*
 * Stand-in for the platform's MCP endpoints behind MCPFilter (mcpLogin, mcpExchangeToken and the MCP
 * service): answers 200 with the user id of the request context and the app id of the operation
 * context that the request runs under, then unbinds both, as the platform does when a request ends.
 */
package kd.bos.platform;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;

public class McpEndpointServlet extends HttpServlet
{
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Map<String, String> runsAs = new HashMap<>();
        RequestContext requestContext = RequestContext.get();
        runsAs.put("userId", requestContext == null ? null : requestContext.getUserId());
        OperationContext operationContext = OperationContext.get();
        runsAs.put("appId", operationContext == null ? null : operationContext.getAppId());
        RequestContext.set(null);
        OperationContext.set(null);

        LoginUtils.writeResponseResult(response, JSONUtils.toString(runsAs), "application/json;charset=UTF-8");
    }
}
