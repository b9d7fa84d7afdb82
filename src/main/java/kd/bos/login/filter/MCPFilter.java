/*
 * Screens requests whose URI McpAuthUtil marks as MCP traffic and lets all other requests continue
 * down the chain untouched. doFilter sorts MCP requests three ways. The login path gets CORS and
 * security headers but no token check. The token-exchange path gets a thread-bound operation and
 * API context but no headers. Every other MCP path gets the headers and then a token check in
 * handleMcpAuth. That check handles either a user login token, which builds a session and request
 * context, or an app token, checked by an optional validator class named in a system property or
 * else by the default check; any failure answers with a JSON-RPC error body instead of calling the
 * chain.
 */
package kd.bos.login.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.McpAuthUtil;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;

public class MCPFilter implements Filter
{
    private static final Log logger = LogFactory.getLog(MCPFilter.class);

    private static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";

    /**
     * System property naming a class that implements McpTokenValidator; it is read once, on the
     * first app-token check.
     */
    private static final String MCP_CUSTOM_VALIDATOR_KEY = "mcp.auth.custom.validator";

    /**
     * System property holding a comma-separated list of allowed origins, which getAllowOrigin
     * matches against the Referer header.
     */
    private static final String CORS_ALLOWED_ORIGINS_KEY = "api.allow.origin";

    /**
     * Used both as the request header whose value is echoed and as the system property that
     * overrides it.
     */
    private static final String CORS_ALLOWED_HEADERS_KEY = "Access-Control-Request-Headers";

    /**
     * System property whose non-empty value replaces the echoed Access-Control-Request-Method
     * header.
     */
    private static final String CORS_ALLOWED_METHODS_KEY = "Access-Control-Allow-Methods";

    /**
     * System property keys for the security headers; a value of none, in any case, suppresses that
     * header.
     */
    private static final String XSS_X_FRAME_OPTIONS_KEY = "xss_security_x_frame_options";

    private static final String XSS_X_XSS_PROTECTION_KEY = "xss_security_X_XSS_Protection";

    private static final String XSS_X_CONTENT_TYPE_OPTIONS_KEY = "xss_security_X_Content_Type_Options";

    private static final String XSS_CONTENT_SECURITY_POLICY_KEY = "xss_security_X_Content_Security_Policy";

    private static final String XSS_STRICT_TRANSPORT_SECURITY_KEY = "xss_security_sestrict_transport_security";

    /**
     * JSON-RPC error codes for the error body; -32603 is the JSON-RPC internal-error code.
     */
    private static final int ERROR_CODE_UNAUTHORIZED = -32001;

    private static final int ERROR_CODE_INTERNAL = -32603;

    /**
     * Holds no state to set up: configuration is read from system properties on each request,
     * except the validator, which is loaded lazily.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // getRequestURI includes the context path and excludes the query string, so the
        // McpAuthUtil checks see the path without parameters.
        String path = request.getRequestURI();

        // Non-MCP requests get no headers and no checks.
        if (!isMcpRequest(path))
        {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // No token is required on the login path; only headers are added, and any exception from
        // further down the chain becomes an internal-error body.
        if (McpAuthUtil.isMcpLoginPath(path))
        {
            applyGlobalSecurityHeaders(request, response);
            try
            {
                filterChain.doFilter(request, response);
            }
            catch (Exception e)
            {
                logger.error("[MCP] Error processing mcpLogin request for ip={}: ",
                        NetAddressUtils.getRemoteHost(request), e);
                writeInternalResponseResult(response);
            }
            return;
        }

        // This path gets no CORS or security headers from this filter; before the chain runs, it
        // binds an OperationContext for app sys and the API request context to the current thread,
        // then passes the pair to LoginUtils.handleGenernal.
        if (McpAuthUtil.isMcpExchangeTokenPath(path))
        {
            try
            {
                setOperationContext();
                ApiRequestContext.initThreadLocal(request, response);
                LoginUtils.handleGenernal(request, response);
                filterChain.doFilter(request, response);
            }
            catch (Exception e)
            {
                logger.error("[MCP] Error processing mcpExchangeToken request for ip={}: ",
                        NetAddressUtils.getRemoteHost(request), e);
                writeInternalResponseResult(response);
            }
            return;
        }

        // Headers are set before the token check so they are present even on the error bodies that
        // handleMcpAuth writes.
        applyGlobalSecurityHeaders(request, response);
        handleMcpAuth(request, response, filterChain);
    }

    /**
     * doFilter calls this first, so it alone decides which requests this filter touches at all.
     */
    public boolean isMcpRequest(String path)
    {
        return McpAuthUtil.isMcpRequest(path);
    }

