/*
 * MCPFilter with a custom McpTokenValidator named by mcp.auth.custom.validator; the filter reads it
 * once per JVM, so this class runs in a fork of its own.
 */
package kd.bos.login.filter;

import static kd.bos.login.filter.MCPFilterTest.APP_TOKEN;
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
        // This runs when the class loads, before any test here builds an MCPFilter, so the
        // property is already set when the filter first reads it.
        System.setProperty("mcp.auth.custom.validator", DecidingValidator.class.getName());
    }

    /**
     * Allows or throws as the decision header says; else denies with its own 403.
     */
    public static class DecidingValidator implements McpTokenValidator
    {
        @Override
        public boolean validateToken(HttpServletRequest request, HttpServletResponse response)
        {
            String decision = request.getHeader("decision");
            // The header value throw makes the filter face a validator exception. Any value but
            // allow denies, and so does a missing header.
            if ("throw".equals(decision))
            {
                throw new IllegalStateException("validator failed");
            }
            // The validator writes its own status so the tests can show that the filter leaves a
            // denial alone: 403 and an empty body, with no JSON-RPC error added.
            response.setStatus("allow".equals(decision) ? 200 : 403);
            return "allow".equals(decision);
        }
    }

    private final MockFilterChain chain = new MockFilterChain();

    private final MockHttpServletResponse response = new MockHttpServletResponse();

    /**
     * The chain and response are per test. After this call, the chain's request stays null unless
     * the filter passed the call on.
     */
    private void run(String token, String decision) throws Exception
    {
        MockHttpServletRequest request = request(MCP_SERVICE, token);
        request.addHeader("decision", decision);
        new MCPFilter().doFilter(request, response, chain);
    }

    @Test
    void customValidatorAllowsAnUnknownToken() throws Exception
    {
        // This token is not in the cache, so the default check would refuse it. Passing shows that
        // the custom validator replaces that check.
        run("unknown-app-token", "allow");
        assertNotNull(chain.getRequest());
    }

    @Test
    void customValidatorDeniesAKnownTokenWithItsOwnAnswer() throws Exception
    {
        // APP_TOKEN would pass the default check, so this denial comes only from the validator.
        run(APP_TOKEN, "deny");
        assertNull(chain.getRequest());
        assertEquals(403, response.getStatus());
        assertEquals("", response.getContentAsString());
    }

    @Test
    void throwingValidatorGivesInternalError() throws Exception
    {
        run(APP_TOKEN, "throw");
        assertNull(chain.getRequest());
        // -32603 is the JSON-RPC internal error code, the same one the filter gives when the chain
        // itself throws.
        assertEquals(-32603, errorCode(response));
    }
}
