/*
 * Stand-in for the platform's resource providers, which can't be had: keeps the resources of one
 * protocol as files and folders under one folder. SCR makes one per factory configuration of
 * ru.alrevia.esb.resources.folder, with the properties protocol and folder. The metadata of a
 * resource lies beside it in "<name>.meta.json", a JSON object mapping section names to objects,
 * and is left out of listings.
 */
package ru.alrevia.esb.resources.stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;

@Component(configurationPid = "ru.alrevia.esb.resources.folder", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class FolderResourceProvider implements AlreviaResourceProvider {
	static final String METADATA_SUFFIX = ".meta.json";

	private final String protocol;
	private final Path folder;

	@Activate
	public FolderResourceProvider(Map<String, Object> config) throws IOException {
		protocol = (String) config.get("protocol");
		folder = Paths.get((String) config.get("folder"));
		Files.createDirectories(folder);
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public AlreviaResource getResource(String path) {
		return new FolderResource(protocol, folder, normalize(path));
	}

	@Override
	public List<AlreviaResource> getResources(String path) {
		String folderPath = normalize(path);
		File[] files = folder.resolve(folderPath).toFile().listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		List<AlreviaResource> resources = new ArrayList<>();
		for (File file : files) {
			if (!file.getName().endsWith(METADATA_SUFFIX)) {
				resources.add(getResource(folderPath + "/" + file.getName()));
			}
		}
		return resources;
	}

	// "/a/b", "a/b" and "//a/b/" all give "a/b"; "/" and "" give ""
	private static String normalize(String path) {
		return Arrays.stream(path.split("/")).filter(segment -> !segment.isEmpty()).collect(Collectors.joining("/"));
	}
}
