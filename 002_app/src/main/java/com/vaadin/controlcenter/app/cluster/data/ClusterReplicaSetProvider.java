/*
 * A per-UI data provider of ReplicaSets from the replica-set service, with name filtering, paging
 * and namespace-change refresh inherited from its base class.
 */
package com.vaadin.controlcenter.app.cluster.data;

import com.vaadin.controlcenter.app.cluster.services.replicaset.ReplicaSetService;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.apps.ReplicaSet;

import org.springframework.stereotype.Component;

@UIScope
@Component
public class ClusterReplicaSetProvider
        extends AbstractNamespaceDataProvider<ReplicaSet> {

	public ClusterReplicaSetProvider(ReplicaSetService service) {
		super(service);
	}
}
