/*
 * Declares a runtime-retained annotation with a required fieldName string; it has no @Target
 * restricting placement.
 */
package com.belnonor.sync.utils.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface References {
    String fieldName();
}
