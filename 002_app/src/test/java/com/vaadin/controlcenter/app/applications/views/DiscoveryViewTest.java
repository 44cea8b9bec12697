/*
 * Drives the discovery view's grid of Deployments through its action menu and checks each action
 * against the objects stored in the cluster. Helpers read row names, select a row by name, click a
 * menu caption and fetch a stored Deployment from default. Deploy and delete change the grid only
 * after a watch event, so those steps poll with awaitGrid. Scale and adopt are checked directly
 * against the stored object. The badge test renders the third and fourth columns for each row and
 * compares their text and theme variant.
 */
package com.vaadin.controlcenter.app.applications.views;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.controlcenter.app.components.badge.Badge;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiscoveryViewTest extends KaribuTest {

    private DiscoveryView view;

    @BeforeEach
    void openDiscovery() {
        UI.getCurrent().navigate(DiscoveryView.class);
        view = _get(DiscoveryView.class);
    }

    /**
     * Names in grid order; select and the badge test turn a name back into the row index
     * GridKt._get expects.
     */
    private List<String> names() {
        return IntStream.range(0, GridKt._size(view)).mapToObj(row -> GridKt._get(view, row).getMetadata().getName()).toList();
    }

    private void select(String name) {
        // Assumes the name is present, since indexOf yields -1 otherwise.
        view.select(GridKt._get(view, names().indexOf(name)));
    }

    private void action(String caption) {
        ContextMenuKt._clickItemWithCaption((MenuBar) view.getActions(), caption);
    }

    private static Deployment stored(String name) {
        return CLIENT.apps().deployments().inNamespace("default").withName(name).get();
    }

    /**
     * The grid follows the cluster through its watch, whose events arrive on another thread.
     */
    private void awaitGrid(Predicate<List<String>> condition) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds; each round trip runs pending UI work
        // before the condition is checked again.
        for (int i = 0; i < 100 && !condition.test(names()); i++) {
            Thread.sleep(50);
            MockVaadin.clientRoundtrip();
        }
        // Checked once more after the loop, so a timeout fails the test instead of falling
        // through.
        assertThat(condition.test(names())).isTrue();
    }

    @Test
    void appsAreDeployedScaledAdoptedAndDeletedAndTheGridFollows() throws InterruptedException {
        assertThat(names()).containsExactly("legacy", "web", "worker");

        action("Deploy");
        // The dialog's first TextField takes the image; the new app's name is generated, so it is
        // found afterwards by its app- prefix.
        _get(ConfirmDialog.class).getChildren().filter(TextField.class::isInstance).map(TextField.class::cast)
                .findFirst().orElseThrow().setValue("example/inventory:1.0");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Three fixture rows plus the deployed one make four.
        awaitGrid(names -> names.size() == 4);
        String deployed = names().stream().filter(name -> name.startsWith("app-")).findFirst().orElseThrow();
        assertThat(stored(deployed).getSpec().getTemplate().getSpec().getContainers().get(0).getImage())
                .isEqualTo("example/inventory:1.0");

        select("worker");
        action("Scale");
        _get(NumberField.class).setValue(3.0);
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertThat(stored("worker").getSpec().getReplicas()).isEqualTo(3);

        // worker is still selected from the scale step, so Adopt applies to it.
        action("Adopt");
        assertThat(stored("worker").getMetadata().getLabels()).containsEntry("vaadin.com/adopted-by", "control-center");

        // An app adopted by someone else asks for confirmation first; once confirmed, its label
        // reads control-center.
        select("legacy");
        action("Adopt");
        assertThat(ConfirmDialogKt._getText(_get(ConfirmDialog.class))).contains("already adopted");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertThat(stored("legacy").getMetadata().getLabels()).containsEntry("vaadin.com/adopted-by", "control-center");

        // legacy is still selected; the grid drops it only after the watch event, then the stored
        // object is checked as gone.
        action("Delete");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        awaitGrid(names -> !names.contains("legacy"));
        assertThat(stored("legacy")).isNull();
    }

    @Test
    void badgesShowReplicasAndWhoAdoptedTheApp() {
        // Each value is the text and variant of column 2, then ' | ', then those of column 3;
        // legacy's adoption badge has none of the listed variants, hence its trailing space.
        Map<String, String> expected = Map.of(
                "legacy", "Replicas 1/1 success | Adopted by ops ",
                "web", "Replicas 1/2 error | Adopted by us success",
                "worker", "Replicas 0/0 contrast | Orphaned contrast");
        for (String name : names()) {
            Deployment app = GridKt._get(view, names().indexOf(name));
            assertThat(badge(app, 2) + " | " + badge(app, 3)).isEqualTo(expected.get(name));
        }
    }

    @SuppressWarnings("unchecked")
    private String badge(Deployment app, int column) {
        // The cast assumes these columns render a Badge through a ComponentRenderer, which is
        // called directly to build a badge outside the grid.
        var renderer = (ComponentRenderer<Badge, Deployment>) view.getColumns().get(column).getRenderer();
        Badge badge = renderer.createComponent(app);
        // Only the first of success, error or contrast is kept; other themes are ignored, and none
        // yields an empty string.
        String variant = badge.getElement().getThemeList().stream()
                .filter(theme -> List.of("success", "error", "contrast").contains(theme)).findFirst().orElse("");
        return badge.getElement().getTextRecursively() + " " + variant;
    }
}
