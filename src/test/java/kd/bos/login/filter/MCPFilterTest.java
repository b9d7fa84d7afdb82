/*
 * MCPFilter as the program joins it: the real McpAuthUtil, LoginUtils, JSONUtils, SecurityUtils and
 * LoginCacheService over the stand-ins' data, with the stand-in MCP endpoint behind it, which
 * answers with the user and app the request runs as.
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

class MCPFilterTest
{
    static final String MCP_SERVICE = "/mcp/tools";

    static final String APP_TOKEN = "app-token-demo";

    private final MCPFilter filter = new MCPFilter();

    private final MockHttpServletResponse response = new MockHttpServletResponse();

    private final MockFilterChain endpoint = new MockFilterChain(new McpEndpointServlet());

    @AfterEach
    void clearProperties()
    {
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("xss_security_")
                || key.toString().startsWith("Access-Control-") || key.equals("api.allow.origin"));
    }

    static MockHttpServletRequest request(String uri, String token)
    {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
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
        return body(response).at("/error/code").asInt();
    }

    private MockHttpServletResponse filter(MockHttpServletRequest request) throws Exception
    {
        filter.doFilter(request, response, endpoint);
        return response;
    }

    @Test
    void nonMcpRequestPassesUntouched() throws Exception
    {
        System.setProperty("xss_security_x_frame_options", "DENY");
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request("/authen/getUserInfo", null), response, chain);
        assertNotNull(chain.getRequest());
        assertTrue(response.getHeaderNames().isEmpty());
    }

    @Test
    void loginPathGetsHeadersAndNoTokenCheck() throws Exception
    {
        filter(request("/ierp/mcp/mcpLogin", null));
        assertNotNull(endpoint.getRequest());
        assertEquals("*", response.getHeader("Access-Control-Allow-Origin"));
        assertEquals("true", response.getHeader("Access-Control-Allow-Credentials"));
    }

    @Test
    void exchangeTokenPathBindsContextsWithoutCorsHeaders() throws Exception
    {
        MockHttpServletRequest request = request("/mcp/mcpExchangeToken", null);
        filter(request);
        assertEquals("sys", body(response).get("appId").asText());
        assertSame(request, ApiRequestContext.get().getRequest());
        assertEquals("no-store", response.getHeader("Cache-Control"));
        assertEquals("UTF-8", request.getCharacterEncoding());
        assertNull(response.getHeader("Access-Control-Allow-Origin"));
    }

    @Test
    void userLoginTokenRunsChainAsThatUser() throws Exception
    {
        filter(request(MCP_SERVICE, "mcpuser_alice"));
        assertEquals("100001", body(response).get("userId").asText());
    }

    @Test
    void userLoginTokenWithoutTokenInfoIsUnauthorized() throws Exception
    {
        filter(request(MCP_SERVICE, "mcpuser_unknown"));
        assertNull(endpoint.getRequest());
        assertEquals(-32001, errorCode(response));
        assertEquals("*", response.getHeader("Access-Control-Allow-Origin"));
    }

    @Test
    void defaultCheckPassesOnlyKnownAppTokens() throws Exception
    {
        filter(request(MCP_SERVICE, APP_TOKEN));
        assertNotNull(endpoint.getRequest());

        for (String token : new String[] { "wrong-app-token", null })
        {
            MockHttpServletResponse denied = new MockHttpServletResponse();
            MockFilterChain chain = new MockFilterChain();
            filter.doFilter(request(MCP_SERVICE, token), denied, chain);
            assertNull(chain.getRequest(), "token " + token);
            assertEquals(-32001, errorCode(denied), "token " + token);
        }
    }

    @ParameterizedTest
    @CsvSource({ "/mcp/mcpLogin,", "/mcp/mcpExchangeToken,", MCP_SERVICE + "," + APP_TOKEN })
    void failureDownTheChainGivesInternalError(String uri, String token) throws Exception
    {
        FilterChain failing = (req, res) -> {
            throw new ServletException("endpoint failed");
        };
        filter.doFilter(request(uri, token), response, failing);
        assertEquals(-32603, errorCode(response));
        assertEquals("application/json;charset=UTF-8", response.getContentType());
    }

    @Test
    void allowOriginFollowsTheReferer() throws Exception
    {
        System.setProperty("api.allow.origin", "https://a.example,https://b.example");
        MockHttpServletRequest request = request("/mcp/mcpLogin", null);
        request.addHeader("Referer", "https://B.example/page");
        filter(request);
        assertEquals("https://b.example", response.getHeader("Access-Control-Allow-Origin"));

        MockHttpServletResponse unmatched = new MockHttpServletResponse();
        request.removeHeader("Referer");
        request.addHeader("Referer", "https://c.example/");
        filter.doFilter(request, unmatched, new MockFilterChain());
        assertEquals("https://a.example", unmatched.getHeader("Access-Control-Allow-Origin"));
    }

    @Test
    void allowHeadersAndMethodsEchoUnlessOverriddenOrFlagged() throws Exception
    {
        MockHttpServletRequest request = request("/mcp/mcpLogin", null);
        request.addHeader("Access-Control-Request-Headers", "Content-Type");
        request.addHeader("Access-Control-Request-Method", "POST");
        filter(request);
        assertEquals("Content-Type", response.getHeader("Access-Control-Allow-Headers"));
        assertEquals("POST", response.getHeader("Access-Control-Allow-Methods"));

        System.setProperty("Access-Control-Request-Headers", "X-Custom");
        System.setProperty("Access-Control-Allow-Methods", "GET,POST");
        MockHttpServletResponse overridden = new MockHttpServletResponse();
        filter.doFilter(request, overridden, new MockFilterChain());
        assertEquals("X-Custom", overridden.getHeader("Access-Control-Allow-Headers"));
        assertEquals("GET,POST", overridden.getHeader("Access-Control-Allow-Methods"));

        clearProperties();
        MockHttpServletRequest flagged = request("/mcp/mcpLogin", null);
        flagged.addHeader("Access-Control-Request-Headers", "<script>");
        flagged.addHeader("Access-Control-Request-Method", "GET\r\nSet-Cookie: a=b");
        MockHttpServletResponse emptied = new MockHttpServletResponse();
        filter.doFilter(flagged, emptied, new MockFilterChain());
        assertEquals("", emptied.getHeader("Access-Control-Allow-Headers"));
        assertEquals("", emptied.getHeader("Access-Control-Allow-Methods"));
    }

    @Test
    void securityHeadersComeFromPropertiesAndNoneSuppresses() throws Exception
    {
        System.setProperty("xss_security_x_frame_options", " SAMEORIGIN ");
        System.setProperty("xss_security_X_Content_Security_Policy", "default-src 'self'");
        System.setProperty("xss_security_sestrict_transport_security", "None");
        filter(request("/mcp/mcpLogin", null));
        assertEquals("SAMEORIGIN", response.getHeader("x-frame-options"));
        assertEquals("default-src 'self'", response.getHeader("Content-Security-Policy"));
        assertFalse(response.containsHeader("strict-transport-security"));
        assertFalse(response.containsHeader("X-XSS-Protection"));
    }
}
