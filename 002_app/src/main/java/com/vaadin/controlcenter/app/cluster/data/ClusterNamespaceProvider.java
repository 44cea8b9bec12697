/*
 * A per-UI data provider of Namespaces from the namespace service, with name filtering, paging and
 * namespace-change refresh inherited from its base class.
 */
package com.vaadin.controlcenter.app.cluster.data;

import com.vaadin.controlcenter.app.cluster.services.namespace.NamespaceService;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.Namespace;

import org.springframework.stereotype.Component;

@UIScope
@Component
public class ClusterNamespaceProvider
        extends AbstractNamespaceDataProvider<Namespace> {

	public ClusterNamespaceProvider(NamespaceService service) {
		super(service);
	}
}
