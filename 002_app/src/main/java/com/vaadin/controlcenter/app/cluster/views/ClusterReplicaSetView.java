/*
 * Lists replica sets in a grid with the name and three replica counts, using the injected replica
 * set provider. Search-field changes are forwarded to that provider's filter.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.cluster.data.ClusterReplicaSetProvider;
import com.vaadin.controlcenter.app.views.AbstractGridView;
import com.vaadin.controlcenter.app.views.SearchFieldObserver;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import io.fabric8.kubernetes.api.model.apps.ReplicaSet;

import jakarta.annotation.security.PermitAll;

@Route(layout = ClusterLayout.class, value = "replicasets")
@PermitAll
@PageTitle("Replica Sets")
public class ClusterReplicaSetView extends AbstractGridView<ReplicaSet> implements SearchFieldObserver {

    public ClusterReplicaSetView(ClusterReplicaSetProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    protected void setupGrid(Grid<ReplicaSet> grid) {
        grid.addColumn((replicaSet) -> replicaSet.getMetadata().getName()).setHeader("Name");
        // Desired comes from the spec, while Current and Ready come from the status. The columns
        // can differ while the set is scaling, for example showing 3, 3 and 1.
        grid.addColumn((replicaSet) -> replicaSet.getSpec().getReplicas()).setHeader("Desired");
        grid.addColumn((replicaSet) -> replicaSet.getStatus().getReplicas())
                .setHeader("Current");
        grid.addColumn((replicaSet) -> replicaSet.getStatus().getReadyReplicas())
                .setHeader("Ready");
    }

    @Override
    public void onSearchEvent(HasValue.ValueChangeEvent<String> event) {
        // Sets the raw search text as the provider's filter. The grid's rows then depend on how
        // the provider applies it.
        getDataProvider().setFilter(event.getValue());
    }
}
