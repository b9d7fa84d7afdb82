/*
 * Stand-in for the platform's log factory: one SLF4J logger a class.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory
{
    public static Log getLog(Class<?> clazz)
    {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
