/*
 * Lists secrets in a grid and edits them in a SecretSidePanel added beside it. The panel is opened
 * in one of two ways: selecting a row loads that secret into it, and the "New secret" action opens
 * it empty. Saving or deleting in the panel refreshes the whole provider so the grid shows the
 * change. This view exposes its action menu through getActions instead of reacting to the search
 * field.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.cluster.data.ClusterSecretProvider;
import com.vaadin.controlcenter.app.cluster.services.secret.SecretService;
import com.vaadin.controlcenter.app.views.AbstractGridView;
import com.vaadin.controlcenter.app.views.HasActions;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import io.fabric8.kubernetes.api.model.Secret;

import jakarta.annotation.security.PermitAll;

@Route(value = "secrets", layout = ClusterLayout.class)
@PermitAll
@PageTitle("Secrets")
public class ClusterSecretsView extends AbstractGridView<Secret>
        implements HasActions {

    private final MenuBar actionBar;
    /**
     * Shared by the "New secret" click handler and the grid's selection listener. Both reset it
     * before opening it.
     */
    private final SecretSidePanel sidePanel;

    public ClusterSecretsView(ClusterSecretProvider clusterSecretProvider,
            SecretService secretService) {
        super(clusterSecretProvider);

        sidePanel = new SecretSidePanel(secretService);
        add(sidePanel);

        // Both listeners reload every row from the provider, so added, changed or removed secrets
        // appear without a reselect.
        sidePanel.addSaveListener(clusterSecretProvider::refreshAll);
        sidePanel.addDeleteListener(clusterSecretProvider::refreshAll);

        actionBar = new MenuBar();
        actionBar.setId("action-menu");
        MenuItem newSecret = actionBar.addItem("New secret");
        newSecret.addThemeNames("primary");
        newSecret.addClickListener(event -> {
            // The panel opens only while the menu item is attached to a UI. A panel left editing
            // the selected secret is cleared first, so it creates a new one.
            newSecret.getUI().ifPresent(ui -> {
                if (sidePanel.isEditing()) {
                    sidePanel.clear();
                }
                sidePanel.open();
            });
        });

    }

    @Override
    protected void setupGrid(Grid<Secret> grid) {
        grid.addColumn((secret) -> secret.getMetadata().getName())
                .setHeader("Name");
        grid.addColumn(Secret::getType).setHeader("Type");
        // Counts entries in both the data and stringData maps. For example, two data keys and one
        // stringData key show 3.
        grid.addColumn((secret) -> secret.getData().size()
                + secret.getStringData().size()).setHeader("Keys");

        // Each selection change first empties and closes the panel. A deselection therefore leaves
        // it closed, and a new selection loads that secret and reopens the panel.
        grid.addSelectionListener(selectionEvent -> {
            sidePanel.clear();
            sidePanel.close();
            selectionEvent.getFirstSelectedItem().ifPresent(secret -> {
                sidePanel.editBean(secret);
                sidePanel.open();
            });
        });
    }

    @Override
    public Component getActions() {
        // Returns the same menu bar that the constructor built, so repeated calls share one
        // instance.
        return actionBar;
    }

}
