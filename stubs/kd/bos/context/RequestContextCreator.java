/*
 * Stand-in for the platform's request context factory: installs the current thread's request
 * context from a SessionInfo.
 */
package kd.bos.context;

import javax.servlet.http.HttpServletRequest;

import kd.bos.session.SessionInfo;

public class RequestContextCreator
{
    public static void create(HttpServletRequest request, String orgId, SessionInfo sessionInfo, boolean isNew)
    {
        RequestContext.set(new RequestContext(sessionInfo.getUserId()));
    }
}
