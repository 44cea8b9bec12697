/*
 * Applies manifest files from the classpath to the cluster with server-side apply. The namespace
 * is asked of a NamespaceResolver on each call, and forNamespace returns a copy sharing the client
 * but bound to one fixed name. A missing file and any client or I/O failure end as
 * ClusterException naming the path.
 */
package com.vaadin.controlcenter.app.cluster.services;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ClusterService {

  static final String LOG_ERROR = "An error occurred while reading the log of '%s/%s' in namespace '%s'";
  static final String APPLY_ERROR = "An error occurred while applying resources from file '%s'";

  private final KubernetesClient kubernetesClient;
  private final NamespaceResolver namespaceResolver;

  ClusterService(KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver) {
    this.kubernetesClient = kubernetesClient;
    this.namespaceResolver = namespaceResolver;
  }

  /**
   * The name is captured unchecked; a null one makes applyManifest apply without forcing any
   * namespace.
   */
  public ClusterService forNamespace(String namespace) {
    return new ClusterService(kubernetesClient, () -> namespace);
  }

  public List<HasMetadata> applyManifest(String resourcePath) {
    try (var is = getInputStream(resourcePath)) {
      // getResourceAsStream returns null for a missing path, and try-with-resources skips closing
      // a null resource.
      if (is == null) {
        throw new ClusterException(String.format(APPLY_ERROR, resourcePath));
      }
      var load = kubernetesClient.load(is);
      var ns = getNamespace();
      if (ns != null) {
        return load.inNamespace(ns).serverSideApply();
      } else {
        return load.serverSideApply();
      }
    } catch (KubernetesClientException | IOException e) {
      throw new ClusterException(String.format(APPLY_ERROR, resourcePath), e);
    }
  }

  InputStream getInputStream(String resourcePath) {
    return getClass().getClassLoader().getResourceAsStream(resourcePath);
  }

  String getNamespace() {
    return namespaceResolver.resolveNamespace();
  }
}
