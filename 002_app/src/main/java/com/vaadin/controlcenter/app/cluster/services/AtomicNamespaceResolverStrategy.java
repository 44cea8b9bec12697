/*
 * Keeps one namespace visible to all threads through an AtomicReference, so a set from any thread
 * is seen by later gets; the constructor and setNamespace both reject blank names.
 */
package com.vaadin.controlcenter.app.cluster.services;

import java.util.concurrent.atomic.AtomicReference;

public class AtomicNamespaceResolverStrategy implements NamespaceResolverStrategy {
  private final AtomicReference<String> reference;

  public AtomicNamespaceResolverStrategy(String initialNamespace) {
    this.reference = new AtomicReference<>(validateNamespace(initialNamespace));
  }

  @Override
  public String getNamespace() {
    return reference.get();
  }

  @Override
  public void setNamespace(String namespace) {
    reference.set(validateNamespace(namespace));
  }
}
