/*
 * Builds the final wizard page, picking its content from the OIDC option stored earlier in the
 * shared StartupConfiguration. For an existing provider, it shows the issuer URI and client ID as
 * read-only fields bound through the step's Binder, and drops those bindings when the layout
 * detaches. Otherwise it explains the Keycloak resources to be installed and shows a dependency
 * grid built from the configuration. Being UI-scoped, one presenter instance serves each browser
 * UI.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.cluster.components.ClusterDependencyGrid;
import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepOption;
import com.vaadin.controlcenter.app.components.wizard.WizardStepPresenter;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

@UIScope
@SpringComponent
class SummaryStepPresenter extends WizardStepPresenter<StartupConfiguration> {

  static final String SUMMARY_STEP_LABEL = "Summary";
  static final String SUMMARY_STEP_TITLE = "Configuration Summary";
  static final String EXISTING_PROVIDER_DESCRIPTION = ""
      + "You have selected to use an existing OpenID Connect for\n"
      + "authentication. Control Center will be configured to use\n"
      + "the following provider issuer and client.\n";
  static final String CREATE_KEYCLOAK_DESCRIPTION = ""
      + "You have selected to create a new Keycloak instance for\n"
      + "authentication. In this step you can install all the\n"
      + "resources required for deploying Keycloak: the certificate,\n"
      + "the database, the Ingress and Keycloak itself with its\n"
      + "realm. Once the resources are installed, Control Center\n"
      + "will be configured to use the new Keycloak instance for\n"
      + "authentication.\n";

  /**
   * Maps the configuration to the ClusterDependencyGrid listing the resources for a new Keycloak
   * setup.
   */
  private final CreateKeycloakDependencyGridSupplier gridSupplier;

  SummaryStepPresenter(CreateKeycloakDependencyGridSupplier gridSupplier) {
    super(SUMMARY_STEP_LABEL, SUMMARY_STEP_TITLE, null);
    this.gridSupplier = gridSupplier;
  }

  @Override
  protected FlexLayout present(Binder<StartupConfiguration> binder,
      StartupConfiguration configuration) {
    // Any option that is not an OidcStepExistingProviderOption, including null, leads to the
    // Keycloak branch, because instanceof is false for null.
    RadioButtonStepOption<StartupConfiguration> option = configuration.getOidcProviderOption();
    FlexLayout layout = new FlexLayout();
    layout.setFlexDirection(FlexLayout.FlexDirection.COLUMN);

    if (option instanceof OidcStepExistingProviderOption) {
      Paragraph description = new Paragraph(EXISTING_PROVIDER_DESCRIPTION);
      description.addClassName("text-justify");
      TextField issuerUriField = new TextField("Issuer URI");
      binder.forField(issuerUriField)
          .bindReadOnly(StartupConfiguration::getOidcIssuerUri);
      TextField clientIdField = new TextField("Client ID");
      binder.forField(clientIdField)
          .bindReadOnly(StartupConfiguration::getOidcClientId);
      layout.add(description, issuerUriField, clientIdField);

      // Without this listener, the shared binder would keep bindings to fields that are no longer
      // shown. Each later call to present would then add more bindings. Unregistering makes the
      // cleanup run only once per layout.
      layout.addDetachListener(
          event -> {
            binder.removeBinding(issuerUriField);
            binder.removeBinding(clientIdField);
            event.unregisterListener();
          }
      );
      // The bindings were added after any earlier read, so reading the bean again fills the two
      // new fields with the current issuer URI and client ID.
      binder.readBean(configuration);

    } else {
      // A new grid is built on each call to present, so it always reflects the configuration as it
      // stands at that moment.
      ClusterDependencyGrid grid = gridSupplier.apply(configuration);
      grid.addClassName("py-m");
      Paragraph description = new Paragraph(CREATE_KEYCLOAK_DESCRIPTION);
      description.addClassName("text-justify");
      layout.add(description, grid);
    }

    return layout;
  }
}
