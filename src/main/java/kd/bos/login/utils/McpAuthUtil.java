/*
 * Sorts MCP request paths for MCPFilter and checks the tokens it reads: a user login token, whose
 * token info in LoginCacheService becomes a session, or an app token, which must be known there.
 */
package kd.bos.login.utils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.login.cache.LoginCacheService;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.lang3.StringUtils;

public class McpAuthUtil
{
    /**
     * Marks a token as a user login token; any other token is an app token.
     */
    private static final String USER_LOGIN_TOKEN_PREFIX = "mcpuser_";

    private static final String MCP_TOKEN_HEADER = "cosmic_mcp_token";

    public static boolean isMcpRequest(String path)
    {
        return path != null && path.contains("/mcp/");
    }

    public static boolean isMcpLoginPath(String path)
    {
        return path.endsWith("/mcp/mcpLogin");
    }

    public static boolean isMcpExchangeTokenPath(String path)
    {
        return path.endsWith("/mcp/mcpExchangeToken");
    }

    public static boolean isUserLoginToken(String token)
    {
        return StringUtils.isNotBlank(token) && token.startsWith(USER_LOGIN_TOKEN_PREFIX);
    }

    /**
     * The token info JSON held under the token, or null when the token is unknown.
     */
    public static String validateMcpTokenAndGetInfo(String token, HttpServletRequest request)
    {
        return new LoginCacheService().get(token);
    }

    public static SessionInfo buildSessionInfo(String tokenInfoJson, HttpServletRequest request) throws Exception
    {
        Map<String, String> tokenInfo = JSONUtils.parseObject(tokenInfoJson);
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setUserId(tokenInfo.get("userId"));
        sessionInfo.setTenantId(tokenInfo.get("tenantId"));
        sessionInfo.setAccountId(tokenInfo.get("accountId"));
        sessionInfo.setClientIp(NetAddressUtils.getRemoteHost(request));
        return sessionInfo;
    }

    /**
     * The default app-token check: the token header names an entry that the platform's token
     * exchange left in LoginCacheService.
     */
    public static boolean validateMcpToken(HttpServletRequest request)
    {
        String token = request.getHeader(MCP_TOKEN_HEADER);
        return StringUtils.isNotBlank(token) && new LoginCacheService().get(token) != null;
    }
}