    /**
     * Uses the cosmic_mcp_token header to choose which check applies, and calls the chain only
     * when that check passes.
     */
    private void handleMcpAuth(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
    {
        // getHeader returns null when the header is absent, and the value goes to isUserLoginToken
        // as is.
        String mcpToken = request.getHeader("cosmic_mcp_token");

        try
        {
            if (McpAuthUtil.isUserLoginToken(mcpToken))
            {
                String tokenInfoJson = McpAuthUtil.validateMcpTokenAndGetInfo(mcpToken, request);
                // A null result means the token failed validation: the client gets the -32001
                // unauthorized body and the chain is skipped.
                if (tokenInfoJson == null)
                {
                    writeResponseResult(response, false);
                    return;
                }

                // Builds the session from the token's JSON and installs it as the request context
                // before the chain runs, so downstream code sees that user.
                SessionInfo si = McpAuthUtil.buildSessionInfo(tokenInfoJson, request);
                RequestContextCreator.create(request, "-1", si, false);
            }
            else
            {
                // On failure validateMcpAppToken has already written any response, so this method
                // only stops.
                if (!validateMcpAppToken(request, response))
                {
                    return;
                }
            }

            filterChain.doFilter(request, response);
        }
        catch (Exception e)
        {
            // Any failure, including one thrown later in the chain, is logged with the client
            // address and answered with the -32603 internal-error body.
            logger.error("[MCP] Auth error for ip={}: ", NetAddressUtils.getRemoteHost(request), e);
            writeInternalResponseResult(response);
        }
    }

    /**
     * Last-resort writer: if even the error body cannot be written, the failure is only logged, so
     * callers never see a second exception.
     */
    private void writeInternalResponseResult(ServletResponse response)
    {
        try
        {
            writeResponseResult(response, true);
        }
        catch (Exception ex)
        {
            logger.error("[MCP] Write auth error response failed:", ex);
        }
    }

    /**
     * Reading INSTANCE triggers the holder's class initialisation on the first call, so the lookup
     * runs once and its result, even null, is reused for every later request.
     */
    private static McpTokenValidator getCustomValidator()
    {
        return CustomValidatorHolder.INSTANCE;
    }

    /**
     * Returns true only when the request may proceed. A configured validator decides alone and
     * must write any denial itself; otherwise McpAuthUtil.validateMcpToken decides, and a failure
     * gets the -32001 body.
     */
    private boolean validateMcpAppToken(HttpServletRequest request, HttpServletResponse response)
    {
        McpTokenValidator validator = getCustomValidator();
        if (validator != null)
        {
            try
            {
                return validator.validateToken(request, response);
            }
            catch (Exception e)
            {
                // A throwing validator counts as a denial; the default check is not tried in its
                // place.
                logger.error("[MCP] Custom validator execution failed, denying access: ", e);
                writeInternalResponseResult(response);
                return false;
            }
        }

        if (!McpAuthUtil.validateMcpToken(request))
        {
            try
            {
                writeResponseResult(response, false);
            }
            catch (Exception e)
            {
                logger.error("[MCP] Write auth error response failed:", e);
            }
            return false;
        }
        return true;
    }

    private void applyGlobalSecurityHeaders(HttpServletRequest request, HttpServletResponse response)
    {
        String realOrigin = getAllowOrigin(request);
        response.setHeader("Access-Control-Allow-Origin", realOrigin);
        response.setHeader("Access-Control-Allow-Credentials", "true");

        // A non-empty system property wins; otherwise the requested headers are echoed unless
        // SecurityUtils.checkXss flags them, and then an empty value is sent. For example, with
        // the property unset and a request asking for Content-Type, the response allows
        // Content-Type.
        String allowHeaders = request.getHeader(CORS_ALLOWED_HEADERS_KEY);
        String allowHeaderString = System.getProperty(CORS_ALLOWED_HEADERS_KEY);
        if (allowHeaderString != null && !allowHeaderString.isEmpty())
        {
            allowHeaders = allowHeaderString;
        }
        else if (SecurityUtils.checkXss(allowHeaders))
        {
            allowHeaders = "";
        }
        response.setHeader("Access-Control-Allow-Headers", allowHeaders);

        // Same rule as for the headers, applied to the requested method and the
        // Access-Control-Allow-Methods property.
        String allowMethods = request.getHeader("Access-Control-Request-Method");
        String allowMethodString = System.getProperty(CORS_ALLOWED_METHODS_KEY);
        if (allowMethodString != null && !allowMethodString.isEmpty())
        {
            allowMethods = allowMethodString;
        }
        else if (SecurityUtils.checkXss(allowMethods))
        {
            allowMethods = "";
        }
        response.setHeader("Access-Control-Allow-Methods", allowMethods);

        // Every default is null, so each header is sent only when its property is set and is not
        // none.
        setGlobalXssHeader(response, "x-frame-options", XSS_X_FRAME_OPTIONS_KEY, null);
        setGlobalXssHeader(response, "X-XSS-Protection", XSS_X_XSS_PROTECTION_KEY, null);
        setGlobalXssHeader(response, "X-Content-Type-Options", XSS_X_CONTENT_TYPE_OPTIONS_KEY, null);
        setGlobalXssHeader(response, "Content-Security-Policy", XSS_CONTENT_SECURITY_POLICY_KEY, null);
        setGlobalXssHeader(response, "strict-transport-security", XSS_STRICT_TRANSPORT_SECURITY_KEY, null);
    }

    private String getAllowOrigin(HttpServletRequest request)
    {
        String origin = "*";
        String originString = System.getProperty(CORS_ALLOWED_ORIGINS_KEY);
        if (null == originString || originString.isEmpty())
        {
            return origin;
        }

        String[] oArray = originString.split(",");
        String reqReferer = request.getHeader("Referer");
        boolean isOk = false;
        for (String oString : oArray)
        {
            if (oString != null && reqReferer != null
                    && reqReferer.toLowerCase(Locale.ENGLISH)
                            .startsWith(oString.toLowerCase(Locale.ENGLISH)))
            {
                origin = oString;
                isOk = true;
                break;
            }
        }
        if (!isOk)
        {
            origin = oArray[0];
        }
        return origin;
    }

    /**
     * Uses addHeader, so a header of the same name already on the response is kept alongside. A
     * trimmed property value of none suppresses the header; an unset or empty property falls back
     * to defaultValue, and a null default means no header.
     */
    private void setGlobalXssHeader(HttpServletResponse response, String headerName, String configKey,
            String defaultValue)
    {
        String value = System.getProperty(configKey);
        if (null != value && !value.isEmpty())
        {
            if (!"none".equalsIgnoreCase(value.trim()))
            {
                response.addHeader(headerName, value.trim());
            }
            return;
        }

        if (null != defaultValue)
        {
            response.addHeader(headerName, defaultValue);
        }
    }

    /**
     * true selects the internal-error body and false the unauthorized one; LoginUtils writes the
     * text with the UTF-8 JSON content type.
     */
    private void writeResponseResult(ServletResponse response, boolean isInternalError) throws Exception
    {
        LoginUtils.writeResponseResult(response, getMcpAuthErrorResponse(isInternalError), CONTENT_TYPE_JSON);
    }

    /**
     * Builds a fixed JSON-RPC 2.0 error envelope with id 1 whatever the request carried, for
     * example jsonrpc 2.0, id 1, error with code -32001 and message Unauthorized MCP access; the
     * HashMap decides key order in the text.
     */
    private String getMcpAuthErrorResponse(boolean isInternalError) throws Exception
    {
        Map<String, Object> rpcResponse = new HashMap<>(4);
        rpcResponse.put("jsonrpc", "2.0");
        rpcResponse.put("id", 1);
        Map<String, Object> error = new HashMap<>(4);
        if (isInternalError)
        {
            error.put("code", ERROR_CODE_INTERNAL);
            error.put("message", "Internal error");
        }
        else
        {
            error.put("code", ERROR_CODE_UNAUTHORIZED);
            error.put("message", "Unauthorized MCP access");
        }
        rpcResponse.put("error", error);
        return JSONUtils.toString(rpcResponse);
    }

    /**
     * Binds a new OperationContext with app id sys to the current thread through
     * OperationContext.set.
     */
    private void setOperationContext()
    {
        OperationContext oc = new OperationContext();
        oc.setAppId("sys");
        OperationContext.set(oc);
    }

    /**
     * Lazy holder: the JVM runs initValidator once, when INSTANCE is first read, and class
     * initialisation makes that single run thread-safe.
     */
    private static class CustomValidatorHolder
    {
        static final McpTokenValidator INSTANCE = initValidator();

        private static McpTokenValidator initValidator()
        {
            // An unset or blank property yields null, which sends every app token to the default
            // check.
            String className = System.getProperty(MCP_CUSTOM_VALIDATOR_KEY);
            if (className == null || className.trim().isEmpty())
            {
                return null;
            }
            try
            {
                // Loads through the thread's context class loader without running static
                // initialisers, so a class that fails the type check is never initialised.
                Class<?> clazz = Class.forName(className.trim(), false,
                        Thread.currentThread().getContextClassLoader());
                if (!McpTokenValidator.class.isAssignableFrom(clazz))
                {
                    logger.error("[MCP] Custom validator class [{}] does not implement McpTokenValidator interface",
                            className);
                    return null;
                }
                // Needs an accessible no-argument constructor; any reflection failure is caught
                // below and leaves the default check in place.
                McpTokenValidator validator = (McpTokenValidator) clazz.getDeclaredConstructor().newInstance();
                logger.info("[MCP] Custom validator loaded: {}", className);
                return validator;
            }
            catch (Exception e)
            {
                logger.error("[MCP] Failed to load custom validator [{}], falling back to default: ", className, e);
                return null;
            }
        }
    }
}
