/*
 * Serves the JMX operations by delegating to the injected resource service. Each operation looks
 * the resource up by location, then turns its content or metadata into plain strings a JMX client
 * can show. The component is registered as a singleton under a fixed object name. getResource
 * funnels into getResourceWithEncoding, which picks the charset when the caller gives none.
 */
package ru.alrevia.esb.resources.management.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;
import javax.management.NotCompliantMBeanException;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.CollectionType;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.esb.resources.management.AlreviaResourceServiceMBean;

/**
 * Implementation of the AlreVia resource service MBean
 */
@Component(service = {AlreviaResourceServiceMBean.class, DynamicMBean.class, MBeanRegistration.class},
        property = "jmx.objectname=ru.alrevia.esb:localNode=0.0.0.0,group=runtime" +
            ",category=resource",
        scope = ServiceScope.SINGLETON,
        immediate = true)
public class AlreviaResourceServiceMBeanImpl
        extends AnnotatedMBean<AlreviaResourceServiceMBean>
        implements AlreviaResourceServiceMBean {
    protected static final String ENCODING_NAME = "encoding";
    private static final Logger log = LoggerFactory.getLogger(AlreviaResourceServiceMBeanImpl.class);

    protected BundleContext bundleContext;

    // Default constructor for DS
    public AlreviaResourceServiceMBeanImpl() throws NotCompliantMBeanException {
        super(AlreviaResourceServiceMBean.class);
    }

    // Mandatory reference with the default static policy: the component is not activated until a
    // resource service is present, so the operations below never see this field null.
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            service = AlreviaResourceService.class,
            collectionType = CollectionType.SERVICE)
    AlreviaResourceService alreviaResourceService;

    @Override
    public String getResource(String location) throws Exception {
        // A null encoding makes the callee resolve the charset from the resource metadata.
        return getResourceWithEncoding(location, null);
    }

    @Override
    public String getResourceWithEncoding(String location, String encoding) throws Exception {
        AlreviaResource resource = alreviaResourceService.getResource(location);
        // Если в параметрах метода не задана кодировка,
        //  читаем ее из метаданных, в противном случае берем из параметров
        if (encoding == null || encoding.isEmpty()) {
            AlreviaResourceMetadata metadata = resource.getMetadata();
            if (metadata != null) {
                AlreviaResourceMetadata.MetadataSection metadataSection = metadata.getSection("resource");
                if (metadataSection != null) {
                    // Example: an empty encoding and a resource section holding encoding
                    // windows-1251 yield windows-1251, while a resource section without that key
                    // yields UTF-8. With no metadata or no resource section, the caller's null or
                    // empty value is passed on unchanged.
                    encoding = metadataSection.getContent().has(ENCODING_NAME) ?
                            metadataSection.getContent().get(ENCODING_NAME).getAsString() :
                            StandardCharsets.UTF_8.toString();
                }
            }
        }
        return resource.getAsString(encoding);
    }

    @Override
    public Map<String, String> getResourceMetadata(String location) throws Exception {
        AlreviaResource resource = alreviaResourceService.getResource(location);
        if(resource.hasMetadata()) {
            Map<String, String> metadata = new HashMap<>();
            for(AlreviaResourceMetadata.MetadataSection section : resource.getMetadata().getSections()) {
                // Sections are collected by name, with their content rendered via toString; a
                // repeated name keeps the last section's content.
                metadata.put(section.getName(), section.getContent().toString());
            }
            return metadata;
        } else {
            // A resource without metadata is reported as an error rather than as an empty map.
            throw new Exception("Metadata is not present");
        }

    }


    @Override
    public List<String> listProviders() {
        // Copies the provider map's keys into a new list, so the result is independent of the
        // service's map and follows its key order.
        return new ArrayList<>(alreviaResourceService.getProviders().keySet());
    }
}
