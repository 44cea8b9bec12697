/*
 * Read-write holder of a namespace; validateNamespace throws on null or blank names and otherwise
 * returns the name unchanged.
 */
package com.vaadin.controlcenter.app.cluster.services;

import org.springframework.util.Assert;

public interface NamespaceResolverStrategy {
  String getNamespace();

  void setNamespace(String namespace);

  default String validateNamespace(String namespace) {
    Assert.hasText(namespace, "Namespace cannot be blank");
    return namespace;
  }
}
