/*
 * Implements the resource provider management operations by delegating to one
 * AlreviaResourceProvider, and to a shared resource service when a location carries a protocol
 * prefix. Listing and search turn resources into maps through createResourceInfo. Export walks
 * provider resources and writes them as files under a repository folder built from
 * versioningRepository and objectName. Import walks that folder and sends each file back through
 * uploadResource. With force set, both directions first delete entries on the target side whose
 * names are absent on the source side. Both setters must be called before export, import or
 * objectNameToPath, because those read the fields without defaults.
 */
package ru.alrevia.esb.resources.management.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.NotCompliantMBeanException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.management.AlreviaResourceProviderMBean;

public class AlreviaResourceProviderMBeanImpl extends AnnotatedMBean<AlreviaResourceProviderMBean> implements AlreviaResourceProviderMBean {
	private final static Logger LOG = LoggerFactory.getLogger(AlreviaResourceProviderMBeanImpl.class);
	
	protected AlreviaResourceProvider resourceProvider;
	protected final static String ENCODING_NAME = "encoding";
	/**
	 * Base folder of the versioning repository; export and import throw a RuntimeException while
	 * it is null or empty.
	 */
	protected String versioningRepository;
	/**
	 * Object name text that calculateObjectPath splits into the repository sub-folder; it is
	 * dereferenced without a null check.
	 */
	protected String objectName;
	
	protected AlreviaResourceProviderMBeanImpl(AlreviaResourceProvider provider) throws NotCompliantMBeanException {
		super(AlreviaResourceProviderMBean.class);
		resourceProvider = provider;
	}
	
	@Override
	public String getProtocol() {
		return resourceProvider.getProtocol();
	}
    
    @Override
    public List<Map<String, Object>> getResourcesInfo(String path) throws Exception {
    	List<AlreviaResource> resources = resourceProvider.getResources(path);
    	List<Map<String, Object>> resourcesInfo = new ArrayList<>();
    	// A null listing from the provider yields an empty list, not an error.
    	if (resources != null) {
    		for (AlreviaResource resource : resources) {
    			resourcesInfo.add(createResourceInfo(resource));
    		}
    	}
    	return resourcesInfo;
    }
   
    
	@Override
	public List<Map<String, Object>> searchResources(String folderPath, String searchString) throws Exception {
		List<Map<String, Object>> resourcesInfo = new ArrayList<>();
    	// Returning early here keeps an empty search string from matching every name.
    	if (!searchString.isEmpty()) {
        	List<AlreviaResource> resources = resourceProvider.getResources(folderPath);
        	if (resources != null) {
        		for (AlreviaResource resource : resources) {
        			if (resource.getName().toLowerCase().contains(searchString.toLowerCase())) {
        				Map<String, Object> foundedResource = createResourceInfo(resource);
        				// The part after the first colon of the URL becomes the path, e.g.
        				// "x:/a/b.txt" gives "/a/b.txt", and the leading slash is then dropped to
        				// give "a/b.txt".
        				String path = resource.getURL().split(":", 2)[1];
        				foundedResource.put("path", path.startsWith("/") ? path.substring(1) : path);
        				resourcesInfo.add(foundedResource);
        			}
        			
        			// Recursive search for folders
        			if (resource.isFolder()) {
						// Folders are searched whether or not their own name matched, so a
						// matching folder is listed together with its matching descendants.
						resourcesInfo.addAll(searchResources(folderPath + "/" + resource.getName(), searchString));
        			}
        		}
        	}
    	}
		return resourcesInfo;
	}

