/*
 * Lists persistent volumes by name in a grid fed by the injected volume provider. Search-field
 * changes set that provider's filter.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.cluster.data.ClusterVolumeProvider;
import com.vaadin.controlcenter.app.views.AbstractGridView;
import com.vaadin.controlcenter.app.views.SearchFieldObserver;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import io.fabric8.kubernetes.api.model.PersistentVolume;

import jakarta.annotation.security.PermitAll;

@Route(layout = ClusterLayout.class, value = "volumes")
@PermitAll
@PageTitle("Volumes")
public class ClusterVolumeView extends AbstractGridView<PersistentVolume>
        implements SearchFieldObserver {

    public ClusterVolumeView(ClusterVolumeProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    protected void setupGrid(Grid<PersistentVolume> grid) {
        // Name is the only column, so rows are told apart only by metadata name.
        grid.addColumn((volume) -> volume.getMetadata().getName())
                .setHeader("Name");
    }

    @Override
    public void onSearchEvent(
            HasValue.ValueChangeEvent<String> event) {
        // The search value becomes the provider's filter. Matching is decided by the provider, not
        // here.
        getDataProvider().setFilter(event.getValue());
    }
}
