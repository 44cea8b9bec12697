/*
 * Keeps the namespace per thread: a thread with no value of its own starts from the initial
 * namespace, and a new thread inherits its creator's value at creation. Blank names are rejected,
 * and destroy clears only the calling thread's value.
 */
package com.vaadin.controlcenter.app.cluster.services;

import org.springframework.beans.factory.DisposableBean;

public class InheritableThreadLocalNamespaceResolverStrategy implements NamespaceResolverStrategy,
    DisposableBean {

  private final ThreadLocal<String> namespaceHolder;

  public InheritableThreadLocalNamespaceResolverStrategy(String initialNamespace) {
    validateNamespace(initialNamespace);
    namespaceHolder = new InheritableThreadLocal<>() {
      @Override
      protected String initialValue() {
        return initialNamespace;
      }
    };
  }

  @Override
  public void destroy() {
    namespaceHolder.remove();
  }

  @Override
  public String getNamespace() {
    return namespaceHolder.get();
  }

  @Override
  public void setNamespace(String namespace) {
    namespaceHolder.set(validateNamespace(namespace));
  }
}
