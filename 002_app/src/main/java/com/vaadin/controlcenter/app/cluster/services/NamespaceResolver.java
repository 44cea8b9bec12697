/*
 * Supplies the namespace to use; services here ask it anew on each operation.
 */
package com.vaadin.controlcenter.app.cluster.services;

@FunctionalInterface
public interface NamespaceResolver {

  String resolveNamespace();
}
