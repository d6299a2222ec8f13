/*
 * Declares the management operations exposed over JMX for the resource service: reading a resource
 * as text, with or without an explicit encoding, reading its metadata sections, and listing
 * provider names. The interface-level policy marks only annotated members for export.
 */
package ru.alrevia.esb.resources.management;

import java.util.List;
import java.util.Map;

import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;

/**
 * MBean representing AlreVia resource service
 */
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface AlreviaResourceServiceMBean {
    /**
     * This key and value match the category=resource pair in the implementation's jmx.objectname
     * property.
     */
    public static final String RESOURCE_SERVICE_KEY = "category";
    public static final String RESOURCE_SERVICE_KEY_VALUE = "resource";

    @Operation(desc = "Get resource from the location")
	String getResource(@Parameter(name = "location", desc = "Location of the resource") String location) throws Exception;


    @Operation(desc = "Get resource from the location with specific encoding")
    String getResourceWithEncoding(
            @Parameter(name = "location", desc = "Location of the resource") String location,
            @Parameter(name = "encoding", desc = "Encoding of the resource") String encoding
            ) throws Exception;

    @Operation(desc = "Get resource metadata by the resource location")
    Map<String, String> getResourceMetadata(@Parameter(name = "location", desc = "Location of the resource") String location) throws Exception;


	/**
	 * Returns provider names only, not the providers themselves.
	 */
	@Operation(desc = "Get a list of providers")
	List<String> listProviders() throws Exception;

}