	private Map<String, Object> createResourceInfo(AlreviaResource resource) {
		Map<String, Object> resourceInfo = new HashMap<>();
		resourceInfo.put("name", resource.getName());
		resourceInfo.put("isFolder", resource.isFolder());
		if(resource.isFolder()) {
			// Folders are listed once more only to flag emptiness. A non-empty folder gets no
			// isEmpty key at all, rather than false.
			String resourcePath = resource.getURL().split(":", 2)[1];
			List<AlreviaResource> folderResources = resourceProvider.getResources(resourcePath);
			if (folderResources == null || folderResources.isEmpty()) {
				resourceInfo.put("isEmpty", true);
			}
		}
		// Multi-section metadata support
        if(resource.hasMetadata()) {
        	Map<String, String> metadata = new HashMap<>();
        	for (AlreviaResourceMetadata.MetadataSection section : resource.getMetadata().getSections()) {
				// Sections are keyed by name, so a later section with the same name replaces an
				// earlier one.
				metadata.put(section.getName(), section.getContent().toString());
        	}
            resourceInfo.put("metadata", metadata);
		}
		return resourceInfo;
	}

	
    @Override
    public void uploadResource(
    	String path, 
    	String resourceContentBase64
    ) throws Exception {
    	// Malformed Base64 makes the decoder throw IllegalArgumentException before any resource is
    	// touched.
    	byte[] byteArray = Base64.getDecoder().decode(resourceContentBase64);
        try (InputStream inputStream = new ByteArrayInputStream(byteArray)) {
            AlreviaResource alreviaResource = resourceProvider.getResource(path);
            alreviaResource.save(inputStream);
        }
    }

    @Override
    public String downloadResource(String path) throws Exception {
    	// The whole content is buffered in memory before encoding, and the stream is closed when
    	// the method returns.
    	try (InputStream is = resourceProvider.getResource(path).getInputStream()) {
    		return Base64.getEncoder().encodeToString(readFromStream(is));
    	}
    }

