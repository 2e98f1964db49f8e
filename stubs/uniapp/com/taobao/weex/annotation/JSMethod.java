// Stand-in for the uni-app runtime's annotation (not served by any registry) that marks a module
// method callable from JavaScript.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /** Whether the runtime calls the method on the UI thread. */
    boolean uiThread() default true;
}
