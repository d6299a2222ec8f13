/*
 * Stand-in for the platform's resource API, which can't be had: the resources of one protocol.
 * Paths such as "/a/b", "a/b" and "//a/b" reach the same resource; "/" and "" the root folder.
 */
package ru.alrevia.esb.resources;

import java.util.List;

public interface AlreviaResourceProvider {
	String getProtocol();

	/**
	 * Also for a path where nothing exists yet.
	 */
	AlreviaResource getResource(String path);

	/**
	 * The direct children of a folder, or null when the path is no folder.
	 */
	List<AlreviaResource> getResources(String path);
}
