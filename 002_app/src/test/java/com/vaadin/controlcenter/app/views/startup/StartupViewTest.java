/*
 * Walks the startup wizard step by step in the mock UI. It checks which steps block with an error,
 * which cluster dependencies each path needs, and which Kubernetes resources the summary creates.
 * Two paths are covered: using an existing OIDC provider, and creating a new Keycloak with its
 * certificate, database and ingress. The helpers read state from the single Stepper and
 * ClusterDependencyGrid on screen, and a fresh wizard is opened before every test.
 */
package com.vaadin.controlcenter.app.views.startup;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ComboBoxKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.RadioButtonsKt;
import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.controlcenter.app.cluster.components.ClusterDependency;
import com.vaadin.controlcenter.app.cluster.components.ClusterDependencyGrid;
import com.vaadin.controlcenter.app.cluster.components.NamespaceComboBox;
import com.vaadin.controlcenter.app.components.stepper.Stepper;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import elemental.json.Json;

import io.cert_manager.v1.Certificate;
import io.cert_manager.v1.ClusterIssuer;
import io.cnpg.postgresql.v1.Cluster;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.keycloak.k8s.v2alpha1.Keycloak;
import org.keycloak.k8s.v2alpha1.KeycloakRealmImport;
import org.junit.jupiter.api.Test;

class StartupViewTest extends KaribuTest {

    @BeforeEach
    void openWizard() {
        UI.getCurrent().navigate(StartupView.class);
    }

    /**
     * Clicks Next and returns the step then current, marked with "!" when it is in error.
     */
    private static String next() {
        ButtonKt._click(_get(Button.class, spec -> spec.withId("wizard-dialog-next")));
        // For example, clicking Next on the provider step with empty fields returns "Provider!".
        var step = _get(Stepper.class).getCurrentStep();
        return step.getText() + (step.isError() ? "!" : "");
    }

    /**
     * Fills the first fields of the given type, in the order _find returns them. Fields beyond the
     * values keep their content, and more values than fields would fail with an index error.
     */
    private static void fill(Class<? extends TextField> type, String... values) {
        var fields = _find(type);
        IntStream.range(0, values.length).forEach(i -> fields.get(i).setValue(values[i]));
    }

    private static List<ClusterDependency<?>> dependencies() {
        var grid = _get(ClusterDependencyGrid.class);
        // Fetches every item from index 0 up to the grid's size, so the list matches the grid's
        // rows in order.
        return GridKt._fetch(grid, 0, GridKt._size(grid));
    }

    private static List<String> statuses() {
        return dependencies().stream().map(ClusterDependency::getStatus).toList();
    }

    /**
     * Chooses the default namespace and expects Next to reach the Provider step without an error.
     */
    private static void pickNamespace() {
        ComboBoxKt.selectByLabel(_get(NamespaceComboBox.class), "default");
        assertThat(next()).isEqualTo("Provider");
    }

    @Test
    void existingProviderPathNeedsANamespaceAndTheProvidersIssuerClientAndSecret() {
        // With no namespace chosen, Next stays on Welcome marked as an error. Selecting and then
        // clearing a namespace still fails, so a cleared value counts as empty.
        assertThat(next()).isEqualTo("Welcome!");
        ComboBoxKt.selectByLabel(_get(NamespaceComboBox.class), "default");
        _get(NamespaceComboBox.class).clear();
        assertThat(next()).isEqualTo("Welcome!");
        pickNamespace();
        // The Provider step needs the issuer, client id and secret. The first two alone still
        // leave it in error.
        assertThat(next()).isEqualTo("Provider!");

        fill(TextField.class, "http://127.0.0.1:9090/control-center", "control-center");
        assertThat(next()).isEqualTo("Provider!");
        _get(PasswordField.class).setValue("s3cret");
        assertThat(next()).isEqualTo("Summary");
        // The summary shows the entered issuer and client id again in its text fields.
        assertThat(_find(TextField.class)).extracting(TextField::getValue)
                .containsExactly("http://127.0.0.1:9090/control-center", "control-center");
    }

