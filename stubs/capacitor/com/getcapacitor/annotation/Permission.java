/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor). Capacitor's library carries calls from
 * a page running in a WebView; Robolectric's WebView runs no JavaScript and AppCompat's resources
 * don't link with Debian's aapt, so the bridge is the host's part here.
 *
 * One permission alias of a plugin and the Android permission strings behind it.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Permission {
    String alias() default "";

    String[] strings() default {};
}
