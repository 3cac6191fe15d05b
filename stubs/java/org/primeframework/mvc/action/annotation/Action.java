/*
 * Stand-in for the maker's web framework, which is not fetched: marks a class as the action for the
 * URI made of its simple name, less "Action", in kebab-case.
 */
package org.primeframework.mvc.action.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Action {
  /**
   * The stub never reads this. In Prime MVC it lets another action with the same URI replace this
   * one.
   */
  boolean overridable() default false;
}
