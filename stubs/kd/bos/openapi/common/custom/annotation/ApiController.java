/*
 * Stand-in for the open-API host's annotation that marks an open-API controller class and gives its name.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiController
{
    String value() default "";

    String desc() default "";
}
