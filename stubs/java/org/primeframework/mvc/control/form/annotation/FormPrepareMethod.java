/*
 * Stand-in for the maker's web framework, which is not fetched: marks an action method that runs
 * before its view renders.
 */
package org.primeframework.mvc.control.form.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FormPrepareMethod {
}
