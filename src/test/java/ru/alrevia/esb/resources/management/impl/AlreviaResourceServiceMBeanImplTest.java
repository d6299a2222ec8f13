/*
 * Checks the resource service bean over both providers of ResourceTestBase. Text is decoded with
 * the encoding from the metadata's resource section, and an explicit encoding wins over it.
 * Metadata maps section names to JSON text, and the listing holds every provider's protocol.
 */
package ru.alrevia.esb.resources.management.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AlreviaResourceServiceMBeanImplTest extends ResourceTestBase {

	@Test
	void getResourceTakesTheCharsetFromTheResourceMetadataOrElseUtf8() throws Exception {
		Files.createDirectories(dir.resolve("file"));
		// These are windows-1251 bytes, read correctly only through the metadata encoding.
		// plain.txt is UTF-8 and its resource section has no encoding, so the fallback must be
		// UTF-8.
		Files.write(dir.resolve("file/ru.txt"), "Привет".getBytes(Charset.forName("windows-1251")));
		write("file/ru.txt.meta.json", "{\"resource\":{\"encoding\":\"windows-1251\"}}");
		write("file/plain.txt", "Привет");
		write("file/plain.txt.meta.json", "{\"resource\":{}}");

		assertEquals("Привет", resources.getResource("file:/ru.txt"));
		assertEquals("Привет", resources.getResource("file:/plain.txt"));
	}

	@Test
	void aGivenEncodingOverridesTheMetadata() throws Exception {
		write("file/plain.txt", "Привет");
		write("file/plain.txt.meta.json", "{\"resource\":{\"encoding\":\"windows-1251\"}}");
		// The metadata would misread these UTF-8 bytes, so equal text proves the argument took
		// precedence.
		assertEquals("Привет", resources.getResourceWithEncoding("file:/plain.txt", "UTF-8"));
	}

	@Test
	void metadataGivesEachSectionAsJsonAndFailsWithoutMetadata() throws Exception {
		write("file/a.txt", "a");
		write("file/a.txt.meta.json", "{\"resource\":{\"encoding\":\"UTF-8\"},\"owner\":{\"name\":\"ops\"}}");
		write("file/b.txt", "b");

		assertEquals(Map.of("resource", "{\"encoding\":\"UTF-8\"}", "owner", "{\"name\":\"ops\"}"),
				resources.getResourceMetadata("file:/a.txt"));
		// The exact message is asserted; b.txt has no meta.json beside it.
		assertEquals("Metadata is not present",
				assertThrows(Exception.class, () -> resources.getResourceMetadata("file:/b.txt")).getMessage());
	}

	@Test
	void listsTheProtocolsOfTheProviders() {
		// Copied into a set because the order of the providers map is not fixed.
		assertEquals(Set.of("file", "config"), new HashSet<>(resources.listProviders()));
	}
}
