/*
 * Dashboard board showing counts of pods, services and volumes, each in a labelled tile. The
 * counts start as "N/A". They are filled from the three providers' size() after navigation, and
 * again whenever a provider fires a data change event, so the numbers follow provider refreshes
 * while the view exists. Each tile has an id for locating it in the page.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.cluster.data.ClusterPodProvider;
import com.vaadin.controlcenter.app.cluster.data.ClusterServiceProvider;
import com.vaadin.controlcenter.app.cluster.data.ClusterVolumeProvider;
import com.vaadin.flow.component.board.Board;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

@Route(layout = ClusterLayout.class, value = "")
@PermitAll
@PageTitle("Cluster")
public class ClusterMainView extends Board implements AfterNavigationObserver {

    /**
     * Number labels that the update methods rewrite in place; the tiles hold them from
     * construction on.
     */
    private final Span podValue;
    private final Span serviceValue;
    private final Span volumeValue;

    private final ClusterPodProvider podProvider;
    private final ClusterServiceProvider serviceProvider;
    private final ClusterVolumeProvider volumeProvider;

    public ClusterMainView(
            ClusterPodProvider podProvider,
            ClusterServiceProvider serviceProvider,
            ClusterVolumeProvider volumeProvider) {
        this.podProvider = podProvider;
        this.serviceProvider = serviceProvider;
        this.volumeProvider = volumeProvider;

        var podStatus = createStatusLayout();
        podStatus.setId("pod-status");

        var serviceStatus = createStatusLayout();
        serviceStatus.setId("service-status");

        var volumeStatus = createStatusLayout();
        volumeStatus.setId("volume-status");

        // Placeholder shown until afterNavigation or a provider event sets the real count.
        podValue = createValueComponent("N/A");
        podStatus.add(createValueLabel("Cluster pods"), podValue);

        serviceValue = createValueComponent("N/A");
        serviceStatus.add(createValueLabel("Cluster services"), serviceValue);

        volumeValue = createValueComponent("N/A");
        volumeStatus.add(createValueLabel("Cluster volumes"), volumeValue);

        // A data change event on one provider recounts only that provider's tile.
        podProvider.addDataProviderListener(
                event -> updatePodValue());
        serviceProvider.addDataProviderListener(
                event -> updateServiceValue());
        volumeProvider.addDataProviderListener(
                event -> updateVolumeValue());

        // All three tiles go into one board row, in pod, service, volume order.
        super.addRow(podStatus, serviceStatus, volumeStatus);
    }

    /**
     * Shared tile container with no padding or spacing, sized by its content, using the Lumo
     * utility class p-l for its inner padding.
     */
    private VerticalLayout createStatusLayout() {
        var layout = new VerticalLayout();
        layout.setPadding(false);
        layout.setSpacing(false);
        layout.setSizeUndefined();
        layout.addClassNames("p-l");
        return layout;
    }

    private Span createValueLabel(String text) {
        var label = new Span(text);
        label.addClassNames("text-s", "font-bold", "text-secondary");
        return label;
    }

    private Span createValueComponent(String text) {
        var value = new Span(text);
        value.addClassNames("text-3xl", "font-semibold");
        return value;
    }

    private void updatePodValue() {
        // An empty Query has no filter, offset zero and no practical limit, so the tile shows the
        // provider's full size.
        podValue.setText(Integer.toString(podProvider.size(new Query<>())));
    }

    private void updateServiceValue() {
        serviceValue.setText(Integer.toString(serviceProvider.size(new Query<>())));
    }

    private void updateVolumeValue() {
        volumeValue.setText(Integer.toString(volumeProvider.size(new Query<>())));
    }

    @Override
    public void afterNavigation(AfterNavigationEvent event) {
        // Counts are taken on each navigation into the view, so they are current even if no
        // provider event has fired.
        updatePodValue();
        updateServiceValue();
        updateVolumeValue();
    }

}
