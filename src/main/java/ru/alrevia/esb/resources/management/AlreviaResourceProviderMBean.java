/*
 * Defines the management interface through which one resource provider's resources can be listed,
 * searched, read, written, copied, renamed and removed. It also copies resources to and from a
 * versioning repository folder on disk. Descriptions and parameter names for the management view
 * come from the Attribute, Operation and Parameter annotations. Resource content crosses this
 * interface as Base64 text for upload and download, and as plain text for save.
 */
package ru.alrevia.esb.resources.management;

import java.util.List;
import java.util.Map;

import javax.management.MBeanOperationInfo;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;

@MBeanAnnotated(policy=MBeanExportPolicy.ANNOTATED_ONLY) 
public interface AlreviaResourceProviderMBean {
	@Attribute(desc="Protocol of the resource provider")
	public String getProtocol();
	
	/**
	 * Each map in the result describes one direct child of the path: its name, whether it is a
	 * folder, a metadata map when present, and isEmpty set to true for an empty folder.
	 */
	@Operation(desc="Get information about resources from given path")
	public List<Map<String, Object>> getResourcesInfo(
		@Parameter(name="path", desc="Path to resources") String path
	) throws Exception;
	
	/**
	 * Names are matched case-insensitively as substrings through every nested folder. An empty
	 * search string gives an empty list.
	 */
	@Operation(desc="Recursive search for resources from given folder path")
	public List<Map<String, Object>> searchResources(
		@Parameter(name="folderPath", desc="Path of the current folder") String folderPath,
		@Parameter(name="searchString", desc="Search string") String searchString
	) throws Exception;
    
	/**
	 * The content must be Base64 text. It is decoded before being saved at the path, replacing
	 * what is there.
	 */
	@Operation(desc="Upload resource")
	public void uploadResource(
		@Parameter(name="path", desc="Path to the resource") String path,
        @Parameter(name="resourceContent", desc="Content of the resource") String resourceContent
	) throws Exception;
	
	@Operation(desc="Download resource")
    public String downloadResource(
    	@Parameter(name="path", desc="Path to the resource") String path
    ) throws Exception;
	
	/**
	 * The source is a full location that may belong to any provider, while the target is a path in
	 * this provider. Folders are copied file by file.
	 */
	@Operation(desc="Paste resource")
	public void pasteResource(
		@Parameter(name="from", desc="Location of the source resource") String from,
		@Parameter(name="to", desc="Path to the target resource") String to
	) throws Exception;
	
	/**
	 * A path containing a colon is treated as a full location rather than a path inside this
	 * provider.
	 */
	@Operation(desc="Remove resource")
	public void removeResource(
		@Parameter(name="path", desc="Path or location of the resource") String path
	) throws Exception;
	
	@Operation(desc="Rename resource")
	public void renameResource(
		@Parameter(name="path", desc="Path of the resource") String path,
		@Parameter(name="newName", desc="New name of the resource") String newName
	) throws Exception;
	
	@Operation(desc="Save resource")
	public void saveResource(
		@Parameter(name="path", desc="Path to the resource") String path,
        @Parameter(name="content", desc="The resource content") String content,
        @Parameter(name="encoding", desc="The resource encoding") String encoding
	) throws Exception;
	
	/**
	 * The target folder under the repository is derived from the object name, so that name must be
	 * set beforehand.
	 */
	@Operation(impact=MBeanOperationInfo.ACTION, desc="Exports resources to the repository folder") 
	public void exportConfiguration(
		@Parameter(name="path", desc="Path of the resource or folder in the repository; "
				+ "if empty, all child resources are exported") String path,
		@Parameter(name="recursive", desc="Export child folders recursively") boolean recursive,
		@Parameter(name="force", desc="Remove repository entries that have no counterpart in the source") boolean force
	)	throws Exception;
	
	@Operation(impact=MBeanOperationInfo.ACTION, desc="Imports resources from the repository folder") 
	public void importConfiguration(
		@Parameter(name="path", desc="Path of the resource or folder in the repository; "
				+ "if empty, all child resources are imported") String path,
		@Parameter(name="recursive", desc="Import nested child resources recursively") boolean recursive,
		@Parameter(name="force", desc="Remove provider resources that have no counterpart in the repository") boolean force
	)	throws Exception;
	
	/**
	 * The result is the object-name-derived repository folder joined with the location's path.
	 */
	@Operation(impact=MBeanOperationInfo.ACTION, desc="Transform mBean object name to path")
	public String objectNameToPath(
		@Parameter(name="location", desc="path of the resource or folder") String location
	)	throws Exception;
}
