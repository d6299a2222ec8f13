/*
 * Tracks every AlreviaResourceProvider service bound by the OSGi runtime and registers one
 * AlreviaResourceProviderMBean service per provider protocol, each with its own JMX object name.
 * The constructor reads the versioning repository path from the common configuration before any
 * binding, so every MBean built in addProvider receives it. addProvider and removeProvider share
 * the protocol-keyed map under a single lock object.
 */
package ru.alrevia.esb.resources.management.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.utils.properties.TypedProperties;
import org.apache.karaf.config.core.ConfigRepository;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.base.management.core.utils.ManagedObjectDescriptor;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.management.AlreviaResourceProviderMBean;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;

@Component(immediate = true, service = AlreviaResourceProviderTracker.class)
public class AlreviaResourceProviderTracker {
	private static final String CONFIG_COMMON = "ru.alrevia.esb";
	private static final String CONFIG_COMMON_VERSIONING_REPOSITORY = "common.versioning.repository";
	
	private static final Logger log = LoggerFactory.getLogger(AlreviaResourceProviderTracker.class);

	// Для хранения реестра провайдеров и их управлений
	protected Map<String, ManagedObjectDescriptor<AlreviaResourceProvider, AlreviaResourceProviderMBean, AlreviaResourceProviderMBean>> resourceProviders = new HashMap<String, ManagedObjectDescriptor<AlreviaResourceProvider, AlreviaResourceProviderMBean, AlreviaResourceProviderMBean>>();
	protected BundleContext bundleContext;
	
	/**
	 * Stays null if the configuration read fails, and is then handed as null to every MBean.
	 */
	public String versioningRepository;
	
	@Activate
	public AlreviaResourceProviderTracker(final BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		try {
			ConfigRepository configRepository = (ConfigRepository) OSGIUtils.getService(bundleContext, ConfigRepository.class);
			
			TypedProperties config = configRepository.getConfig(CONFIG_COMMON);
			// Falls back to "data/repository" when the key is absent from the configuration.
			versioningRepository = String.valueOf(config.getOrDefault(CONFIG_COMMON_VERSIONING_REPOSITORY, "data/repository"));
		} catch (IOException | InvalidSyntaxException e) {
			// A failed read is only logged, so the component still activates.
			log.error("Config read error", e);
		}
		
	}
	
	protected Object lock = new Object();
	/**
	 * Called for each matching provider service, including ones registered later; removeProvider
	 * is the unbind callback.
	 */
	@Reference(unbind = "removeProvider", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MULTIPLE, policyOption = ReferencePolicyOption.GREEDY)
	public void addProvider(final AlreviaResourceProvider provider) {
		// Для предварительного удаления
		String protocol = provider.getProtocol();
		// The map keeps one entry per protocol, so a second provider with the same protocol
		// replaces the first: the old MBean is unregistered before the new one is registered.
		synchronized (lock) {
			if (this.resourceProviders.containsKey(protocol)) {
				removeProvider(this.resourceProviders.get(protocol).object);
			}
			try {
			ManagedObjectDescriptor<AlreviaResourceProvider, AlreviaResourceProviderMBean, AlreviaResourceProviderMBean> descriptor 
				= new ManagedObjectDescriptor<AlreviaResourceProvider, AlreviaResourceProviderMBean, AlreviaResourceProviderMBean>();
			descriptor.object = provider;
			
			
			AlreviaResourceProviderMBeanImpl resourceProviderImpl = new AlreviaResourceProviderMBeanImpl(provider);
			
			// Only the protocol varies in the name; for example, protocol "file" gives a name
			// ending in ",provider=file".
			String objectName = "ru.alrevia.esb:localNode=0.0.0.0,group=runtime,category=resource,provider="+protocol;
			resourceProviderImpl.setObjectName(objectName);
			resourceProviderImpl.setVersioningRepository(versioningRepository);
			descriptor.service = resourceProviderImpl;
			
			Hashtable props = new Hashtable();
			// The registered service carries its object name in the jmx.objectname property.
			props.put("jmx.objectname", objectName);
			descriptor.registration = bundleContext.registerService(AlreviaResourceProviderMBean.class, descriptor.service, props);
			// Stored only after registration succeeds; on an exception nothing is stored and the
			// provider has no entry.
			this.resourceProviders.put(protocol, descriptor);
			}catch(Exception e) {
				log.error("Error creating mbean for provider ["+protocol+"]", e);
			}
		}
	}
	
	public void removeProvider(final AlreviaResourceProvider provider) {
		synchronized (lock) {
			try {
				// Only the provider's own descriptor is removed, so unbinding a provider that was
				// replaced leaves its replacement registered.
				ManagedObjectDescriptor<AlreviaResourceProvider, AlreviaResourceProviderMBean, AlreviaResourceProviderMBean> descriptor = this.resourceProviders.get(provider.getProtocol());
				// Null when registration failed earlier; another provider's after a replacement.
				if ( descriptor!=null && descriptor.object == provider ) {
					this.resourceProviders.remove(provider.getProtocol());
					descriptor.registration.unregister();
				}
			} catch (Exception e) {
				// Errors are only logged as warnings, so unbinding never throws.
				log.warn("Error removing mbean for provider ["+provider.getProtocol()+"]", e);
			}
		}
	}
	
}
