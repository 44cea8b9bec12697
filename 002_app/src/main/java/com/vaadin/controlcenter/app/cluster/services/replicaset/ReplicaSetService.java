/*
 * Serves ReplicaSets from the apps API group for the selected namespace. resources() builds the
 * fabric8 operation scoped to the namespace the resolver gives at call time. forNamespace returns
 * a separate instance fixed to one namespace that shares the client.
 */
package com.vaadin.controlcenter.app.cluster.services.replicaset;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.apps.ReplicaSet;
import io.fabric8.kubernetes.api.model.apps.ReplicaSetList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;

import org.springframework.stereotype.Service;

@Service
public class ReplicaSetService extends NamespacedResourceService<
        ReplicaSet, ReplicaSetList, RollableScalableResource<ReplicaSet>, MetadataFilter> {

    ReplicaSetService(KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver) {
        super(ReplicaSet.class, ReplicaSetList.class, null, kubernetesClient, namespaceResolver);
    }

    @Override
    protected NonNamespaceOperation<
            ReplicaSet, ReplicaSetList, RollableScalableResource<ReplicaSet>>
    resources() {
        // ReplicaSets live under apps(), not the core client, and are filtered to getNamespace()
        // each time the operation is built.
        return getClient().apps().replicaSets().inNamespace(getNamespace());
    }

    @Override
    public ReplicaSetService forNamespace(String namespace) {
        // The resolver lambda returns the given namespace every time, so queries through the copy
        // never follow the bean's resolver.
        return new ReplicaSetService(getClient(), () -> namespace);
    }
}
