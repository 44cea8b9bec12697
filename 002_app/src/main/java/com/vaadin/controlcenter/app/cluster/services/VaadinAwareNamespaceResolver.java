/*
 * Resolves the namespace for the current Vaadin UI, falling back to a second strategy when no UI
 * scope is active. The UI-scoped strategy is read while holding the current VaadinSession's lock
 * when a session exists, and a NamespaceChangeEvent updates that strategy so later resolves in the
 * same UI return the new name.
 */
package com.vaadin.controlcenter.app.cluster.services;

import com.vaadin.controlcenter.app.cluster.events.NamespaceChangeEvent;
import com.vaadin.controlcenter.app.mixin.HasLogger;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.spring.annotation.UIScope;

import org.springframework.beans.factory.support.ScopeNotActiveException;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

public class VaadinAwareNamespaceResolver implements NamespaceResolver, HasLogger {

  private final NamespaceResolverStrategy uiScopedStrategy;
  private final NamespaceResolverStrategy fallbackStrategy;

  public VaadinAwareNamespaceResolver(
      NamespaceResolverStrategy uiScopedStrategy,
      NamespaceResolverStrategy fallbackStrategy) {
    this.uiScopedStrategy = uiScopedStrategy;
    this.fallbackStrategy = fallbackStrategy;
  }

  @Override
  public String resolveNamespace() {
    // The session lock is taken before reading the scoped strategy; finally releases it only if
    // this thread holds it, so an exception from lock or from the read still leaves the session
    // unlocked.
    var session = VaadinSession.getCurrent();
    try {
      if (session != null) {
        getLogger().trace("Lock session to resolve scoped namespace");
        session.lock();
      }
      return uiScopedStrategy.getNamespace();
    } catch (ScopeNotActiveException e) {
      getLogger().debug(
          "UI scope not active, using fallback strategy " + fallbackStrategy.getClass()
              .getSimpleName(), e);
      return fallbackStrategy.getNamespace();
    } finally {
      if (session != null && session.hasLock()) {
        getLogger().trace("Unlock session after resolving namespace");
        session.unlock();
      }
    }
  }

  /**
   * Changes only the current UI's strategy. Other UIs keep their namespaces. Runs before the data
   * providers refresh on the same event, so they read the new namespace.
   */
  @UIScope
  @EventListener
  @Order(Ordered.HIGHEST_PRECEDENCE)
  void onNamespaceChange(NamespaceChangeEvent event) {
    getLogger().trace("Received namespace change event from {}",
        event.getSource().getClass().getSimpleName());
    String namespace = event.getNamespace();
    getLogger().trace("Setting namespace to {}", namespace);
    uiScopedStrategy.setNamespace(namespace);
  }
}