    @Test
    void newKeycloakPathInstallsItsDependenciesThenAsksForHostnameAndFirstUser() {
        pickNamespace();
        // Choosing to create Keycloak lists four dependencies, none installed yet. Next stays
        // blocked on Provider until they are installed.
        RadioButtonsKt.selectByLabel(_get(RadioButtonGroup.class), OidcStepCreateKeycloakOption.CREATE_KEYCLOAK_OPTION);
        assertThat(statuses()).allMatch(status -> status.endsWith("is not installed")).hasSize(4);
        assertThat(next()).isEqualTo("Provider!");

        // Each install button takes effect at once here. The test then confirms that the
        // keycloak-operator deployment is ready and that an ingress class named nginx exists.
        dependencies().forEach(dependency -> dependency.getInstallButton().click());
        assertThat(statuses()).containsExactly("Cert Manager is installed", "PostgreSQL Operator is installed",
                "Keycloak Operator is installed", "NGINX Ingress Controller is installed");
        assertThat(CLIENT.apps().deployments().inNamespace("default").withName("keycloak-operator").isReady()).isTrue();
        assertThat(CLIENT.network().v1().ingressClasses().withName("nginx").get()).isNotNull();

        assertThat(next()).isEqualTo("Certificate");
        // The step first shows as Certificate, and Next with no hostname then marks it in error.
        assertThat(next()).isEqualTo("Certificate!");
        fill(TextField.class, "keycloak.local");
        assertThat(next()).isEqualTo("Realm");
        // The Realm step needs a first name, last name, email and password. Without the password
        // it stays in error.
        fill(TextField.class, "Ada", "Lovelace", "ada@example.com");
        assertThat(next()).isEqualTo("Realm!");
        _get(PasswordField.class).setValue("Analytical1");
        assertThat(next()).isEqualTo("Summary");
        // On the summary, the grid lists the five resources to create, none installed yet.
        assertThat(statuses()).containsExactly("Certificate Authority is not installed", "TLS Certificate is not installed",
                "PostgreSQL Cluster is not installed", "Keycloak is not installed", "Ingress is not installed");
    }

    @Test
    void summaryInstallsTheCertificatesDatabaseKeycloakAndIngressForTheHostnameAndUser() {
        pickNamespace();
        RadioButtonsKt.selectByLabel(_get(RadioButtonGroup.class), OidcStepCreateKeycloakOption.CREATE_KEYCLOAK_OPTION);
        dependencies().forEach(dependency -> dependency.getInstallButton().click());
        next();
        fill(TextField.class, "keycloak.local");
        next();
        fill(TextField.class, "Ada", "Lovelace", "ada@example.com");
        _get(PasswordField.class).setValue("Analytical1");
        next();

        // Installs all five resources from the summary grid.
        dependencies().forEach(dependency -> dependency.getInstallButton().click());
        // The realm is created once the browser has told its address.
        UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().stream()
                .filter(js -> js.getInvocation().getExpression().contains("location.href"))
                .forEach(js -> js.complete(Json.create("http://localhost:8080/startup")));
        // Each pending call that reads location.href is answered with the page's address, and the
        // roundtrip runs the handlers. The realm's redirect URI keeps that address's host and port
        // and uses the path /login/oauth2/code/oidc.
        MockVaadin.clientRoundtrip();

        // The database and Keycloak report "is being installed", while the certificate authority,
        // TLS certificate and ingress report "is installed".
        assertThat(statuses()).containsExactly("Certificate Authority is installed", "TLS Certificate is installed",
                "PostgreSQL Cluster is being installed", "Keycloak is being installed", "Ingress is installed");
        // The created resources carry the typed hostname in the certificate's DNS names, the
        // Keycloak hostname and the ingress rule, and the realm's first user has the typed email.
        assertThat(CLIENT.resources(ClusterIssuer.class).withName("selfsigned-issuer").get()).isNotNull();
        assertThat(CLIENT.resources(Certificate.class).inNamespace("default").withName("control-center-keycloak-cert")
                .get().getSpec().getDnsNames()).containsExactly("keycloak.local");
        assertThat(CLIENT.resources(Cluster.class).inNamespace("default").withName("control-center-postgres").get()).isNotNull();
        assertThat(CLIENT.resources(Keycloak.class).inNamespace("default").withName("control-center-keycloak")
                .get().getSpec().getHostname().getHostname()).isEqualTo("keycloak.local");
        var realm = CLIENT.resources(KeycloakRealmImport.class).inNamespace("default").withName("control-center-realm")
                .get().getSpec().getRealm();
        assertThat(realm.getUsers().get(0).getEmail()).isEqualTo("ada@example.com");
        assertThat(realm.getClients().get(0).getRedirectUris()).containsExactly("http://localhost:8080/login/oauth2/code/oidc");
        assertThat(CLIENT.network().v1().ingresses().inNamespace("default").withName("control-center-keycloak-ingress")
                .get().getSpec().getRules().get(0).getHost()).isEqualTo("keycloak.local");
    }
}
