/*
 * Runs the whole startup wizard with Kubernetes access pointed at the CLUSTER address from
 * KaribuTest. It checks that finishing writes the security settings into the control-center-app
 * ConfigMap. It also checks that the settings reach the oidc client registration with the typed
 * secret, and that the browser is sent to the root path. The static block must run before the
 * Spring context starts so the Kubernetes client picks up these settings.
 */
package com.vaadin.controlcenter.app.views.startup;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ComboBoxKt;
import com.vaadin.controlcenter.app.ControlCenterApplication;
import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.controlcenter.app.cluster.components.NamespaceComboBox;
import com.vaadin.controlcenter.app.security.OidcDiscovery;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.test.context.ActiveProfiles;

/**
 * Runs the console with its local profile against the stand-in, so Spring Cloud Kubernetes reads
 * and reloads the ConfigMap from there.
 */
@SpringBootTest(classes = ControlCenterApplication.class, properties = "vaadin.control-center.security.enabled=false")
@ActiveProfiles("local")
class StartupFinishTest extends KaribuTest {

    static {
        // The client talks only to CLUSTER's URL in the default namespace, and it looks for
        // neither a kubeconfig nor a service-account token.
        System.setProperty("kubernetes.master", CLUSTER.url("/"));
        System.setProperty("kubernetes.namespace", "default");
        System.setProperty("kubernetes.auth.tryKubeConfig", "false");
        System.setProperty("kubernetes.auth.tryServiceAccount", "false");
    }

    @Autowired
    private Environment environment;

    @Autowired
    private ClientRegistrationRepository clientRegistrationRepository;

    @Test
    void finishWritesTheSettingsThatTheConsoleReloadsAndSendsTheBrowserHome() throws InterruptedException {
        String issuer = OidcDiscovery.serve(null);
        // Finish waits for the reloaded settings: first see that the ConfigMap reaches the console.
        for (int i = 0; i < 300 && environment.getProperty("vaadin.control-center.security.configured") == null; i++) {
            Thread.sleep(100);
        }
        // If polling ran out, this fails with null rather than "false".
        assertThat(environment.getProperty("vaadin.control-center.security.configured")).isEqualTo("false");

        UI.getCurrent().navigate(StartupView.class);
        // The wizard runs in this order: pick the namespace and click Next, then fill the issuer
        // and client id into the first two text fields and the secret, click Next to the summary,
        // and click Finish.
        ComboBoxKt.selectByLabel(_get(NamespaceComboBox.class), "default");
        ButtonKt._click(_get(Button.class, spec -> spec.withId("wizard-dialog-next")));
        _find(TextField.class).get(0).setValue(issuer);
        _find(TextField.class).get(1).setValue("console");
        _get(PasswordField.class).setValue("s3cret");
        ButtonKt._click(_get(Button.class, spec -> spec.withId("wizard-dialog-next")));
        ButtonKt._click(_get(Button.class, spec -> spec.withId("wizard-dialog-finish")));

        // The ConfigMap now records configured as true, along with the issuer and client id. The
        // secret is checked on the client registration instead.
        assertThat(CLIENT.configMaps().inNamespace("default").withName("control-center-app").get().getData())
                .containsEntry("vaadin.control-center.security.configured", "true")
                .containsEntry("vaadin.control-center.security.issuer-uri", issuer)
                .containsEntry("vaadin.control-center.security.client-id", "console");
        // The oidc registration carries the typed secret, which shows that the console picked up
        // the new settings.
        assertThat(clientRegistrationRepository.findByRegistrationId("oidc").getClientSecret()).isEqualTo("s3cret");
        // Sending the browser home shows up as a pending JavaScript call with "/" among its
        // parameters.
        assertThat(UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations())
                .anyMatch(js -> js.getInvocation().getParameters().contains("/"));
    }
}
