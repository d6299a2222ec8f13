/*
 * Stand-in for the platform's resource API, which can't be had: reaches the resources of every
 * provider by location, the protocol before the first colon and the path after it.
 */
package ru.alrevia.esb.resources;

import java.util.List;
import java.util.Map;

public interface AlreviaResourceService {
	AlreviaResource getResource(String location);

	List<AlreviaResource> getResources(String location);

	/**
	 * Protocol to provider.
	 */
	Map<String, AlreviaResourceProvider> getProviders();
}
