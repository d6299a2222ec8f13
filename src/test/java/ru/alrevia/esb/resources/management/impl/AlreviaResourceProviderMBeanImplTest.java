/*
 * Drives the "file" provider's management bean and checks the result on disk. Each test seeds the
 * temporary folder with write, calls one bean operation, then checks the folder with read and
 * exists. A location with a protocol prefix, as "config:/set", reaches another provider through
 * the shared resource service, while a bare path stays in "file". Export and import use
 * REPOSITORY, so they depend on the path the bean derives from its object name, which the last
 * test pins down.
 */
package ru.alrevia.esb.resources.management.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;

class AlreviaResourceProviderMBeanImplTest extends ResourceTestBase {

	@Test
	void protocolIsTheProviders() {
		assertEquals("file", files.getProtocol());
	}

	@Test
	void listsDirectChildrenWithMetadataAndEmptyFolders() throws Exception {
		write("file/docs/a.txt", "a");
		write("file/docs/a.txt.meta.json", "{\"resource\":{\"encoding\":\"UTF-8\"}}");
		write("file/docs/full/b.txt", "b");
		Files.createDirectories(dir.resolve("file/docs/empty"));

		// Map.of equality fixes each entry's exact keys. The meta.json file is left out and only
		// a.txt carries metadata, as JSON text per section. Only the empty folder has isEmpty, and
		// the entries follow name order: a.txt, empty, full.
		assertEquals(List.of(
				Map.of("name", "a.txt", "isFolder", false, "metadata", Map.of("resource", "{\"encoding\":\"UTF-8\"}")),
				Map.of("name", "empty", "isFolder", true, "isEmpty", true),
				Map.of("name", "full", "isFolder", true)),
				files.getResourcesInfo("docs"));

		// A folder for which the provider gives no listing counts as empty
		AlreviaResourceProvider provider = mock(AlreviaResourceProvider.class);
		AlreviaResource folder = mock(AlreviaResource.class);
		when(folder.getName()).thenReturn("gone");
		when(folder.isFolder()).thenReturn(true);
		when(folder.getURL()).thenReturn("file:/gone");
		when(provider.getResources("/")).thenReturn(List.of(folder));
		when(provider.getResources("/gone")).thenReturn(null);
		assertEquals(List.of(Map.of("name", "gone", "isFolder", true, "isEmpty", true)),
				new AlreviaResourceProviderMBeanImpl(provider).getResourcesInfo("/"));
	}

	@Test
	void searchesNamesCaseInsensitivelyThroughNestedFolders() throws Exception {
		write("file/docs/sub/ReadMe.txt", "r");
		write("file/docs/other.txt", "o");

		// "README" finds "ReadMe.txt" only if case is ignored, and finding it under docs/sub shows
		// the search descends into folders. The path has no leading slash.
		assertEquals(List.of(Map.of("name", "ReadMe.txt", "isFolder", false, "path", "docs/sub/ReadMe.txt")),
				files.searchResources("", "README"));
		// An empty query is expected to find nothing, not every resource.
		assertEquals(List.of(), files.searchResources("", ""));
	}

	@Test
	void uploadDecodesBase64AndMalformedInputTouchesNothing() throws Exception {
		files.uploadResource("up/x.bin", Base64.getEncoder().encodeToString("payload".getBytes(UTF_8)));
		assertEquals("payload", read("file/up/x.bin"));

		// The space and "!" are outside the Base64 alphabet, so java.util.Base64 decoding throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> files.uploadResource("up/x.bin", "not base64!"));
		// The old content survives, so decoding must finish before anything is saved.
		assertEquals("payload", read("file/up/x.bin"));
	}

	@Test
	void downloadGivesBase64OfTheContent() throws Exception {
		write("file/a.txt", "hello");
		assertEquals(Base64.getEncoder().encodeToString("hello".getBytes(UTF_8)), files.downloadResource("/a.txt"));
	}

	@Test
	void pastesFilesAndFoldersFromAnotherProviderAndFailsOnAMissingSource() throws Exception {
		write("config/set/a.txt", "a");
		write("config/set/sub/b.txt", "b");

		// A folder source is copied with everything below it, sub/b.txt included.
		files.pasteResource("config:/set", "copy");
		files.pasteResource("config:/set/a.txt", "single.txt");

		assertEquals("a", read("file/copy/a.txt"));
		assertEquals("b", read("file/copy/sub/b.txt"));
		assertEquals("a", read("file/single.txt"));
		assertThrows(IllegalArgumentException.class, () -> files.pasteResource("config:/missing", "x"));
	}

