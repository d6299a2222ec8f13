/*
 * Stand-in for the platform's management API, which can't be had: describes an MBean operation
 * and its impact (the MBeanOperationInfo constants).
 */
package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.MBeanOperationInfo;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {
	String desc() default "";

	int impact() default MBeanOperationInfo.UNKNOWN;
}
