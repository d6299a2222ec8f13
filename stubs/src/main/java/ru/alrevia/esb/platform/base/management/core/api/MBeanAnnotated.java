/*
 * Stand-in for the platform's management API, which can't be had: marks an MBean interface whose
 * management view comes from its annotations.
 */
package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MBeanAnnotated {
	MBeanExportPolicy policy();
}
