/*
 * MCPFilter with the real login utilities over the stand-ins' data, and the stand-in MCP endpoint,
 * which answers with the user and app a request runs as, behind it.
 */
package kd.bos.login.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.api.ApiRequestContext;
import kd.bos.platform.McpEndpointServlet;

/**
 * JUnit builds a fresh instance per test, so the filter, response and endpoint are new each time.
 * Only system properties outlive a test.
 */
class MCPFilterTest
{
    /**
     * The path holds /mcp/ but ends in neither the login nor the exchange path, so it needs a
     * token.
     */
    static final String MCP_SERVICE = "/mcp/tools";

    /**
     * This token has no mcpuser_ prefix, so it is an app token. The default check passes it only
     * because the platform data lists it as a cache key.
     */
    static final String APP_TOKEN = "app-token-demo";

    private final MCPFilter filter = new MCPFilter();

    private final MockHttpServletResponse response = new MockHttpServletResponse();

    /**
     * The endpoint's getRequest stays null unless the filter called the chain.
     */
    private final MockFilterChain endpoint = new MockFilterChain(new McpEndpointServlet());

    @AfterEach
    void clearProperties()
    {
        // The filter reads these properties on each request, so a value set in one test would leak
        // into the next. Only these three families are cleared.
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("xss_security_")
                || key.toString().startsWith("Access-Control-") || key.equals("api.allow.origin"));
    }

    static MockHttpServletRequest request(String uri, String token)
    {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        // A null token leaves the header off, which is the case of no token at all.
        if (token != null)
        {
            request.addHeader("cosmic_mcp_token", token);
        }
        return request;
    }

    static JsonNode body(MockHttpServletResponse response) throws Exception
    {
        return new ObjectMapper().readTree(response.getContentAsString());
    }

    static int errorCode(MockHttpServletResponse response) throws Exception
    {
        // A missing error.code path yields 0 through Jackson's asInt, so a body without an error
        // fails any check against a negative code.
        return body(response).at("/error/code").asInt();
    }

    private void filter(MockHttpServletRequest request) throws Exception
    {
        filter.doFilter(request, response, endpoint);
    }

    @Test
    void nonMcpRequestPassesUntouched() throws Exception
    {
        // A security header is configured here to show that a non-MCP request gets no headers at
        // all, even configured ones.
        System.setProperty("xss_security_x_frame_options", "DENY");
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request("/authen/getUserInfo", null), response, chain);
        assertNotNull(chain.getRequest());
        assertTrue(response.getHeaderNames().isEmpty());
    }

    @Test
    void loginPathGetsHeadersAndNoTokenCheck() throws Exception
    {
        // The login path is matched by its ending, so a context path such as /ierp before /mcp
        // still counts.
        filter(request("/ierp/mcp/mcpLogin", null));
        assertNotNull(endpoint.getRequest());
        assertEquals("*", response.getHeader("Access-Control-Allow-Origin"));
    }

    @Test
    void exchangeTokenPathBindsContextsWithoutCorsHeaders() throws Exception
    {
        MockHttpServletRequest request = request("/mcp/mcpExchangeToken", null);
        filter(request);
        // The endpoint reports the operation context's app, so sys is the app the filter binds for
        // the exchange path.
        assertEquals("sys", body(response).get("appId").asText());
        // The API request context still holds this request after the chain returns, because the
        // endpoint unbinds only the request and operation contexts.
        assertSame(request, ApiRequestContext.get().getRequest());
        assertEquals("no-store", response.getHeader("Cache-Control"));
        // Caching is turned off for the exchange answer, yet it gets no CORS header, unlike the
        // login path.
        assertNull(response.getHeader("Access-Control-Allow-Origin"));
    }

    @Test
    void userLoginTokenRunsChainAsThatUser() throws Exception
    {
        filter(request(MCP_SERVICE, "mcpuser_alice"));
        // The cache maps mcpuser_alice to token info whose userId is 100001. The endpoint reports
        // the user of the request context that the filter built from that info.
        assertEquals("100001", body(response).get("userId").asText());
    }

    @Test
    void userLoginTokenWithoutTokenInfoIsUnauthorized() throws Exception
    {
        // The prefix makes this a user token, so the app-token check is never tried. With no token
        // info in the cache, the filter answers -32001 and never calls the chain.
        filter(request(MCP_SERVICE, "mcpuser_unknown"));
        assertNull(endpoint.getRequest());
        assertEquals(-32001, errorCode(response));
    }

    @Test
    void defaultCheckPassesOnlyKnownAppTokens() throws Exception
    {
        filter(request(MCP_SERVICE, APP_TOKEN));
        assertNotNull(endpoint.getRequest());

        // Both a wrong token and a missing header must fail. Each gets a fresh response and chain,
        // so one denial cannot hide another.
        for (String token : new String[] { "wrong-app-token", null })
        {
            MockHttpServletResponse denied = new MockHttpServletResponse();
            filter.doFilter(request(MCP_SERVICE, token), denied, new MockFilterChain());
            assertEquals(-32001, errorCode(denied), "token " + token);
        }
    }

    /**
     * The trailing comma leaves the token empty, which CsvSource turns into null, so the login and
     * exchange rows run without a token header.
     */
    @ParameterizedTest
    @CsvSource({ "/mcp/mcpLogin,", "/mcp/mcpExchangeToken,", MCP_SERVICE + "," + APP_TOKEN })
    void failureDownTheChainGivesInternalError(String uri, String token) throws Exception
    {
        FilterChain failing = (req, res) -> {
            throw new ServletException("endpoint failed");
        };
        filter.doFilter(request(uri, token), response, failing);
        // On each of the three routes, a chain exception becomes a JSON error body instead of
        // escaping the filter.
        assertEquals(-32603, errorCode(response));
        assertEquals("application/json;charset=UTF-8", response.getContentType());
    }

    /**
     * The response to a login-path request with these header name and value pairs.
     */
    private MockHttpServletResponse login(String... headers) throws Exception
    {
        MockHttpServletRequest request = request("/mcp/mcpLogin", null);
        // Headers come as name and value pairs, and an odd count throws on headers[i + 1].
        for (int i = 0; i < headers.length; i += 2)
        {
            request.addHeader(headers[i], headers[i + 1]);
        }
        MockHttpServletResponse loginResponse = new MockHttpServletResponse();
        filter.doFilter(request, loginResponse, new MockFilterChain());
        return loginResponse;
    }

    @Test
    void allowOriginFollowsTheReferer() throws Exception
    {
        System.setProperty("api.allow.origin", "https://a.example,https://b.example");
        assertEquals("https://b.example",
                login("Referer", "https://B.example/page").getHeader("Access-Control-Allow-Origin"));
        // c.example is in neither entry, so the first listed origin is used.
        assertEquals("https://a.example", login("Referer", "https://c.example/").getHeader("Access-Control-Allow-Origin"));
    }

    @Test
    void allowHeadersAndMethodsEchoUnlessOverriddenOrFlagged() throws Exception
    {
        MockHttpServletResponse echoed = login("Access-Control-Request-Headers", "Content-Type",
                "Access-Control-Request-Method", "POST");
        assertEquals("Content-Type", echoed.getHeader("Access-Control-Allow-Headers"));
        assertEquals("POST", echoed.getHeader("Access-Control-Allow-Methods"));

        MockHttpServletResponse flagged = login("Access-Control-Request-Headers", "<script>",
                "Access-Control-Request-Method", "GET\r\nSet-Cookie: a=b");
        // Values holding a < or a CR LF are not echoed back. The header is set to empty instead.
        assertEquals("", flagged.getHeader("Access-Control-Allow-Headers"));
        assertEquals("", flagged.getHeader("Access-Control-Allow-Methods"));

        // Properties win over the request, even over a value that would be blanked. The headers
        // override is read from a property named Access-Control-Request-Headers, and the methods
        // override from one named Access-Control-Allow-Methods.
        System.setProperty("Access-Control-Request-Headers", "X-Custom");
        System.setProperty("Access-Control-Allow-Methods", "GET,POST");
        MockHttpServletResponse overridden = login("Access-Control-Request-Headers", "<script>");
        assertEquals("X-Custom", overridden.getHeader("Access-Control-Allow-Headers"));
        assertEquals("GET,POST", overridden.getHeader("Access-Control-Allow-Methods"));
    }

    @Test
    void securityHeadersComeFromPropertiesAndNoneSuppresses() throws Exception
    {
        System.setProperty("xss_security_x_frame_options", " SAMEORIGIN ");
        // Values are trimmed, and None drops the header. The key spelled
        // sestrict_transport_security is what controls strict-transport-security.
        System.setProperty("xss_security_sestrict_transport_security", "None");
        MockHttpServletResponse headers = login();
        assertEquals("SAMEORIGIN", headers.getHeader("x-frame-options"));
        assertFalse(headers.containsHeader("strict-transport-security"));
        // X-XSS-Protection is absent when no property names it.
        assertFalse(headers.containsHeader("X-XSS-Protection"));
    }
}
