/*
 * Each test gets a fresh temporary folder with one subfolder per protocol and a repository
 * subfolder. joinServices adds both providers to one service and activates the helper on it before
 * building the beans, and deactivate undoes the helper after each test. The write, read and exists
 * helpers resolve against that folder, so test paths begin with a protocol folder or REPOSITORY.
 */
package ru.alrevia.esb.resources.management.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.esb.resources.stub.FolderResourceProvider;
import ru.alrevia.esb.resources.stub.ProtocolResourceService;

/**
 * Joins the MBeans to the stubs' resource service and its file providers "file" and "config" on a
 * temporary folder, the way SCR and the tracker join them in Karaf.
 */
abstract class ResourceTestBase {
	/**
	 * This must equal the repository folder given to files plus the path its object name maps to,
	 * ending in a slash so tests can append names.
	 */
	static final String REPOSITORY = "repository/ru.alrevia.esb/0.0.0.0/runtime/resource/file/";

	@TempDir
	Path dir;
	/**
	 * JUnit creates a new test instance for each test by default, so each test gets its own
	 * helper.
	 */
	ServiceHelper helper = new ServiceHelper();
	AlreviaResourceProviderMBeanImpl files;
	AlreviaResourceServiceMBeanImpl resources;

	@BeforeEach
	void joinServices() throws Exception {
		ProtocolResourceService service = new ProtocolResourceService();
		// Kept so the files bean wraps the very provider the service resolves "file" locations to.
		FolderResourceProvider fileProvider = provider("file");
		service.addProvider(fileProvider);
		service.addProvider(provider("config"));
		helper.alreviaResourceService = service;
		helper.activate();

		files = new AlreviaResourceProviderMBeanImpl(fileProvider);
		files.setObjectName("ru.alrevia.esb:localNode=0.0.0.0,group=runtime,category=resource,provider=file");
		files.setVersioningRepository(dir.resolve("repository").toString());
		resources = new AlreviaResourceServiceMBeanImpl();
		// Set directly on the field where SCR would inject it in Karaf.
		resources.alreviaResourceService = service;
	}

	@AfterEach
	void deactivate() {
		helper.deactivate();
	}

	FolderResourceProvider provider(String protocol) throws IOException {
		// Each protocol gets its own subfolder, which the provider's constructor creates.
		return new FolderResourceProvider(Map.of("protocol", protocol, "folder", dir.resolve(protocol).toString()));
	}

	void write(String path, String content) throws IOException {
		Path file = dir.resolve(path);
		// Creating parents lets a test write a nested path in one call; writeString writes UTF-8.
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	String read(String path) throws IOException {
		return Files.readString(dir.resolve(path));
	}

	boolean exists(String path) {
		return Files.exists(dir.resolve(path));
	}
}
