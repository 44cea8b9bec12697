/*
 * Checks that picking a namespace in NamespaceComboBox changes what the current UI's views show
 * and where service calls go. Code running outside any UI keeps the cluster's own namespace. Tests
 * pick shop by label, then read the overview's pod count, the pod grid or NamespaceResolver. A
 * secret created through SecretService shows where calls land.
 */
package com.vaadin.controlcenter.app.cluster.components;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.ComboBoxKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.secret.SecretService;
import com.vaadin.controlcenter.app.cluster.views.ClusterMainView;
import com.vaadin.controlcenter.app.cluster.views.ClusterPodView;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.SecretBuilder;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class NamespaceComboBoxTest extends KaribuTest {

    @Autowired
    private NamespaceResolver namespaceResolver;

    @Autowired
    private SecretService secretService;

    @Test
    void overviewCountsThePickedNamespacesPods() {
        UI.getCurrent().navigate(ClusterMainView.class);

        ComboBoxKt.selectByLabel(_get(NamespaceComboBox.class), "shop");

        // The card with id pod-status shows its count in the text-3xl span; shop holds one pod.
        assertThat(_get(_get(Component.class, spec -> spec.withId("pod-status")), Span.class,
                spec -> spec.withClasses("text-3xl")).getText()).isEqualTo("1");
    }

    @SuppressWarnings("unchecked")
    private static String firstPod() {
        // Row 0 of the only grid on the page, read as a pod grid.
        return GridKt._get((Grid<Pod>) _get(Grid.class), 0).getMetadata().getName();
    }

    @Test
    void pickedNamespaceIsTheOneThisUisViewsAndActionsUse() {
        UI.getCurrent().navigate(ClusterPodView.class);
        assertThat(firstPod()).isEqualTo("web-1");

        ComboBoxKt.selectByLabel(_get(NamespaceComboBox.class), "shop");

        assertThat(GridKt._size(_get(Grid.class))).isOne();
        assertThat(firstPod()).isEqualTo("shop-1");
        // Clearing the field keeps the picked namespace.
        _get(NamespaceComboBox.class).clear();
        // The secret names no namespace itself, so where it lands shows the namespace the service
        // resolved.
        secretService.create(new SecretBuilder().withNewMetadata().withName("shop-key").endMetadata().build());
        assertThat(CLIENT.secrets().inNamespace("shop").withName("shop-key").get()).isNotNull();
    }

    @Test
    void callsOutsideAnyUiKeepTheClustersNamespace() throws Exception {
        ComboBoxKt.selectByLabel(_get(NamespaceComboBox.class), "shop");

        assertThat(namespaceResolver.resolveNamespace()).isEqualTo("shop");
        // supplyAsync runs on a common-pool thread with no current UI, so the resolver falls back
        // to default there while the test thread still sees shop.
        assertThat(CompletableFuture.supplyAsync(namespaceResolver::resolveNamespace).get()).isEqualTo("default");
    }
}
