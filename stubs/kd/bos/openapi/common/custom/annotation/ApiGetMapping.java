/*
 * Stand-in for the open-API host's annotation that marks a controller method answering GET.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiGetMapping
{
    String value() default "";

    String desc() default "";
}
