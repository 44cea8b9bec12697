/*
 * Serves StatefulSets from the apps API group for the selected namespace. resources() scopes the
 * fabric8 operation to whatever namespace the resolver returns when it is called. forNamespace
 * creates another instance that shares the client but is fixed to one namespace.
 */
package com.vaadin.controlcenter.app.cluster.services.statefulset;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.api.model.apps.StatefulSetList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;

import org.springframework.stereotype.Service;

@Service
public class StatefulSetService extends NamespacedResourceService<
        StatefulSet, StatefulSetList, RollableScalableResource<StatefulSet>, MetadataFilter> {

    StatefulSetService(KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver) {
        super(StatefulSet.class, StatefulSetList.class, null, kubernetesClient, namespaceResolver);
    }

    @Override
    protected NonNamespaceOperation<
            StatefulSet, StatefulSetList, RollableScalableResource<StatefulSet>>
    resources() {
        // StatefulSets are reached through apps(), and getNamespace() is consulted every time the
        // operation is built.
        return getClient().apps().statefulSets().inNamespace(getNamespace());
    }

    @Override
    public StatefulSetService forNamespace(String namespace) {
        // The lambda returns the same namespace on every lookup, so this copy keeps querying it
        // regardless of the bean's resolver.
        return new StatefulSetService(getClient(), () -> namespace);
    }

}
