/*
 * Stand-in for the platform's request context: the user a request runs as, bound to the current
 * thread by RequestContextCreator.
 */
package kd.bos.context;

public class RequestContext
{
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String userId;

    RequestContext(String userId)
    {
        this.userId = userId;
    }

    public static RequestContext get()
    {
        return CURRENT.get();
    }

    public static void set(RequestContext requestContext)
    {
        CURRENT.set(requestContext);
    }

    public String getUserId()
    {
        return userId;
    }
}
