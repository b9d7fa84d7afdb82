/*
 * The login module's view of the platform's shared cache: one-time codes, MCP token info and app
 * tokens.
 */
package kd.bos.login.cache;

import kd.bos.platform.PlatformStore;

public class LoginCacheService
{
    public String get(String key)
    {
        return PlatformStore.cache().get(key);
    }

    public void remove(String key)
    {
        PlatformStore.cache().remove(key);
    }
}
