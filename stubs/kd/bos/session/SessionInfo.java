/*
 * Stand-in for the platform's session: who a request runs as and where it comes from.
 */
package kd.bos.session;

public class SessionInfo
{
    private String userId;

    private String tenantId;

    private String accountId;

    private String clientIp;

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setTenantId(String tenantId)
    {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public void setClientIp(String clientIp)
    {
        this.clientIp = clientIp;
    }
}
