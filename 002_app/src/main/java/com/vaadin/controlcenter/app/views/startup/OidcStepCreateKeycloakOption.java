/*
 * Offers the wizard choice of deploying Keycloak into the cluster, and lists the four cluster
 * dependencies it needs in a grid. Each time the returned layout is attached, addDependencies
 * builds one ClusterDependency per required deployment. Each one pairs a watchable deployment with
 * an install action that applies bundled manifests through ClusterService. Detaching the layout
 * empties the shared list again. isValid reads that same list, so the option passes only when
 * every listed dependency reports ready.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.cluster.components.ClusterDependency;
import com.vaadin.controlcenter.app.cluster.components.ClusterDependencyGrid;
import com.vaadin.controlcenter.app.cluster.services.ClusterService;
import com.vaadin.controlcenter.app.cluster.services.deployment.DeploymentService;
import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepOption;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;
import com.vaadin.flow.theme.lumo.LumoUtility;

import java.util.ArrayList;
import java.util.List;

@UIScope
@SpringComponent
class OidcStepCreateKeycloakOption extends RadioButtonStepOption<StartupConfiguration> {
    /**
     * Namespaces where the Cert Manager, PostgreSQL operator and NGINX controller deployments are
     * looked up; the Keycloak operator is instead watched through the unscoped deploymentService.
     */
    static final String CERT_MANAGER_NAMESPACE = "cert-manager";
    static final String CNPG_NAMESPACE = "cnpg-system";
    static final String NGINX_NAMESPACE = "ingress-nginx";

    static final String CREATE_KEYCLOAK_OPTION = "Deploy a new Keycloak instance";

    static final String DESCRIPTION = """
            This option will deploy a new Keycloak instance in your cluster. Keycloak
            is an open-source identity and access management solution that makes it
            easy to secure applications and services with little to no code. Some
            dependencies are needed to deploy Keycloak, such as Cert Manager, a
            PostgreSQL Operator, and an Ingress Controller. These dependencies can be
            installed automatically if Control Center has been deployed with the
            cluster-admin role, otherwise you can install them manually before
            proceeding.
            """;

    private final transient ClusterService clusterService;
    private final transient DeploymentService deploymentService;
    /**
     * Filled on attach and emptied on detach, so it is empty while no layout is shown; it is the
     * only state isValid looks at.
     */
    private final List<ClusterDependency<?>> dependencies;

    OidcStepCreateKeycloakOption(ClusterService clusterService, DeploymentService deploymentService) {
        super(CREATE_KEYCLOAK_OPTION);
        this.clusterService = clusterService;
        this.deploymentService = deploymentService;
        this.dependencies = new ArrayList<>();
    }

    @Override
    public FlexLayout getComponent(StartupConfiguration configuration) {
        var grid = new ClusterDependencyGrid();
        grid.addClassName(LumoUtility.Padding.Vertical.MEDIUM);

        var paragraph = new Paragraph(DESCRIPTION);
        paragraph.addClassNames(
                LumoUtility.TextAlignment.JUSTIFY, LumoUtility.FontSize.SMALL, LumoUtility.TextColor.SECONDARY);

        var layout = new FlexLayout();
        layout.addClassName(LumoUtility.Display.FLEX + "-col");

        // Clearing on detach keeps the list from holding each dependency twice when the same
        // layout is attached again.
        layout.addAttachListener(event -> addDependencies(grid));
        layout.addDetachListener(event -> dependencies.clear());
        layout.add(grid, paragraph);
        return layout;
    }

    @Override
    public boolean isValid(StartupConfiguration configuration) {
        // allMatch on an empty stream yields true, so before the first attach, or after a detach,
        // the option counts as valid; once the list is filled, a single dependency that is not
        // ready makes the whole option invalid.
        return dependencies.stream().allMatch(ClusterDependency::isReady);
    }

    /**
     * Creates one namespace-scoped deployment service per dependency namespace, then adds the four
     * dependencies in the order the grid will show them. Each install action is a method
     * reference, so nothing is applied until something invokes it. The grid is given the live list
     * rather than a copy made here.
     */
    private void addDependencies(ClusterDependencyGrid grid) {
        var cmDeploymentService = deploymentService.forNamespace(CERT_MANAGER_NAMESPACE);
        var cnpgDeploymentService = deploymentService.forNamespace(CNPG_NAMESPACE);
        var nginxDeploymentService = deploymentService.forNamespace(NGINX_NAMESPACE);

        dependencies.add(new ClusterDependency<>(
                cmDeploymentService.watchable("cert-manager-webhook"),
                "Cert Manager",
                this::installCertManager));

        dependencies.add(new ClusterDependency<>(
                cnpgDeploymentService.watchable("cnpg-controller-manager"),
                "PostgreSQL Operator",
                this::installPostgresCRD));

        dependencies.add(new ClusterDependency<>(
                deploymentService.watchable("keycloak-operator"),
                "Keycloak Operator",
                this::installKeycloakOperator));

        dependencies.add(new ClusterDependency<>(
                nginxDeploymentService.watchable("ingress-nginx-controller"),
                "NGINX Ingress Controller",
                this::installIngressController));

        grid.setItems(dependencies);
    }

    /**
     * Applies the bundled Cert Manager manifest through the ClusterService returned by
     * forNamespace(null); the PostgreSQL and ingress installers below follow the same pattern with
     * their own manifest paths.
     */
    private void installCertManager() {
        String manifestPath = "kubernetes/cert-manager/cert-manager.yaml";
        clusterService.forNamespace(null).applyManifest(manifestPath);
    }

    private void installPostgresCRD() {
        String manifestPath = "kubernetes/cnpg/cnpg.yaml";
        clusterService.forNamespace(null).applyManifest(manifestPath);
    }

    private void installIngressController() {
        String manifestPath = "kubernetes/nginx/ingress-controller.yaml";
        clusterService.forNamespace(null).applyManifest(manifestPath);
    }

    /**
     * Applies keycloak.yaml, keycloak-realm-import.yaml and keycloak-operator.yaml, in that order,
     * on the ClusterService itself rather than on a forNamespace view. Each call starts only after
     * the previous one returns, and nothing here catches exceptions, so if one apply throws, the
     * later manifests are not applied.
     */
    private void installKeycloakOperator() {
        String pathPrefix = "kubernetes/keycloak/";
        String kcCrdPath = pathPrefix + "keycloak.yaml";
        String kcRealmImportPath = pathPrefix + "keycloak-realm-import.yaml";
        String kcOperatorPath = pathPrefix + "keycloak-operator.yaml";

        clusterService.applyManifest(kcCrdPath);
        clusterService.applyManifest(kcRealmImportPath);
        clusterService.applyManifest(kcOperatorPath);
    }
}
