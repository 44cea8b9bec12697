/*
 * Spring application event carrying a namespace name; the constructor rejects null, empty or
 * whitespace-only names, so listeners can use getNamespace without checking.
 */
package com.vaadin.controlcenter.app.cluster.events;

import org.springframework.context.ApplicationEvent;
import org.springframework.util.Assert;

public class NamespaceChangeEvent extends ApplicationEvent {
    private final String namespace;

    public NamespaceChangeEvent(Object source, String namespace) {
        super(source);
        Assert.hasText(namespace, "Namespace cannot be blank");
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }
}
