/*
 * Serves Kubernetes Service objects for the selected namespace. The model type is written fully
 * qualified because Spring's @Service annotation is imported under the same simple name.
 * resources() scopes the fabric8 services operation to the current namespace, and forNamespace
 * returns an instance pinned to one namespace.
 */
package com.vaadin.controlcenter.app.cluster.services.service;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.ServiceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.ServiceResource;

import org.springframework.stereotype.Service;

@Service
public class ServiceService extends NamespacedResourceService<
        io.fabric8.kubernetes.api.model.Service,
        ServiceList,
        ServiceResource<io.fabric8.kubernetes.api.model.Service>,
        MetadataFilter> {

    ServiceService(KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver) {
        super(io.fabric8.kubernetes.api.model.Service.class, ServiceList.class, null, kubernetesClient,
                namespaceResolver);

    }

    @Override
    protected NonNamespaceOperation<io.fabric8.kubernetes.api.model.Service, ServiceList,
            ServiceResource<io.fabric8.kubernetes.api.model.Service>> resources() {
        // Scoped with getNamespace() on every call, so the namespace in effect at query time
        // decides the result.
        return getClient().services().inNamespace(getNamespace());
    }

    @Override
    public ServiceService forNamespace(String namespace) {
        // The copy shares the client but answers every namespace lookup with the given name,
        // independent of this bean's resolver.
        return new ServiceService(getClient(), () -> namespace);
    }

}
