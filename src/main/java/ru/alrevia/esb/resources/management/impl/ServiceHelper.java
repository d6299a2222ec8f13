/*
 * Gives code outside component injection access to the resource service. On activation the
 * component stores itself in a static field and clears it on deactivation, so INSTANCE is null
 * outside that window.
 */
package ru.alrevia.esb.resources.management.impl;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.esb.resources.AlreviaResourceService;

@Component(service = ServiceHelper.class, immediate = true)
public class ServiceHelper {
	public static ServiceHelper INSTANCE;

	/**
	 * Dynamic greedy reference: the field may be swapped for a better-ranked service at runtime,
	 * and volatile makes each swap visible to readers.
	 */
	@Reference(
			cardinality = ReferenceCardinality.MANDATORY,
			policy = ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY)
	public volatile AlreviaResourceService alreviaResourceService;

	@Activate
	public void activate(){
		INSTANCE = this;
	}
	@Deactivate
	public void deactivate(){
		INSTANCE = null;
	}
}
