/*
 * Stand-in for the platform's resource service, which can't be had: tracks every resource provider
 * and finds the one for a location by the protocol before its first colon ("file:/a/b.txt").
 */
package ru.alrevia.esb.resources.stub;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.AlreviaResourceService;

@Component(service = AlreviaResourceService.class)
public class ProtocolResourceService implements AlreviaResourceService {
	private final Map<String, AlreviaResourceProvider> providers = new ConcurrentHashMap<>();

	@Reference(unbind = "removeProvider", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MULTIPLE, policyOption = ReferencePolicyOption.GREEDY)
	public void addProvider(AlreviaResourceProvider provider) {
		providers.put(provider.getProtocol(), provider);
	}

	public void removeProvider(AlreviaResourceProvider provider) {
		providers.remove(provider.getProtocol(), provider);
	}

	@Override
	public AlreviaResource getResource(String location) {
		return provider(location).getResource(path(location));
	}

	@Override
	public List<AlreviaResource> getResources(String location) {
		return provider(location).getResources(path(location));
	}

	@Override
	public Map<String, AlreviaResourceProvider> getProviders() {
		return providers;
	}

	private AlreviaResourceProvider provider(String location) {
		int colonIndex = location.indexOf(':');
		AlreviaResourceProvider provider = colonIndex < 0 ? null : providers.get(location.substring(0, colonIndex));
		if (provider == null) {
			throw new IllegalArgumentException("No resource provider for location [" + location + "]");
		}
		return provider;
	}

	private String path(String location) {
		return location.substring(location.indexOf(':') + 1);
	}
}
