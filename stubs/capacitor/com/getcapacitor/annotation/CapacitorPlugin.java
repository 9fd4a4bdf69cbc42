/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor). Capacitor's library carries calls from
 * a page running in a WebView; Robolectric's WebView runs no JavaScript and AppCompat's resources
 * don't link with Debian's aapt, so the bridge is the host's part here.
 *
 * Names a plugin class for the page and lists its permission aliases.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /** The name the page calls the plugin by; empty means the class's simple name. */
    String name() default "";

    Permission[] permissions() default {};
}
