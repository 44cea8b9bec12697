/*
 * A per-UI data provider of Services from the service service, with name filtering, paging and
 * namespace-change refresh inherited from its base class.
 */
package com.vaadin.controlcenter.app.cluster.data;

import com.vaadin.controlcenter.app.cluster.services.service.ServiceService;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.Service;

import org.springframework.stereotype.Component;

@UIScope
@Component
public class ClusterServiceProvider
        extends AbstractNamespaceDataProvider<Service> {

	public ClusterServiceProvider(ServiceService service) {
		super(service);
	}
}
