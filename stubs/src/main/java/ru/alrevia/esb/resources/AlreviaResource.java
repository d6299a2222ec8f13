/*
 * Stand-in for the platform's resource API, which can't be had: one file or folder of a resource
 * provider. Its URL is the provider's protocol, a colon and the resource's path ("file:/a/b.txt").
 */
package ru.alrevia.esb.resources;

import java.io.IOException;
import java.io.InputStream;

public interface AlreviaResource {
	String getName();

	String getURL();

	boolean exists();

	boolean isFolder();

	InputStream getInputStream() throws IOException;

	/**
	 * Replaces the content, creating missing parent folders.
	 */
	void save(InputStream content) throws IOException;

	/**
	 * A folder goes with its content.
	 */
	void delete();

	/**
	 * The resource stays in the same folder.
	 */
	void rename(String newName) throws IOException;

	/**
	 * A null or empty encoding reads UTF-8.
	 */
	String getAsString(String encoding) throws IOException;

	boolean hasMetadata();

	/**
	 * Null when the resource has no metadata.
	 */
	AlreviaResourceMetadata getMetadata();
}
