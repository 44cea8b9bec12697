/*
 * Resolves the namespace by asking the Kubernetes client for its configured namespace on every
 * call, without caching or validating the result.
 */
package com.vaadin.controlcenter.app.cluster.services;

import com.vaadin.controlcenter.app.mixin.HasLogger;

import io.fabric8.kubernetes.client.KubernetesClient;

public class KubernetesNamespaceResolver implements NamespaceResolver, HasLogger {
  private final KubernetesClient kubernetesClient;

  public KubernetesNamespaceResolver(KubernetesClient kubernetesClient) {
    this.kubernetesClient = kubernetesClient;
  }

  @Override
  public String resolveNamespace() {
    return kubernetesClient.getNamespace();
  }
}
