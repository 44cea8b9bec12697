/*
 * Offers the wizard choice of using an OpenID Connect provider that already exists, and collects
 * its issuer URI, client ID and client secret. getComponent builds three new required fields,
 * binds them to the configuration through this option's own Binder and loads the current values
 * into them. Detaching the layout removes those bindings again. isValid then commits the field
 * values to the configuration, so it must run while the fields are still bound.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepOption;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;
import com.vaadin.flow.theme.lumo.LumoUtility;

@UIScope
@SpringComponent
class OidcStepExistingProviderOption extends RadioButtonStepOption<StartupConfiguration> {
    static final String EXISTING_OIDC_OPTION = "Configure an existing OpenID Connect provider";

    static final String OIDC_ISSUER_URI_LABEL = "Issuer URI";
    static final String OIDC_ISSUER_URI_HELPER = "The URI to the OpenID Connect provider's issuer endpoint";
    static final String OIDC_CLIENT_ID_LABEL = "Client ID";
    static final String OIDC_CLIENT_ID_HELPER = "The client ID to use when authenticating with the OpenID Connect provider";
    static final String OIDC_CLIENT_SECRET_LABEL = "Client Secret";
    static final String OIDC_CLIENT_SECRET_HELPER = "The client secret to use when authenticating with the OpenID Connect provider";

    /**
     * A single Binder serves this UI-scoped option for its whole life; every getComponent call
     * adds bindings for new fields to it, which is why the detach listener removes them.
     */
    private final Binder<StartupConfiguration> binder;

    OidcStepExistingProviderOption() {
        super(EXISTING_OIDC_OPTION);
        binder = new Binder<>();
    }

    @Override
    public FlexLayout getComponent(StartupConfiguration configuration) {
        final TextField oidcUriField = new TextField();
        final TextField clientIdField = new TextField();
        final PasswordField clientSecretField = new PasswordField();
        oidcUriField.addClassName(LumoUtility.Width.FULL);
        oidcUriField.setLabel(OIDC_ISSUER_URI_LABEL);
        oidcUriField.setHelperText(OIDC_ISSUER_URI_HELPER);
        oidcUriField.setAutofocus(true);
        // asRequired makes an empty field fail validation, so isValid returns false until all
        // three fields hold values.
        binder.forField(oidcUriField).asRequired().bind(StartupConfiguration::getOidcIssuerUri, StartupConfiguration::setOidcIssuerUri);

        clientIdField.addClassName(LumoUtility.Width.FULL);
        clientIdField.setLabel(OIDC_CLIENT_ID_LABEL);
        clientIdField.setHelperText(OIDC_CLIENT_ID_HELPER);
        binder.forField(clientIdField).asRequired().bind(StartupConfiguration::getOidcClientId, StartupConfiguration::setOidcClientId);

        clientSecretField.addClassName(LumoUtility.Width.FULL);
        clientSecretField.setLabel(OIDC_CLIENT_SECRET_LABEL);
        clientSecretField.setHelperText(OIDC_CLIENT_SECRET_HELPER);
        binder.forField(clientSecretField).asRequired().bind(StartupConfiguration::getOidcClientSecret, StartupConfiguration::setOidcClientSecret);

        final var layout = new FlexLayout();
        layout.addClassName(LumoUtility.Display.FLEX + "-col");
        layout.add(oidcUriField, clientIdField, clientSecretField);
        // Removing the bindings keeps a later getComponent call from validating fields that are no
        // longer shown; unregistering the listener stops it from firing again for this layout.
        layout.addDetachListener(event -> {
            binder.removeBinding(oidcUriField);
            binder.removeBinding(clientIdField);
            binder.removeBinding(clientSecretField);
            event.unregisterListener();
        });

        // Reading after binding fills the new fields from the configuration, so values entered
        // earlier reappear when the step is shown again.
        binder.readBean(configuration);
        return layout;
    }

    @Override
    public boolean isValid(StartupConfiguration configuration) {
        // Writes all three values into the configuration only when every binding validates;
        // otherwise nothing is written and false is returned.
        return binder.writeBeanIfValid(configuration);
    }
}
