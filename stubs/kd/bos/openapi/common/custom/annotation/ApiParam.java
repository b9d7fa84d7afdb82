/*
 * Stand-in for the open-API host's annotation that marks a request parameter.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiParam
{
    String value() default "";
}