	@Test
	void removesByPathOrByLocationInAnyProvider() throws Exception {
		write("file/docs/a.txt", "a");
		write("config/c.txt", "c");

		// A bare path is taken in this bean's own provider, and a folder goes with its content. A
		// prefixed location is resolved through the service, here to "config".
		files.removeResource("docs");
		files.removeResource("config:/c.txt");

		assertFalse(exists("file/docs"));
		assertFalse(exists("config/c.txt"));
	}

	@Test
	void renamesInTheSameFolder() throws Exception {
		write("file/docs/a.txt", "a");
		files.renameResource("docs/a.txt", "b.txt");
		assertEquals("a", read("file/docs/b.txt"));
		assertFalse(exists("file/docs/a.txt"));
	}

	@Test
	void savesTextInTheGivenEncoding() throws Exception {
		files.saveResource("greeting.txt", "Привет", "windows-1251");
		// windows-1251 stores these letters as single bytes that are not valid UTF-8, so this
		// round trip only works if save really used that charset.
		assertEquals("Привет", resources.getResourceWithEncoding("file:/greeting.txt", "windows-1251"));
	}

	@Test
	void exportWritesUnderTheObjectPathAndForcePrunesEntriesWithoutSource() throws Exception {
		write("file/docs/a.txt", "a");
		write("file/docs/sub/b.txt", "b");
		write(REPOSITORY + "docs/stale.txt", "s");
		write(REPOSITORY + "gone.txt", "g");

		// The second flag is set for folders and cleared for the single file, and the third
		// prunes. With pruning off, stale.txt, which has no source, is kept.
		files.exportConfiguration("", true, false);
		assertEquals("a", read(REPOSITORY + "docs/a.txt"));
		assertEquals("b", read(REPOSITORY + "docs/sub/b.txt"));
		assertTrue(exists(REPOSITORY + "docs/stale.txt"));

		// Pruning drops docs/stale.txt but keeps docs/sub/b.txt, which has a source. Exporting
		// gone.txt, which has no source file, removes its repository entry.
		files.exportConfiguration("docs", true, true);
		files.exportConfiguration("gone.txt", false, true);
		assertFalse(exists(REPOSITORY + "docs/stale.txt"));
		assertFalse(exists(REPOSITORY + "gone.txt"));
		assertTrue(exists(REPOSITORY + "docs/sub/b.txt"));
	}

	@Test
	void importWritesRepositoryFilesBackAndForcePrunesResourcesWithoutEntry() throws Exception {
		write(REPOSITORY + "docs/a.txt", "a");
		write(REPOSITORY + "docs/sub/b.txt", "b");
		write("file/docs/extra.txt", "x");
		write("file/gone.txt", "g");

		// Mirror of export: the repository is the source, and extra.txt survives until pruning is
		// on.
		files.importConfiguration("", true, false);
		assertEquals("a", read("file/docs/a.txt"));
		assertEquals("b", read("file/docs/sub/b.txt"));
		assertTrue(exists("file/docs/extra.txt"));

		// Pruning deletes extra.txt, which has no entry, and importing gone.txt with no entry
		// deletes the resource itself.
		files.importConfiguration("docs", true, true);
		files.importConfiguration("gone.txt", false, true);
		assertFalse(exists("file/docs/extra.txt"));
		assertFalse(exists("file/gone.txt"));
		assertTrue(exists("file/docs/sub/b.txt"));
	}

	@Test
	void exportAndImportNeedAVersioningRepository() {
		files.setVersioningRepository(null);
		assertThrows(RuntimeException.class, () -> files.exportConfiguration("", true, false));
		assertThrows(RuntimeException.class, () -> files.importConfiguration("", true, false));
	}

	@Test
	void importRejectsAPathOutsideTheRepositoryAndAMissingEntryWithoutForce() throws Exception {
		write(REPOSITORY + "a.txt", "a");
		// "../../x" climbs out of the repository folder. The message text is asserted, so
		// rewording it breaks the test.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> files.importConfiguration("../../x", false, false))
				.getMessage().contains("outside of the versioning repository"));
		// Without the prune flag a missing entry is an error, not a deletion as with gone.txt
		// above.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> files.importConfiguration("missing", false, false))
				.getMessage().contains("was not found"));
	}

	@Test
	void objectNameToPathJoinsTheObjectPathAndTheLocation() throws Exception {
		assertEquals("ru.alrevia.esb/0.0.0.0/runtime/resource/file/docs/a.txt", files.objectNameToPath("docs/a.txt"));
	}
}
