/*
 * Serves Secrets of one namespace through NamespacedResourceService. resources() points the
 * fabric8 secrets operation at the namespace resolved when it is called. forNamespace yields a new
 * instance bound to a fixed namespace with the same client.
 */
package com.vaadin.controlcenter.app.cluster.services.secret;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.springframework.stereotype.Service;

@Service
public class SecretService extends NamespacedResourceService<
        Secret, SecretList, Resource<Secret>, MetadataFilter> {

    SecretService(KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver) {
        super(Secret.class, SecretList.class, null, kubernetesClient, namespaceResolver);
    }

    @Override
    protected NonNamespaceOperation<
            Secret, SecretList, Resource<Secret>>
    resources() {
        // The namespace is looked up on each call, so a resolver that changes its answer changes
        // which secrets are returned.
        return getClient().secrets().inNamespace(getNamespace());
    }

    @Override
    public SecretService forNamespace(String namespace) {
        // Builds a separate service rather than changing this bean, whose resolver stays in effect
        // for other callers.
        return new SecretService(getClient(), () -> namespace);
    }
}
