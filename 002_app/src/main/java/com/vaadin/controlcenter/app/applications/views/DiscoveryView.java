/*
 * Lists Deployments labelled as Vaadin apps in a grid and offers actions to deploy, scale, delete
 * and adopt them. The grid reads through DiscoveryDataProvider, whose filter is the label selector
 * built here. A watch on the same selector is opened on attach and closed on detach, and it
 * refreshes the grid on any change. Deploy is always enabled, while the other menu items stay
 * disabled until a row is selected and then act on that row through DeploymentService. Each of
 * these actions sits behind a confirm dialog, except adopting an unadopted app, and each ends in a
 * success notification.
 */
package com.vaadin.controlcenter.app.applications.views;

import com.vaadin.controlcenter.app.applications.data.DiscoveryDataProvider;
import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.deployment.DeploymentService;
import com.vaadin.controlcenter.app.components.badge.Badge;
import com.vaadin.controlcenter.app.components.badge.BadgeVariant;
import com.vaadin.controlcenter.app.mixin.HasLogger;
import com.vaadin.controlcenter.app.views.HasActions;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.theme.lumo.LumoIcon;

import io.fabric8.kubernetes.api.model.LabelSelectorBuilder;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.WatcherException;
import io.fabric8.kubernetes.client.dsl.Watchable;

import jakarta.annotation.security.PermitAll;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.RandomStringUtils;

