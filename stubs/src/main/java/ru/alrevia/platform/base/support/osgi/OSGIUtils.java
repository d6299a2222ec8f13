/*
 * Stand-in for the platform's OSGi support, which can't be had.
 */
package ru.alrevia.platform.base.support.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public final class OSGIUtils {
	private OSGIUtils() {
	}

	/**
	 * The first registered service of the given type, or null when there is none.
	 */
	public static Object getService(BundleContext context, Class<?> type) throws InvalidSyntaxException {
		ServiceReference<?>[] references = context.getServiceReferences(type.getName(), null);
		return references == null ? null : context.getService(references[0]);
	}
}
