/*
 * Drives each cluster view through Karibu's mock Vaadin UI and checks what it shows of the cluster
 * data the tests run against. Each test navigates to a view and reads its grid, or its overview
 * cards, as plain strings. The shared rows helper turns whichever single Grid is on screen into
 * one list of formatted cells per row, so tests compare whole rows. The pod test also clicks the
 * logs menu of a row and checks the route it lands on.
 */
package com.vaadin.controlcenter.app.cluster.views;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.controlcenter.app.components.search.SearchField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ClusterViewsTest extends KaribuTest {

    /**
     * Each row is cut to the grid's column count, so it compares equal to a list of exactly that
     * many cells. The _get call expects exactly one Grid on screen.
     */
    static List<List<String>> rows() {
        Grid<?> grid = _get(Grid.class);
        return IntStream.range(0, GridKt._size(grid))
                .mapToObj(row -> GridKt._getFormattedRow(grid, row).subList(0, grid.getColumns().size()))
                .toList();
    }

    @Test
    void overviewCountsPodsServicesAndVolumes() {
        UI.getCurrent().navigate(ClusterMainView.class);

        // Each status card is found by its id, and its number is the span with the text-3xl class.
        // The expected counts are two pods, one service and one volume.
        assertThat(List.of("pod-status", "service-status", "volume-status"))
                .map(id -> _get(_get(Component.class, spec -> spec.withId(id)), Span.class,
                        spec -> spec.withClasses("text-3xl")).getText())
                .containsExactly("2", "1", "1");
    }

    @Test
    void podsShowReadyContainersAndPhaseAndFilterByName() {
        UI.getCurrent().navigate(ClusterPodView.class);
        // Only the first three cells are compared: name, ready containers over total, and phase.
        // For example, web-1 has one of its two containers ready.
        assertThat(rows()).extracting(row -> row.subList(0, 3))
                .containsExactly(List.of("web-1", "1/2", "Running"), List.of("worker-1", "0/1", "Pending"));

        // The filter ignores case: "WORK" still matches worker-1 and drops web-1.
        _get(SearchField.class).setValue("WORK");
        assertThat(rows()).extracting(row -> row.get(0)).containsExactly("worker-1");
    }

    @Test
    void viewLogsOpensTheOnlyContainerOrTheOnePickedFromItsSubMenu() {
        UI.getCurrent().navigate(ClusterPodView.class);
        Grid<?> grid = _get(Grid.class);

        // Row 1 is worker-1, which has a single container, so View Logs goes straight to the route
        // cluster/logs/<pod>/<container>. Row 0 is web-1, which has two containers, so its item
        // opens a sub-menu of container names instead.
        MenuBar single = logsMenu(grid, 1);
        ContextMenuKt._clickItemWithCaption(single, "View Logs");
        assertThat(UI.getCurrent().getInternals().getActiveViewLocation().getPath()).isEqualTo("cluster/logs/worker-1/worker");

        // The first click left the UI on the logs view, so the test returns to the pods view and
        // looks the grid up again instead of reusing the earlier reference.
        UI.getCurrent().navigate(ClusterPodView.class);
        MenuBar several = logsMenu(_get(Grid.class), 0);
        assertThat(several.getItems().get(0).getSubMenu().getItems()).extracting(item -> item.getText())
                .containsExactly("app", "proxy");
        ContextMenuKt._clickItemWithCaption(several, "proxy");
        assertThat(UI.getCurrent().getInternals().getActiveViewLocation().getPath()).isEqualTo("cluster/logs/web-1/proxy");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static MenuBar logsMenu(Grid<?> grid, int row) {
        // The renderer of the fourth column (index 3) is called directly with the row's item to
        // build the same MenuBar the grid shows. This is why the raw type and the unchecked casts
        // are needed.
        var renderer = (ComponentRenderer) grid.getColumns().get(3).getRenderer();
        return (MenuBar) renderer.createComponent(GridKt._get(grid, row));
    }

    @Test
    void servicesShowTypeClusterIpAndPorts() {
        UI.getCurrent().navigate(ClusterServiceView.class);

        // Ports are listed separated by commas, each with its node port after a colon when one is
        // set and then its protocol. Here 80 maps to node port 30080, while 443 has none.
        assertThat(rows()).containsExactly(List.of("web", "NodePort", "10.0.0.1", "80:30080/TCP,443/TCP"));
    }

    @Test
    void volumesAreListedAndFilteredByName() {
        UI.getCurrent().navigate(ClusterVolumeView.class);
        assertThat(rows()).containsExactly(List.of("pv-data"));

        // A filter that matches no volume name leaves the grid with no rows.
        _get(SearchField.class).setValue("logs");
        assertThat(rows()).isEmpty();
    }

    @Test
    void deploymentsShowReadyUpToDateAndAvailableCounts() {
        UI.getCurrent().navigate(ClusterDeploymentView.class);

        // Unlike the other grids, order is not checked here. Deployments with no up-to-date or
        // available count show empty cells, as legacy and worker do. Web shows 1 of 2 ready, 2 up
        // to date and 1 available.
        assertThat(rows()).containsExactlyInAnyOrder(
                List.of("legacy", "1/1", "", ""),
                List.of("web", "1/2", "2", "1"),
                List.of("worker", "0/0", "", ""));
    }

    @Test
    void replicaSetsShowDesiredCurrentAndReadyCounts() {
        UI.getCurrent().navigate(ClusterReplicaSetView.class);

        // The columns are name, desired, current and ready, in that order.
        assertThat(rows()).containsExactly(List.of("web-5d4f", "2", "2", "1"));
    }
}
