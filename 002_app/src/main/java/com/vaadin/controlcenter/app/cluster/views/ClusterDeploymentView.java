/*
 * Shows Deployments in a grid with name and replica counts, and narrows rows through the search
 * field. The route sits under the cluster prefix that ClusterLayout adds. Rows come from
 * ClusterDeploymentProvider through AbstractGridView, and search text is passed on as that
 * provider's filter.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.cluster.data.ClusterDeploymentProvider;
import com.vaadin.controlcenter.app.views.AbstractGridView;
import com.vaadin.controlcenter.app.views.SearchFieldObserver;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import jakarta.annotation.security.PermitAll;

import java.util.Objects;

@Route(layout = ClusterLayout.class, value = "deployments")
@PermitAll
@PageTitle("Deployments")
public class ClusterDeploymentView
        extends AbstractGridView<Deployment>
        implements SearchFieldObserver {

    public ClusterDeploymentView(ClusterDeploymentProvider dataProvider) {
        super(dataProvider);
    }

    /**
     * The column lambdas implement Vaadin's ValueProvider, which is Serializable, hence the
     * suppressed serial warnings.
     */
    @SuppressWarnings("serial")
    @Override
    protected void setupGrid(Grid<Deployment> grid) {
        grid.addColumn(deployment ->
                deployment.getMetadata().getName())
        .setHeader("Name");
        // Shows ready over total replicas, e.g. 2 ready of 3 gives "2/3". The cluster leaves out
        // counts that are zero.
        grid.addColumn(deployment -> {
            int total = Objects.requireNonNullElse(deployment.getStatus().getReplicas(), 0);
            int ready = Objects.requireNonNullElse(deployment.getStatus().getReadyReplicas(), 0);
            return ready + "/" + total;
        })
        .setHeader("Ready");
        // Unlike the Ready column, these counts are not defaulted to zero, so a count the cluster
        // leaves out gives a null cell value.
        grid.addColumn(deployment ->
                deployment.getStatus().getUpdatedReplicas())
        .setHeader("Up to date");
        grid.addColumn(deployment ->
                deployment.getStatus().getAvailableReplicas())
        .setHeader("Available");
    }

    @Override
    public void onSearchEvent(HasValue.ValueChangeEvent<String> event) {
        // The raw search text becomes the provider filter; what it matches is decided by
        // ClusterDeploymentProvider.
        getDataProvider().setFilter(event.getValue());
    }

}
