/*
 * Declares a marker annotation with no members, kept at runtime for reflection and allowed only on
 * fields.
 */
package com.belnonor.sync.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Indexed {
}
