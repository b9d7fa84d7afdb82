/*
 * MCPFilter with a custom McpTokenValidator named by mcp.auth.custom.validator; the filter reads it
 * once per JVM, so this class runs in a fork of its own.
 */
package kd.bos.login.filter;

import static kd.bos.login.filter.MCPFilterTest.MCP_SERVICE;
import static kd.bos.login.filter.MCPFilterTest.errorCode;
import static kd.bos.login.filter.MCPFilterTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class CustomValidatorTest
{
    static
    {
        System.setProperty("mcp.auth.custom.validator", DecidingValidator.class.getName());
    }

    /**
     * Decides by the decision header: allow, throw, or anything else to deny with its own 403.
     */
    public static class DecidingValidator implements McpTokenValidator
    {
        @Override
        public boolean validateToken(HttpServletRequest request, HttpServletResponse response)
        {
            String decision = request.getHeader("decision");
            if ("throw".equals(decision))
            {
                throw new IllegalStateException("validator failed");
            }
            if (!"allow".equals(decision))
            {
                response.setStatus(403);
            }
            return "allow".equals(decision);
        }
    }

    private final MCPFilter filter = new MCPFilter();

    private MockHttpServletResponse run(String token, String decision, MockFilterChain chain) throws Exception
    {
        MockHttpServletRequest request = request(MCP_SERVICE, token);
        request.addHeader("decision", decision);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    void customValidatorDecidesAlone() throws Exception
    {
        MockFilterChain allowed = new MockFilterChain();
        run("unknown-app-token", "allow", allowed);
        assertNotNull(allowed.getRequest());

        MockFilterChain denied = new MockFilterChain();
        MockHttpServletResponse response = run(MCPFilterTest.APP_TOKEN, "deny", denied);
        assertNull(denied.getRequest());
        assertEquals(403, response.getStatus());
        assertEquals("", response.getContentAsString());
    }

    @Test
    void throwingValidatorGivesInternalError() throws Exception
    {
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = run(MCPFilterTest.APP_TOKEN, "throw", chain);
        assertNull(chain.getRequest());
        assertEquals(-32603, errorCode(response));
    }
}
