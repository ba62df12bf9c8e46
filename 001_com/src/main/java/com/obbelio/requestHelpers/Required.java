/*
 * Runtime-retained marker that RequestParser's proxy reads to reject values that resolve to null.
 */
package com.obbelio.requestHelpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
}
