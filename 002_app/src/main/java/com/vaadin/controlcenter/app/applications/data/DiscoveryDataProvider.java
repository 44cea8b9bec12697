/*
 * Supplies a grid with pages of Deployments that match a MetadataFilter, querying
 * DeploymentService afresh for both the page and the total count. There is one instance per UI,
 * and a NamespaceChangeEvent delivered as a Spring application event triggers refreshAll so the
 * bound grid fetches again.
 */
package com.vaadin.controlcenter.app.applications.data;

import com.vaadin.controlcenter.app.cluster.events.NamespaceChangeEvent;
import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.deployment.DeploymentService;
import com.vaadin.flow.data.provider.AbstractBackEndDataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.util.Comparator;
import java.util.stream.Stream;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@UIScope
@Component
public class DiscoveryDataProvider
        extends AbstractBackEndDataProvider<Deployment, MetadataFilter> {

    private final transient DeploymentService service;

    public DiscoveryDataProvider(DeploymentService service) {
        this.service = service;
    }

    @EventListener
    public void onNamespaceChange(NamespaceChangeEvent event) {
        refreshAll();
    }

    @Override
    protected Stream<Deployment> fetchFromBackEnd(
            Query<Deployment, MetadataFilter> query) {

        int offset = query.getOffset();
        int limit = query.getLimit();
        // A filter is required, and a query without one throws NoSuchElementException.
        MetadataFilter filter = query.getFilter().orElseThrow();

        // Sorting by name before skip and limit keeps pages consistent between calls; for example,
        // offset 50 with limit 50 returns the 51st to 100th deployments in name order.
        return service.find(filter)
                .sorted(Comparator.comparing(app -> app.getMetadata().getName()))
                .skip(offset).limit(limit);
    }

    @Override
    protected int sizeInBackEnd(Query<Deployment, MetadataFilter> query) {
        MetadataFilter filter = query.getFilter().orElseThrow();
        return (int) service.find(filter).count();
    }
}
