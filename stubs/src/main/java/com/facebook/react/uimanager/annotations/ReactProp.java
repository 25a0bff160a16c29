// Stand-in for React Native's @ReactProp: marks a view manager setter of the JavaScript prop of that name.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    String name();

    /** How JavaScript's value is read, e.g. "Color"; empty for the setter's own type. */
    String customType() default "";

    /** The value a primitive setter gets when JavaScript clears the prop. */
    boolean defaultBoolean() default false;

    int defaultInt() default 0;
}
