/*
 * Stand-in for the platform's management utilities, which can't be had: holds a managed object, the
 * management service built for it and that service's registration.
 */
package ru.alrevia.esb.platform.base.management.core.utils;

import org.osgi.framework.ServiceRegistration;

public class ManagedObjectDescriptor<O, S, I> {
	public O object;
	public S service;
	public ServiceRegistration<I> registration;
}
