/*
 * Shows the cluster's pods in a grid, with each pod's name, ready-container count, phase and a
 * per-row control for opening container logs. The log control navigates to ClusterLogView, passing
 * the pod name and a container name as the route parameters "pod" and "container". The constructor
 * hands the pod provider to the base grid view. Text from the search field reaches the same
 * provider through onSearchEvent, which sets it as the provider's filter.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.cluster.data.ClusterPodProvider;
import com.vaadin.controlcenter.app.views.AbstractGridView;
import com.vaadin.controlcenter.app.views.SearchFieldObserver;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Pod;

import jakarta.annotation.security.PermitAll;

import java.util.List;
import java.util.Map;

@Route(layout = ClusterLayout.class, value = "pods")
@PermitAll
@PageTitle("Pods")
public class ClusterPodView extends AbstractGridView<Pod> implements SearchFieldObserver {

    public ClusterPodView(ClusterPodProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    protected void setupGrid(Grid<Pod> grid) {
        grid.addColumn(pod -> pod.getMetadata().getName()).setHeader("Name");

        // Counts the container statuses that report ready against all of them. For example, three
        // statuses with two ready show "2/3", and an empty status list shows "0/0".
        grid.addColumn(pod -> {
            List<ContainerStatus> status = pod.getStatus().getContainerStatuses();
            int total = status.size();
            int ready = (int) status.stream()
                    .filter(ContainerStatus::getReady)
                    .count();
            return ready + "/" + total;
        }).setHeader("Ready");

        grid.addColumn(pod -> pod.getStatus().getPhase()).setHeader("Status");

        // Builds a component for each row from the pod's spec containers, not from its statuses. A
        // pod with no containers gets plain text instead of a menu.
        grid.addComponentColumn((pod) -> {
            List<Container> containers = pod.getSpec().getContainers();
            if (containers.isEmpty()) {
                return new Text("No containers");
            }
            MenuBar logsBar = new MenuBar();
            MenuItem logs = logsBar.addItem("View Logs");
            logsBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE);
            // With one container, the top item navigates directly. With more, the top item only
            // opens a submenu, so its own click does nothing.
            if (containers.size() == 1) {
                // If the pod has only one container, clicking the button will
                // navigate to the log view
                RouteParameters routeParameters = new RouteParameters(Map.of(
                        "pod", pod.getMetadata().getName(),
                        "container", containers.get(0).getName()));
                // Navigation happens only while this view is attached to a UI. If getUI is empty,
                // the click is ignored.
                logs.addClickListener(event -> getUI()
                        .ifPresent(ui -> ui.navigate(ClusterLogView.class,
                                routeParameters)));
            } else {
                // Otherwise, clicking the button will open a sub menu where the
                // user can choose which container they want navigate to
                SubMenu containerMenu = logs.getSubMenu();
                for (Container container : containers) {
                    // Built inside the loop so that each submenu item captures its own container's
                    // parameters, not the last container's.
                    RouteParameters routeParameters = new RouteParameters(Map.of(
                            "pod", pod.getMetadata().getName(),
                            "container", container.getName()));
                    containerMenu.addItem(container.getName(),
                            (event) -> getUI()
                                    .ifPresent(ui -> ui.navigate(ClusterLogView.class,
                                            routeParameters)));
                }
            }

            return logsBar;
        });
    }

    @Override
    public void onSearchEvent(
            HasValue.ValueChangeEvent<String> searchEvent) {
        // The search text is passed unchanged to the provider's filter, so the provider decides
        // how rows match.
        getDataProvider().setFilter(searchEvent.getValue());
    }
}
