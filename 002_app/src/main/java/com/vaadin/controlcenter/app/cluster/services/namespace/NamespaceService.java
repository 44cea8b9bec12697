/*
 * Exposes cluster Namespace objects as a Spring service by plugging the fabric8 namespaces
 * endpoint into the shared ClusterResourceService. The generic base receives the model and list
 * classes and asks resources() for the operation to query, so this class only chooses the
 * endpoint.
 */
package com.vaadin.controlcenter.app.cluster.services.namespace;

import com.vaadin.controlcenter.app.cluster.services.ClusterResourceService;
import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.springframework.stereotype.Service;

/**
 * Service for looking up Namespace related information in the cluster.
 */
@Service
public class NamespaceService extends ClusterResourceService<
        Namespace, NamespaceList, Resource<Namespace>, MetadataFilter> {

    NamespaceService(KubernetesClient kubernetesClient) {
        super(Namespace.class, NamespaceList.class, null, kubernetesClient);
    }

    @Override
    protected NonNamespaceOperation<Namespace, NamespaceList, Resource<Namespace>> resources() {
        // Namespaces are cluster-scoped, so the operation is not narrowed with inNamespace, unlike
        // the namespaced services.
        return getClient().namespaces();
    }

}
