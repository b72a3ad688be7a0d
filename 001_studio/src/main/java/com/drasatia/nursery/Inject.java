package com.drasatia.nursery;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the component container ({@code neo.nursery.GlobalBus}) sets from the
 * component's configuration. The value, if given, is the default used when the configuration does
 * not name one; without it the field keeps its own value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
    /**
     * The empty array, the default, gives no default value, so an unconfigured field keeps its
     * initial value.
     */
    String[] value() default {};
}