    private byte[] readFromStream(InputStream is) throws IOException {
    	try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
    		IOUtils.copy(is, baos);
        	return baos.toByteArray();
    	}
    }

    @Override
    public void pasteResource(String from, String to) throws Exception {
    	// The shared resource service is reached only through this static helper, so pasting fails
    	// while the helper is absent.
    	if (ServiceHelper.INSTANCE == null) {
    		throw new IllegalStateException("Service helper is not initialized");
    	}
    	AlreviaResource sourceResource = ServiceHelper.INSTANCE.alreviaResourceService.getResource(from);
    	pasteResource(sourceResource, to);
    }
    
    private void pasteResource(AlreviaResource sourceResource, String to) throws Exception {
    	if (sourceResource.exists()) {
    		if (sourceResource.isFolder()) {
    			// Children are listed by the folder's full URL. Each is pasted at the target path
    			// plus "/" plus its name, so a folder "a" holding "x" pasted to "b" writes "b/x".
    			// Folders themselves are never saved, only their files.
    			List<AlreviaResource> resources = ServiceHelper.INSTANCE.alreviaResourceService.getResources(sourceResource.getURL());
    			for (AlreviaResource resource: resources) {
    				pasteResource(resource, to + "/" + resource.getName());
    			}
    		} else {
    			try (InputStream is = sourceResource.getInputStream()) {
        			AlreviaResource targetResource = resourceProvider.getResource(to);
        			targetResource.save(is);
        		}
    		}
    	} else {
    		// A missing top-level source is reported here; the recursion reaches this check again
    		// for every child.
    		throw new IllegalArgumentException("Resource located at [" + sourceResource.getURL() + "] is not found");
    	}
    }
    
    
	@Override
	public void removeResource(String path) throws Exception {
		// A colon marks a full location resolved through the shared service, which can delete
		// resources outside this provider.
		if (path.contains(":")) {
	    	if (ServiceHelper.INSTANCE == null) {
	    		throw new IllegalStateException("Service helper is not initialized");
	    	}
	    	ServiceHelper.INSTANCE.alreviaResourceService.getResource(path).delete();
		} else {
			resourceProvider.getResource(path).delete();
		}
	}
   
	@Override
	public void renameResource(String path, String newName) throws Exception {
		resourceProvider.getResource(path).rename(newName);
	}
        
    @Override
    public void saveResource(String path, String content, String encoding) throws Exception {
    	try (InputStream is = IOUtils.toInputStream(content, encoding)) {
	        AlreviaResource resource = resourceProvider.getResource(path);
	        resource.save(is);
    	}
    }
    
	@Override
	public void exportConfiguration(String path, boolean recursive, boolean force) throws Exception {
		LOG.info("Export resource started");
		if(versioningRepository == null || versioningRepository.isEmpty()) {
			throw new RuntimeException("Versioning repository folder unknown");
		}
		
		Path repositoryPath = resolveRepositoryPath();
		LOG.info("repositoryPath " + repositoryPath.toAbsolutePath().toString());
		
		// With no path the whole provider is exported from the root "/". A location with a colon
		// is first reduced to its path by recognizePath.
		String source = path != null && !path.isEmpty() ? recognizePath(path) : "/";
		LOG.info("source " + source);
		copyResources(source, repositoryPath, recursive, force);
	}

	private Path resolveRepositoryPath() {
		// The full repository path is the base folder, then "/", then the object path. A relative
		// result is anchored at the karaf.base system property when that is set, and is otherwise
		// left relative to the working directory.
		String repositoryPath = versioningRepository + "/" + calculateObjectPath();
		Path result = Paths.get(repositoryPath);
		if (!result.isAbsolute()) {
			String karaf = System.getProperty("karaf.base");
			if (karaf != null && !karaf.isEmpty()) {
				result = Paths.get(karaf).resolve(result);
			}
		}
		return result;
	}
	
	// Builds a path from the object name domain followed by its key property values
	private String calculateObjectPath() {
		StringBuilder objectPath = new StringBuilder();
		String pairs = objectName;
		// Example: "d:k1=a,k2=b" becomes "d/a/b". Without a colon there is no domain, so "k=a"
		// becomes "/a". A pair without "=" contributes its whole text, and empty values are
		// skipped.
		int colonIndex = objectName.indexOf(':');
		if (colonIndex >= 0) {
			objectPath.append(objectName, 0, colonIndex);
			pairs = objectName.substring(colonIndex + 1);
		}

		for (String pair : pairs.split(",")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eqIndex = pair.indexOf('=');
			String value = eqIndex >= 0 ? pair.substring(eqIndex + 1) : pair;
			if (value.isEmpty()) {
				continue;
			}
			objectPath.append('/').append(value);
		}
		return objectPath.toString();
	}
	
	private void copyResources(String sourcePath, Path targetPath, boolean recursive, boolean force) throws IOException {
		AlreviaResource sourceResource = resourceProvider.getResource(sourcePath);
		Path workPath = targetPath;
		if (sourceResource != null && sourceResource.exists()) {
			boolean sourceIsFolder = sourceResource.isFolder();
			List<AlreviaResource> resources;
			if (sourceIsFolder) {
				// The root folder maps to the repository root itself. Any other folder maps to the
				// same relative path under it.
				if (!sourcePath.equals("/")) {
					workPath = resolveInRepository(targetPath, sourcePath);
				}
				resources = resourceProvider.getResources(sourcePath);
			} else {
				// For a single resource the parent folder is kept with its trailing slash, e.g.
				// "/a/b.txt" gives "/a/", so the file lands in repository folder "a".
				String resourceFolder = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1);
				workPath = resolveInRepository(targetPath, resourceFolder);
				resources = Collections.singletonList(sourceResource);
			}
			Set<String> sourceFileNames = new HashSet<>();
			Set<String> sourceFolderNames = new HashSet<>();
			for (AlreviaResource resource : resources) {
				if (resource.isFolder()) {
					sourceFolderNames.add(resource.getName());
				} else {
					sourceFileNames.add(resource.getName());
				}
			}
			// Pruning only happens when a folder is exported with force. Exporting a single file
			// never deletes its siblings.
			if (sourceIsFolder && force) {
				removeRedundantRepositoryEntries(workPath, sourceFileNames, sourceFolderNames, recursive);
			}
			// Building the prefix this way avoids a double slash when the source is the root: "/"
			// plus "x" gives "/x".
			String childPrefix = sourcePath.endsWith("/") ? sourcePath : sourcePath + "/";
			for (AlreviaResource resource : resources) {
				// A leading slash is stripped so resolve does not treat the name as an absolute
				// path and escape workPath.
				Path resourcePath = workPath.resolve(resource.getName().startsWith("/") ? resource.getName().substring(1) : resource.getName());
				if (resource.isFolder()) {
					if (recursive) {
						Files.createDirectories(resourcePath);
						// The recursion gets the repository root, not resourcePath, because it
						// derives its own work folder from the full child source path.
						copyResources(childPrefix + resource.getName(), targetPath, recursive, force);
					}
				} else {
					LOG.info("Copy " + workPath.toString());
					// The work folder is created lazily, only when a file is about to be written.
					Files.createDirectories(workPath);
					try (InputStream is = resource.getInputStream()) {
						Files.copy(is, resourcePath, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} else {
			LOG.info("NO data to copy");
			// When the source is gone and force is set, the matching repository file or folder is
			// deleted. The root is excluded so that a missing root never wipes the whole
			// repository folder.
			if (force && !sourcePath.equals("/")) {
				removeMissingRepositoryEntry(targetPath, sourcePath);
			}
		}
	}

	/**
	 * Удаляет файлы и папки в репозитории, которых нет среди копируемых из источника.
	 */
	private void removeRedundantRepositoryEntries(Path targetPath, Set<String> sourceFileNames,
			Set<String> sourceFolderNames, boolean recursive) throws IOException {
		// A repository folder that was never exported has nothing to prune.
		if (!Files.exists(targetPath)) {
			return;
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(targetPath)) {
			for (Path child : stream) {
				String name = child.getFileName().toString();
				if (Files.isDirectory(child)) {
					// Subfolders are pruned only in recursive mode, while files are always checked
					// against the source names.
					if (recursive && !sourceFolderNames.contains(name)) {
						LOG.info("Delete redundant folder " + child.toString());
						deleteRepositoryFolder(child);
					}
				} else if (!sourceFileNames.contains(name)) {
					LOG.info("Delete redundant file " + child.toString());
					Files.delete(child);
				}
			}
		}
	}

	private void deleteRepositoryFolder(Path folder) throws IOException {
		// Children are deleted depth-first because Files.delete fails on a non-empty directory.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
			for (Path child : stream) {
				if (Files.isDirectory(child)) {
					deleteRepositoryFolder(child);
				} else {
					Files.delete(child);
				}
			}
		}
		Files.delete(folder);
	}

	/**
	 * Удаляет одну запись в репозитории, соответствующую пути источника, если ресурса нет.
	 */
	private void removeMissingRepositoryEntry(Path targetPath, String sourcePath) throws IOException {
		// Resolving through resolveInRepository rejects source paths that would climb out of the
		// repository folder.
		Path repositoryEntry = resolveInRepository(targetPath, sourcePath);
		if (Files.isRegularFile(repositoryEntry)) {
			LOG.info("Delete redundant file " + repositoryEntry.toString());
			Files.delete(repositoryEntry);
		} else if (Files.isDirectory(repositoryEntry)) {
			LOG.info("Delete redundant folder " + repositoryEntry.toString());
			deleteRepositoryFolder(repositoryEntry);
		}
	}

	@Override
	public void importConfiguration(String path, boolean recursive, boolean force) throws Exception {
		LOG.info("Import resource started");
		if(versioningRepository == null || versioningRepository.isEmpty()) {
			throw new RuntimeException("Versioning repository folder unknown");
		}
		
		Path repositoryPath = resolveRepositoryPath();
		LOG.info("repositoryPath " + repositoryPath.toAbsolutePath().toString());
		
		// With no path the whole object folder is imported. Otherwise the path, reduced from a
		// location if needed, is resolved inside it.
		Path sourcePath = path != null && !path.isEmpty() ?
				resolveInRepository(repositoryPath, recognizePath(path)) : repositoryPath;
		LOG.info("sourcePath " + sourcePath.toAbsolutePath().toString());
		
		if (!Files.exists(sourcePath)) {
			// A missing repository entry with force and an explicit path deletes the provider
			// resource at the same relative path. Without a path, or without force, a missing
			// entry is an error.
			if (force && path != null && !path.isEmpty()) {
				LOG.info("NO data to import");
				removeMissingProviderResource(toResourcePath(repositoryPath, sourcePath));
				return;
			}
			throw new IllegalArgumentException(
					"Path [" + sourcePath.toAbsolutePath().toString() + "] was not found in the versioning repository");
		}
		importResources(repositoryPath, sourcePath, recursive, force);
	}
	
	private void importResources(Path repositoryPath, Path sourcePath, boolean recursive, boolean force)
			throws Exception {
		if (Files.isRegularFile(sourcePath)) {
			LOG.info("Import " + sourcePath.toString());
			// A single file goes through uploadResource, so its bytes are Base64-encoded here and
			// decoded there.
			uploadResource(toResourcePath(repositoryPath, sourcePath), encodeFile(sourcePath));
			return;
		}

		// Children are collected first so that the directory stream is closed before pruning and
		// uploading begin, and so that the list can be walked twice.
		List<Path> children = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourcePath)) {
			for (Path child : stream) {
				children.add(child);
			}
		}
		Set<String> repositoryFileNames = new HashSet<>();
		Set<String> repositoryFolderNames = new HashSet<>();
		for (Path child : children) {
			if (Files.isDirectory(child)) {
				repositoryFolderNames.add(child.getFileName().toString());
			} else {
				repositoryFileNames.add(child.getFileName().toString());
			}
		}
		if (force) {
			// The provider folder is named by the repository-relative path. For the repository
			// root itself this is the empty string.
			removeRedundantResources(toResourcePath(repositoryPath, sourcePath), repositoryFileNames,
					repositoryFolderNames, recursive);
		}
		for (Path child : children) {
			if (Files.isDirectory(child)) {
				if (recursive) {
					importResources(repositoryPath, child, recursive, force);
				}
			} else {
				LOG.info("Import " + child.toString());
				uploadResource(toResourcePath(repositoryPath, child), encodeFile(child));
			}
		}
	}

	/**
	 * Удаляет ресурсы провайдера, которых нет в репозитории.
	 */
	private void removeRedundantResources(String resourceFolderPath, Set<String> repositoryFileNames,
			Set<String> repositoryFolderNames, boolean recursive) {
		// A null listing means there is nothing on the provider side to prune.
		List<AlreviaResource> resources = resourceProvider.getResources(resourceFolderPath);
		if (resources == null) {
			return;
		}
		for (AlreviaResource resource : resources) {
			if (resource.isFolder()) {
				// As on export, provider folders are deleted only in recursive mode. Files are
				// deleted whenever their name is missing from the repository.
				if (recursive && !repositoryFolderNames.contains(resource.getName())) {
					LOG.info("Delete redundant folder " + resourceFolderPath + "/" + resource.getName());
					resource.delete();
				}
			} else if (!repositoryFileNames.contains(resource.getName())) {
				LOG.info("Delete redundant resource " + resourceFolderPath + "/" + resource.getName());
				resource.delete();
			}
		}
	}

	private Path resolveInRepository(Path base, String relative) {
		// Stripping the leading slash keeps resolve from treating the relative part as absolute.
		String relativePath = relative.startsWith("/") ? relative.substring(1) : relative;
		Path resolved = base.resolve(Paths.get(relativePath));
		// Both sides are normalized before comparing. For example, base "/repo" with "../x"
		// normalizes to "/x", which is outside "/repo" and is rejected.
		if (!resolved.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
			throw new IllegalArgumentException("Path [" + relative + "] is outside of the versioning repository");
		}
		return resolved;
	}

	private String toResourcePath(Path repositoryPath, Path file) {
		// Example: repository "/repo/d/a" and file "/repo/d/a/f/x.txt" give "f/x.txt". Backslash
		// separators are turned into forward slashes.
		return repositoryPath.relativize(file).toString().replace('\\', '/');
	}

	private void removeMissingProviderResource(String resourcePath) {
		AlreviaResource resource = resourceProvider.getResource(resourcePath);
		// A resource that is already missing is left alone, so import with force on an absent path
		// is a no-op on the provider side.
		if (resource != null && resource.exists()) {
			LOG.info("Delete redundant resource " + resourcePath);
			resource.delete();
		}
	}
	
	private String encodeFile(Path file) throws IOException {
		// The whole file is read into memory before encoding.
		return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
	}
	
	@Override
	public String objectNameToPath(String location) throws Exception {
		String repositoryPath = calculateObjectPath();
		String url = recognizePath(location);
		// Example: object path "d/a" and location "f/x.txt" give "d/a/f/x.txt".
		return repositoryPath + "/" + url;
	}
	
	private String recognizePath(String location) {
		String url = location;
		// A null location is returned as null. A location with a colon is resolved through the
		// shared service, and the part of its URL after the first colon is kept.
		if (location != null && location.contains(":")) {
			AlreviaResource resource = ServiceHelper.INSTANCE.alreviaResourceService.getResource(location);
			url = resource.getURL();
			url = url.substring(url.indexOf(":") + 1);
		}
		return url;
	}

	// setter & getter	
	public String getVersioningRepository() {
		return versioningRepository;
	}

	/**
	 * Must be set before exportConfiguration or importConfiguration can run.
	 */
	public void setVersioningRepository(String versioningRepository) {
		this.versioningRepository = versioningRepository;
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * Must be set before export, import or objectNameToPath, since calculateObjectPath reads it
	 * directly.
	 */
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}	
	
	
	
}
