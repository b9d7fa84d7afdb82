/*
 * Stand-in for the platform's operation context: the app a call runs for, bound to the current
 * thread.
 */
package kd.bos.context;

public class OperationContext
{
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;

    public static OperationContext get()
    {
        return CURRENT.get();
    }

    public static void set(OperationContext operationContext)
    {
        CURRENT.set(operationContext);
    }

    public String getAppId()
    {
        return appId;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }
}
