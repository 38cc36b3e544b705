/*
 * Declares a memberless marker annotation retained at runtime; it has no @Target restricting
 * placement.
 */
package com.belnonor.sync.utils.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Untyped {
}
