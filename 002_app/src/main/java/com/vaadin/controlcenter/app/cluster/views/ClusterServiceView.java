/*
 * Lists services in a grid with name, type, cluster IP and a compact port summary, all read from
 * each service's metadata and spec. The injected provider supplies the rows, and search-field text
 * is set as its filter.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.cluster.data.ClusterServiceProvider;
import com.vaadin.controlcenter.app.views.AbstractGridView;
import com.vaadin.controlcenter.app.views.SearchFieldObserver;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;

import jakarta.annotation.security.PermitAll;

import java.util.List;
import java.util.stream.Collectors;

@Route(layout = ClusterLayout.class, value = "services")
@PermitAll
@PageTitle("Services")
public class ClusterServiceView extends AbstractGridView<Service> implements
        SearchFieldObserver {

    public ClusterServiceView(ClusterServiceProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    protected void setupGrid(Grid<Service> grid) {
        grid.addColumn((service) -> service.getMetadata().getName())
                .setHeader("Name");
        grid.addColumn((service) -> service.getSpec().getType())
                .setHeader("Type");
        grid.addColumn((service) -> service.getSpec().getClusterIP())
                .setHeader("Cluster IP");
        // Each port is formatted as port, then ":nodePort" only when a node port is set, then
        // "/protocol". Entries are joined with commas, so a service with 80/30080 TCP and 443 TCP
        // shows "80:30080/TCP,443/TCP".
        grid.addColumn((service) -> {
            List<ServicePort> ports = service.getSpec().getPorts();
            if (ports != null) {
                return ports.stream()
                        .map(port -> port.getPort()
                                + (port.getNodePort() != null
                                        ? ":" + port.getNodePort()
                                        : "")
                                + "/" + port.getProtocol())
                        .collect(Collectors.joining(","));
            } else {
                // A null port list gives an empty cell instead of failing the stream.
                return "";
            }
        }).setHeader("Ports");
    }

    @Override
    public void onSearchEvent(
            HasValue.ValueChangeEvent<String> event) {
        // Forwards the search text to the provider's filter unchanged.
        getDataProvider().setFilter(event.getValue());
    }
}
