/*
 * Checks that the tracker turns each resource provider into a registered management bean. It finds
 * Karaf's ConfigRepository through the BundleContext, passes the versioning repository from its
 * configuration to the bean, and registers the bean under a JMX object name built from the
 * protocol. The OSGi services are Mockito mocks, so the test sees the tracker only through
 * registerService and unregister calls. The providers are real folder providers on a temporary
 * folder.
 */
package ru.alrevia.esb.resources.management.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.file.Path;
import java.util.Dictionary;
import java.util.Map;

import org.apache.felix.utils.properties.TypedProperties;
import org.apache.karaf.config.core.ConfigRepository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import ru.alrevia.esb.resources.management.AlreviaResourceProviderMBean;
import ru.alrevia.esb.resources.stub.FolderResourceProvider;

class AlreviaResourceProviderTrackerTest {
	@TempDir
	Path dir;

	@Test
	@SuppressWarnings("unchecked")
	void registersOneMBeanPerProtocolAndUnregistersItWithItsProvider() throws Exception {
		BundleContext context = mock(BundleContext.class);
		ServiceReference<?> reference = mock(ServiceReference.class);
		ConfigRepository configRepository = mock(ConfigRepository.class);
		TypedProperties config = new TypedProperties();
		config.put("common.versioning.repository", "/srv/repository");
		// The class name with a null filter is the lookup the tracker is expected to make; other
		// arguments would get null from the mock instead of the reference.
		when(context.getServiceReferences(ConfigRepository.class.getName(), null)).thenReturn(new ServiceReference<?>[] {reference});
		doReturn(configRepository).when(context).getService(reference);
		// The common.versioning.repository value set here is what the bean's
		// getVersioningRepository must report below.
		when(configRepository.getConfig("ru.alrevia.esb")).thenReturn(config);
		ServiceRegistration<AlreviaResourceProviderMBean> first = mock(ServiceRegistration.class);
		ServiceRegistration<AlreviaResourceProviderMBean> second = mock(ServiceRegistration.class);
		// Consecutive answers give the first registration first and the next one second, so the
		// later verify calls can tell the two beans apart.
		when(context.registerService(eq(AlreviaResourceProviderMBean.class), any(AlreviaResourceProviderMBean.class), any()))
				.thenReturn(first, second);

		AlreviaResourceProviderTracker tracker = new AlreviaResourceProviderTracker(context);
		FolderResourceProvider provider = new FolderResourceProvider(Map.of("protocol", "file", "folder", dir.toString()));
		// It has the same protocol as provider, so adding it competes for the one bean per
		// protocol.
		FolderResourceProvider replacement = new FolderResourceProvider(Map.of("protocol", "file", "folder", dir.toString()));

		tracker.addProvider(provider);
		ArgumentCaptor<AlreviaResourceProviderMBean> mbean = ArgumentCaptor.forClass(AlreviaResourceProviderMBean.class);
		ArgumentCaptor<Dictionary<String, Object>> properties = ArgumentCaptor.forClass(Dictionary.class);
		// Plain verify means exactly one registration so far; the captors keep the bean and its
		// properties.
		verify(context).registerService(eq(AlreviaResourceProviderMBean.class), mbean.capture(), properties.capture());
		assertEquals("ru.alrevia.esb:localNode=0.0.0.0,group=runtime,category=resource,provider=file",
				properties.getValue().get("jmx.objectname"));
		assertEquals("/srv/repository", ((AlreviaResourceProviderMBeanImpl) mbean.getValue()).getVersioningRepository());
		assertEquals("file", mbean.getValue().getProtocol());

		// A second provider for "file" unregisters the earlier bean, while the bean just
		// registered for the replacement stays.
		tracker.addProvider(replacement);
		verify(first).unregister();
		verify(second, never()).unregister();

		// Removing the provider that now owns the protocol unregisters its bean.
		tracker.removeProvider(replacement);
		verify(second).unregister();
	}
}
