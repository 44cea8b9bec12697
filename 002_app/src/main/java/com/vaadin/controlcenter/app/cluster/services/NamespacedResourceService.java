/*
 * Narrows ClusterResourceService to resources that live in a namespace. Overriding resources()
 * means every inherited operation runs in the namespace the resolver gives at that moment, so a
 * change to the resolved namespace applies from the next call on. Subclasses must supply
 * forNamespace to give a copy fixed to one namespace.
 */
package com.vaadin.controlcenter.app.cluster.services;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.KubernetesResourceList;
import io.fabric8.kubernetes.api.model.Namespaced;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;

public abstract class NamespacedResourceService<
    T extends HasMetadata & Namespaced,
    L extends KubernetesResourceList<T>,
    R extends Resource<T>,
    F extends MetadataFilter>
    extends ClusterResourceService<T, L, R, F> {

  private final NamespaceResolver namespaceResolver;

  protected NamespacedResourceService(
      Class<T> type, Class<L> listType, Class<R> resourceType, KubernetesClient kubernetesClient,
      NamespaceResolver namespaceResolver) {
    super(type, listType, resourceType, kubernetesClient);
    this.namespaceResolver = namespaceResolver;
  }

  @Override
  protected NonNamespaceOperation<T, L, R> resources() {
    // Does not call super.resources(); the typed operation is rebuilt here with the namespace
    // applied.
    return getClient()
        .resources(getType(), getListType(), getResourceType())
        .inNamespace(getNamespace());
  }

  protected final String getNamespace() {
    return namespaceResolver.resolveNamespace();
  }

  public abstract NamespacedResourceService<T, L, R, F> forNamespace(String namespace);
}
