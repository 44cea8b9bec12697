/*
 * Generic base for reading, changing and watching one kind of Kubernetes resource through the
 * fabric8 client. Every operation starts from resources(), which builds a typed operation from the
 * three class tokens, so a subclass that overrides it changes the scope of all of them. Lookups go
 * either by name or by a filter's label selector.
 */
package com.vaadin.controlcenter.app.cluster.services;

import com.vaadin.controlcenter.app.services.ResourceService;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.KubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.Gettable;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.dsl.Watchable;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

public abstract class ClusterResourceService<T extends HasMetadata, L extends KubernetesResourceList<T>, R extends Resource<T>, F extends MetadataFilter>
    implements ResourceService<T, String, F> {

  private final Class<T> type;
  private final Class<L> listType;
  private final Class<R> resourceType;
  private final KubernetesClient kubernetesClient;

  protected ClusterResourceService(
      Class<T> type,
      Class<L> listType,
      Class<R> resourceType,
      KubernetesClient kubernetesClient) {
    this.type = type;
    this.listType = listType;
    this.resourceType = resourceType;
    this.kubernetesClient = kubernetesClient;
  }

  protected final Class<T> getType() {
    return type;
  }

  protected final Class<L> getListType() {
    return listType;
  }

  protected final Class<R> getResourceType() {
    return resourceType;
  }

  protected final KubernetesClient getClient() {
    return kubernetesClient;
  }

  /**
   * Rebuilt on every call instead of cached, so an override that depends on changing state sees
   * its current value each time.
   */
  protected NonNamespaceOperation<T, L, R> resources() {
    return kubernetesClient.resources(type, listType, resourceType);
  }

  protected R resource(T resource) {
    return resources().resource(resource);
  }

  @Override
  public Stream<T> find(F filter) {
    var labelSelector = filter.getLabelSelector();
    // The whole list is fetched before streaming; an empty selector, as from MetadataFilter.all(),
    // matches every resource.
    return resources().withLabelSelector(labelSelector).list().getItems().stream();
  }

  @Override
  public Optional<T> get(String id) {
    var resource = resources().withName(id);
    // Optional.of is given the non-null operation, and map turns a null from get, as for a missing
    // name, into an empty result.
    return Optional.of(resource).map(Gettable::get);
  }

  @Override
  public T create(T resource) {
    return resource(resource).create();
  }

  @Override
  public T update(String id, Consumer<T> updater) {
    return resources().withName(id).accept(updater);
  }

  @Override
  public T update(String id, UnaryOperator<T> updater) {
    // Unlike accept above, which mutates the fetched object, edit sends whatever object the
    // operator returns.
    return resources().withName(id).edit(updater);
  }

  @Override
  public void delete(T resource) {
    resource(resource).delete();
  }

  public boolean isReady(T resource) {
    return resource(resource).isReady();
  }

  public Watchable<T> watchable(String id) {
    return resources().withName(id);
  }

  public Watchable<T> watchable(F filter) {
    var labelSelector = filter.getLabelSelector();
    return resources().withLabelSelector(labelSelector);
  }

}
