/*
 * Builds a five-step setup wizard at the "startup" route that anonymous users can open. When the
 * wizard finishes, it writes the chosen OpenID Connect client settings into the application's
 * ConfigMap and sends the browser to the main view. Every step presenter receives the same
 * StartupConfiguration instance, so values entered in one step are visible to later steps and to
 * configureSpringSecurity. The OIDC step branches: creating Keycloak continues with the
 * certificate step, while an existing provider jumps straight to the summary.
 */
package com.vaadin.controlcenter.app.views.startup;

import static com.vaadin.controlcenter.app.views.startup.StartupViewValues.APPLICATION_NAME;
import static com.vaadin.controlcenter.app.views.startup.StartupViewValues.OIDC_PROVIDER_KEY;
import static com.vaadin.controlcenter.app.views.startup.StartupViewValues.REDIRECT_ROUTE;

import com.vaadin.controlcenter.app.cluster.services.configmap.ConfigMapService;
import com.vaadin.controlcenter.app.components.wizard.WizardDialog;
import com.vaadin.controlcenter.app.components.wizard.WizardStep;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import io.fabric8.kubernetes.api.model.ConfigMap;

import java.util.Map;

import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

@Route(value = "startup")
@AnonymousAllowed
public class StartupView extends VerticalLayout {

  private final transient ConfigMapService configMapService;
  /**
   * The single mutable state shared by all five steps; getConfiguration returns this same
   * instance, not a copy.
   */
  private final StartupConfiguration configuration = new StartupConfiguration();
  private final transient ClientRegistrationRepository clientRegistrationRepository;


  StartupView(
      NamespaceStepPresenter namespaceStepPresenter,
      OidcStepPresenter oidcStepPresenter,
      CertificateStepPresenter certificateStepPresenter,
      RealmStepPresenter realmStepPresenter,
      SummaryStepPresenter summaryStepPresenter,
      ConfigMapService configMapService,
      ClientRegistrationRepository clientRegistrationRepository) {

    this.configMapService = configMapService;
    this.clientRegistrationRepository = clientRegistrationRepository;

    // All steps must exist before the branch targets are handed to the OIDC presenter below, so
    // creation comes first.
    WizardStep namespaceStep = namespaceStepPresenter.createStepFor(configuration);
    WizardStep oidcStep = oidcStepPresenter.createStepFor(configuration);
    WizardStep tlsCertStep = certificateStepPresenter.createStepFor(configuration);
    WizardStep realmStep = realmStepPresenter.createStepFor(configuration);
    WizardStep summaryStep = summaryStepPresenter.createStepFor(configuration);

    // These two calls give the OIDC step its two possible successors, so the choice made there
    // decides whether the certificate and realm steps are visited.
    oidcStepPresenter.setCreateKeycloakNextStep(tlsCertStep);
    oidcStepPresenter.setExistingProviderNextStep(summaryStep);

    WizardDialog wizard = new WizardDialog();
    wizard.addStep(namespaceStep);
    wizard.addStep(oidcStep);
    wizard.addStep(tlsCertStep);
    wizard.addStep(realmStep);
    wizard.addStep(summaryStep);
    wizard.setFinishCommand(this::onFinish);
    wizard.open();
  }

  StartupConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * Writes the security configuration and waits until the Spring security registration is ready
   * before redirecting to the main view. For that we poll the
   * {@link ClientRegistrationRepository} until the configuration is ready.
   *
   * @return true once the redirect has been requested
   */
  boolean onFinish() {
    // Updates the ConfigMap named "control-center-app" by passing configureSpringSecurity as the
    // callback that edits its data. The loop that follows has no timeout, so this method returns
    // only once a registration with id "oidc" can be found.
    configMapService.update(APPLICATION_NAME, this::configureSpringSecurity);
    // Wait for the Spring security registration to be ready
    while (clientRegistrationRepository.findByRegistrationId(OIDC_PROVIDER_KEY) == null) {
    }
    // Redirect to the main view
    UI.getCurrent().getPage().setLocation(REDIRECT_ROUTE);
    // Always true, since this line is reached only after the registration lookup returned non-null
    // and the redirect was requested.
    return true;
  }

  /**
   * Edits the ConfigMap's data map in place with values taken from the shared configuration. Every
   * key is placed under the "vaadin.control-center.security" prefix.
   */
  private void configureSpringSecurity(ConfigMap configMap) {
    String issuerUri = configuration.getOidcIssuerUri();
    String issuerValidationUri = configuration.getOidcIssuerValidationUri();
    String clientId = configuration.getOidcClientId();
    String clientSecret = configuration.getOidcClientSecret();
    Map<String, String> config = configMap.getData();
    String prefix = "vaadin.control-center.security";
    config.put(prefix + ".issuer-uri", issuerUri);
    // The validation URI is optional. When it is null, its key is not written, and any value
    // already stored under it is left as it was.
    if (issuerValidationUri != null) {
      config.put(prefix + ".issuer-validation-uri", issuerValidationUri);
    }
    config.put(prefix + ".client-id", clientId);
    config.put(prefix + ".client-secret", clientSecret);
    config.put(prefix + ".configured", "true");
    // With OIDC_PROVIDER_KEY set to "oidc", this yields "/oauth2/authorization/oidc". That is the
    // path where Spring Security starts OAuth2 login for that registration id.
    config.put(prefix + ".login-route", "/oauth2/authorization/" + OIDC_PROVIDER_KEY);
    config.put(prefix + ".login-success-route", "/");
  }
}
