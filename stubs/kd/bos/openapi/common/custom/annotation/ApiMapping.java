/*
 * Stand-in for the open-API host's annotation that marks the path a controller answers under.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiMapping
{
    String value() default "";
}
