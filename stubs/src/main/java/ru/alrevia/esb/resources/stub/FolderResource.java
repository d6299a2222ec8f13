/*
 * Stand-in for the platform's resources, which can't be had: a file or folder under the folder of
 * a FolderResourceProvider, at a path such as "a/b.txt" ("" for the folder itself).
 */
package ru.alrevia.esb.resources.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.esb.resources.AlreviaResourceMetadata.MetadataSection;

class FolderResource implements AlreviaResource {
	private final String protocol;
	private final String path;
	private final Path file;

	FolderResource(String protocol, Path folder, String path) {
		this.protocol = protocol;
		this.path = path;
		this.file = folder.resolve(path);
	}

	@Override
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String getURL() {
		return protocol + ":/" + path;
	}

	@Override
	public boolean exists() {
		return Files.exists(file);
	}

	@Override
	public boolean isFolder() {
		return Files.isDirectory(file);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return Files.newInputStream(file);
	}

	@Override
	public void save(InputStream content) throws IOException {
		Files.createDirectories(file.getParent());
		Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public void delete() {
		try {
			FileUtils.forceDelete(file.toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void rename(String newName) throws IOException {
		Files.move(file, file.resolveSibling(newName));
	}

	@Override
	public String getAsString(String encoding) throws IOException {
		Charset charset = encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		return new String(Files.readAllBytes(file), charset);
	}

	@Override
	public boolean hasMetadata() {
		return Files.isRegularFile(metadataFile());
	}

	@Override
	public AlreviaResourceMetadata getMetadata() {
		if (!hasMetadata()) {
			return null;
		}
		List<MetadataSection> sections = new ArrayList<>();
		try (Reader reader = Files.newBufferedReader(metadataFile(), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, JsonElement> section : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
				sections.add(new MetadataSection(section.getKey(), section.getValue().getAsJsonObject()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new AlreviaResourceMetadata(sections);
	}

	private Path metadataFile() {
		return file.resolveSibling(getName() + FolderResourceProvider.METADATA_SUFFIX);
	}
}
