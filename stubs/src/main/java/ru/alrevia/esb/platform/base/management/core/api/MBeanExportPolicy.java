/*
 * Stand-in for the platform's management API, which can't be had.
 */
package ru.alrevia.esb.platform.base.management.core.api;

public enum MBeanExportPolicy {
	ANNOTATED_ONLY
}