@Route(layout = ApplicationsLayout.class, value = "discovery")
@PermitAll
@PageTitle("Discovery")
public class DiscoveryView extends Grid<Deployment>
        implements HasActions, HasLogger {

    /**
     * Value of the app.type label that marks a deployment as a Vaadin app; it is used both in the
     * list filter and on deployments created here.
     */
    private static final String VAADIN = "vaadin";
    /**
     * Label value this view writes to claim an app, and compares against to show "Adopted by us".
     */
    private static final String CONTROL_CENTER = "control-center";

    private static final String APP_TYPE_LABEL = "vaadin.com/app.type";
    private static final String APP_NAME_LABEL = "vaadin.com/app.name";
    private static final String ADOPTED_BY_LABEL = "vaadin.com/adopted-by";

    private final transient DeploymentService service;
    /**
     * Wraps the injected provider so its filter is fixed once in the constructor; the watcher
     * callback refreshes this wrapper.
     */
    final ConfigurableFilterDataProvider<Deployment, Void, MetadataFilter> dataProvider;
    /**
     * Holds the single match label app.type=vaadin; both the grid filter and the watch call build
     * on it, so they select the same deployments.
     */
    private final transient LabelSelectorBuilder labelSelectorBuilder;

    private final MenuBar actions = new MenuBar();

    public DiscoveryView(DeploymentService service,
            DiscoveryDataProvider dataProvider) {
        this.service = service;
        this.dataProvider = dataProvider.withConfigurableFilter();

        labelSelectorBuilder = new LabelSelectorBuilder()
                .addToMatchLabels(APP_TYPE_LABEL, VAADIN);
        // Hands over build as a method reference rather than a selector already built.
        this.dataProvider.setFilter(labelSelectorBuilder::build);
        super.setDataProvider(this.dataProvider);

        super.addThemeVariants(GridVariant.LUMO_NO_BORDER);
        setupAppWatcher();
        setupColumns();
        setupActions();
    }

    @Override
    public Component getActions() {
        return actions;
    }

    private void setupAppWatcher() {
        // While attached, refresh the grid whenever a watched app changes
        Watchable<Deployment> watchable = service
                .watchable(labelSelectorBuilder::build);

        super.addAttachListener(
                attachEvent -> {
                    // A new watch is opened on every attach, so a view that is detached and
                    // attached again resumes live updates.
                    Watch watch = watchable.watch(new Watcher<>() {
                        @Override
                        public void eventReceived(Action action,
                                Deployment resource) {
                            getLogger().info("Received event: {} {}", action,
                                    resource);
                            getLogger().info("Refreshing data provider");
                            // Watcher events arrive on the Kubernetes client's threads, not a
                            // request thread. The refresh therefore runs inside UI.access, which
                            // takes the session lock and, with @Push enabled, sends the change to
                            // the browser.
                            attachEvent.getUI()
                                    .access(dataProvider::refreshAll);
                        }

                        // A closed watch is not reopened, so updates stop until the next attach.
                        @Override
                        public void onClose(WatcherException cause) {
                            // Nothing to do
                        }
                    });
                    getLogger().info("Watching for apps: {}", watch);
                    // This detach listener captures the watch from this attach, so each detach
                    // closes the watch it belongs to.
                    super.addDetachListener(
                            detachEvent -> {
                                getLogger().info("Closing watcher: {}",
                                        watch);
                                watch.close();
                                // Unregistering after first use stops detach listeners from piling
                                // up, one per attach, and stops them closing old watches again.
                                detachEvent.unregisterListener();
                            });
                });
    }

    private void setupColumns() {
        addColumn(app -> app
                .getMetadata().getName()).setHeader("Name");

        // Reads only the first container's image, so each listed deployment is expected to have at
        // least one container.
        addColumn(app -> app
                .getSpec().getTemplate().getSpec().getContainers().get(0)
                .getImage()).setHeader("Image");

        addComponentColumn(this::createStatusBadge).setHeader("Status");

        addComponentColumn(this::createAdoptionBadge).setHeader("Adoption");
    }

    private Badge createStatusBadge(Deployment app) {
        // Null counts in the status are read as 0.
        Integer replicas = Optional.ofNullable(app.getStatus().getReplicas())
                .orElse(0);
        Integer readyReplicas = Optional
                .ofNullable(app.getStatus().getReadyReplicas()).orElse(0);
        Badge badge = new Badge();
        badge.addThemeVariants(BadgeVariant.LUMO_PILL);
        // There are three cases: no replicas gives a neutral minus, and fewer ready than wanted
        // gives an error cross. For example, 2 of 3 ready shows a cross with "Replicas 2/3".
        // Otherwise, including more ready than wanted, the badge shows a success checkmark.
        if (replicas == 0) {
            badge.getContent().add(LumoIcon.MINUS.create());
            badge.addThemeVariants(BadgeVariant.LUMO_CONTRAST);
        } else if (readyReplicas < replicas) {
            badge.getContent().add(LumoIcon.CROSS.create());
            badge.addThemeVariants(BadgeVariant.LUMO_ERROR);
        } else {
            badge.getContent().add(LumoIcon.CHECKMARK.create());
            badge.addThemeVariants(BadgeVariant.LUMO_SUCCESS);
        }
        badge.getContent()
                .add(new Span("Replicas " + readyReplicas + "/" + replicas));
        return badge;
    }

    private Badge createAdoptionBadge(Deployment app) {
        // A missing adopted-by label means no one has claimed the app.
        String adoptedBy = app.getMetadata().getLabels().get(ADOPTED_BY_LABEL);
        Badge badge = new Badge();
        if (adoptedBy == null) {
            badge.getContent().add(new Span("Orphaned"));
            badge.addThemeVariants(BadgeVariant.LUMO_CONTRAST);
        } else if (adoptedBy.equals(CONTROL_CENTER)) {
            badge.getContent().add(new Span("Adopted by us"));
            badge.addThemeVariants(BadgeVariant.LUMO_SUCCESS);
        } else {
            // Any other adopter keeps the default badge theme.
            badge.getContent().add(new Span("Adopted by " + adoptedBy));
        }
        return badge;
    }

    private void setupActions() {
        actions.addThemeVariants(MenuBarVariant.LUMO_TERTIARY);

        actions.addItem("Deploy", this::onDeployAction);

        MenuItem scaleItem = actions.addItem("Scale", this::onScaleAction);

        MenuItem deleteItem = actions.addItem("Delete", this::onDeleteAction);

        MenuItem adoptItem = actions.addItem("Adopt", this::onAdoptAction);

        // Scale, Delete and Adopt need a selected row, so they start disabled; Deploy needs none.
        scaleItem.setEnabled(false);
        deleteItem.setEnabled(false);
        adoptItem.setEnabled(false);

        addSelectionListener(
                event -> {
                    // Enabled state follows whether any row is selected; the handlers then read
                    // that row through asSingleSelect.
                    boolean selected = !event.getAllSelectedItems().isEmpty();
                    scaleItem.setEnabled(selected);
                    deleteItem.setEnabled(selected);
                    adoptItem.setEnabled(selected);
                });
    }

    private void onDeployAction(ClickEvent<MenuItem> event) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setHeader("Deploy a new app");
        TextField imageField = new TextField("Image");
        imageField.setHelperText("Enter the image to deploy");
        imageField.addClassName("w-full");
        dialog.add(imageField);
        dialog.addConfirmListener(
                confirmEvent -> {
                    getLogger().info("Deploying app: {}", imageField.getValue());
                    // The image text is passed as typed. The notification runs only after
                    // createApp returns, so it is skipped if creation throws.
                    createApp(imageField.getValue());
                    dialog.close();
                    showNotification("App successfully deployed!");
                });
        dialog.setCancelable(true);
        dialog.addCancelListener(
                cancelEvent -> dialog
                        .close());

        dialog.open();
    }

    private void onScaleAction(ClickEvent<MenuItem> event) {
        // Captured when the dialog opens; the confirm handler scales this object even if the
        // selection changes meanwhile.
        Deployment app = asSingleSelect().getValue();

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setHeader("Scale an app");
        NumberField replicasField = new NumberField("Replicas");
        replicasField.setMin(0);
        // Prefills with the replica count reported in the status, not the spec, defaulting to 0
        // when absent.
        Optional<Integer> replicas = Optional
                .ofNullable(app.getStatus().getReplicas());
        replicasField.setValue(Double.valueOf(replicas.orElse(0)));
        replicasField.setStepButtonsVisible(true);
        replicasField.setHelperText("Enter the number of replicas");
        replicasField.addClassName("w-full");
        dialog.add(replicasField);
        dialog.addConfirmListener(
                confirmEvent -> {
                    getLogger().info("Scaling app: {} to {}",
                            app.getMetadata().getName(),
                            replicasField.getValue());
                    // The field holds a Double, and intValue truncates, so 2.7 scales to 2.
                    service.scale(app, replicasField.getValue().intValue());
                    dialog.close();
                    showNotification("App successfully scaled!");
                });
        dialog.setCancelable(true);
        dialog.addCancelListener(
                cancelEvent -> dialog
                        .close());
        dialog.open();
    }

    private void onDeleteAction(ClickEvent<MenuItem> event) {
        // Both the dialog text and the delete use the row selected at click time.
        Deployment app = asSingleSelect().getValue();

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setHeader("Delete an app");
        dialog.setText(
                "Are you sure you want to delete " + app.getMetadata().getName()
                        + "?");
        dialog.addConfirmListener(
                confirmEvent -> {
                    getLogger().info("Deleting app: {}",
                            app.getMetadata().getName());
                    service.delete(app);
                    dialog.close();
                    showNotification("App successfully deleted!");
                });
        dialog.setCancelable(true);
        dialog.addCancelListener(
                cancelEvent -> dialog
                        .close());
        dialog.open();
    }

    private void onAdoptAction(ClickEvent<MenuItem> event) {
        String appName = asSingleSelect().getValue().getMetadata().getName();

        // The adopter is read from the row as the grid last fetched it.
        String adoptedBy = asSingleSelect().getValue().getMetadata().getLabels()
                .get(ADOPTED_BY_LABEL);

        // An unclaimed app is labelled at once without asking. Taking it over from another
        // adopter, or adopting one already ours, needs confirmation.
        if (adoptedBy == null) {
            getLogger().info("Adopting app: {}", appName);
            service.update(appName, this::addAdoptedByLabel);
            showNotification("App successfully adopted!");
        } else {
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setHeader("Adopting an app");
            dialog.setText(
                    "The app is already adopted. Are you sure you want to adopt it?");
            dialog.addConfirmListener(
                    confirmEvent -> {
                        getLogger().info(
                                "{} is taking over adoption from {} for {} app",
                                CONTROL_CENTER, adoptedBy, appName);
                        service.update(appName, this::addAdoptedByLabel);
                        dialog.close();
                        showNotification("App successfully adopted!");
                    });
            dialog.setCancelable(true);
            dialog.addCancelListener(
                    cancelEvent -> dialog
                            .close());
            dialog.open();
        }
    }

    private void showNotification(String text) {
        // Only the success theme is added; duration and position are the defaults of
        // Notification.show.
        Notification notification = Notification.show(text);
        notification.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
    }

    /**
     * Copies the deployment through DeploymentBuilder and sets adopted-by to control-center;
     * because labels are a map, this replaces any previous adopter.
     */
    private Deployment addAdoptedByLabel(Deployment app) {
        return new DeploymentBuilder(app).editMetadata()
                .addToLabels(ADOPTED_BY_LABEL, CONTROL_CENTER).endMetadata()
                .build();
    }

    private void createApp(String image) {
        // Produces names such as app-x7k2qa: six random alphanumerics, lowercased because
        // Kubernetes object names must be lowercase.
        String appName = "app-" + RandomStringUtils.randomAlphanumeric(6)
                .toLowerCase(Locale.ROOT);

        // The selector and the pod template carry the same two labels, which Kubernetes requires
        // for the selector to match the pods. The name label stops this deployment's selector from
        // matching other apps' pods, and the app.type label on the deployment puts it in this
        // grid's filter and watch.
        Deployment app = new DeploymentBuilder()
                .withNewMetadata().withName(appName)
                .addToLabels(APP_TYPE_LABEL, VAADIN)
                .addToLabels(APP_NAME_LABEL, appName).endMetadata()
                .withNewSpec().withReplicas(1).withNewSelector()
                .addToMatchLabels(APP_TYPE_LABEL, VAADIN)
                .addToMatchLabels(APP_NAME_LABEL, appName).endSelector()
                .withNewTemplate().withNewMetadata()
                .addToLabels(APP_TYPE_LABEL, VAADIN)
                .addToLabels(APP_NAME_LABEL, appName).endMetadata()
                .withNewSpec().addNewContainer().withName("app")
                .withImage(image).endContainer().endSpec().endTemplate()
                .endSpec().build();

        // There is no manual refresh here; the new row appears when the watch reports the
        // creation.
        service.create(app);
    }
}
