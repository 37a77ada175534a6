/*
 * Marks a method so that WebExceptionAspect records any Exception it throws into MongoDB; neither
 * value nor name is read by that aspect.
 */
package kr.soltadex.pay.weixin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExceptionCatchAnnotation {
    String value() default "";

    String name() default "";
}
