// Stand-in for Capacitor's @CapacitorPlugin (the host library can't be built here): the name the
// web layer calls a plug-in by, and its permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();

    Permission[] permissions() default {};
}
