/*
 * MCPFilter with mcp.auth.custom.validator naming a class that does not implement
 * McpTokenValidator; in a fork of its own, since the filter reads the property once per JVM.
 */
package kd.bos.login.filter;

import static kd.bos.login.filter.MCPFilterTest.MCP_SERVICE;
import static kd.bos.login.filter.MCPFilterTest.errorCode;
import static kd.bos.login.filter.MCPFilterTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletResponse;

class ForeignValidatorTest
{
    static
    {
        System.setProperty("mcp.auth.custom.validator", "java.lang.Object");
    }

    @Test
    void classNotImplementingValidatorLeavesDefaultCheck() throws Exception
    {
        MCPFilter filter = new MCPFilter();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request(MCP_SERVICE, MCPFilterTest.APP_TOKEN), new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());

        MockHttpServletResponse denied = new MockHttpServletResponse();
        filter.doFilter(request(MCP_SERVICE, "wrong-app-token"), denied, new MockFilterChain());
        assertEquals(-32001, errorCode(denied));
    }
}
