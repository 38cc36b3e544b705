/*
 * Declares a runtime-retained annotation whose name must always be given; it has no @Target
 * restricting placement.
 */
package com.belnonor.sync.utils.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Named {
    String name();
}
