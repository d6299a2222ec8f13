/*
 * Stand-in for the platform's management API, which can't be had: names and describes a parameter
 * of an MBean operation.
 */
package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
	String name();

	String desc() default "";
}
