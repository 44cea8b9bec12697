/*
 * Drives the wizard step where the user chooses how to get an identity provider: use an existing
 * one or create Keycloak. The radio group is bound to the configuration's oidcProviderOption, and
 * validation delegates to whichever option is selected. The next step is chosen from that
 * selection each time the wizard asks for it. The two follow-up steps are supplied through
 * setters, so they must be set before the user moves past this step.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepOption;
import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepPresenter;
import com.vaadin.controlcenter.app.components.wizard.WizardStep;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

@UIScope
@SpringComponent
class OidcStepPresenter extends RadioButtonStepPresenter<StartupConfiguration> {
    static final String OIDC_STEP_LABEL = "Provider";
    static final String OIDC_STEP_TITLE = "Configure an Identity Provider";
    static final String OIDC_STEP_DESCRIPTION = """
                Now configure an identity provider for Control Center.
                Control Center uses OpenID Connect to identify users and
                authenticate them. You can either use an existing OpenID
                Connect provider or create a new one by installing a new
                Keycloak instance in the cluster.
            """;
    private final OidcStepExistingProviderOption existingProviderOption;
    private final OidcStepCreateKeycloakOption createKeycloakOption;
    /**
     * Targets returned by nextStepFor; each stays null until its matching setter is called.
     */
    private WizardStep existingProviderNextStep;
    private WizardStep createKeycloakNextStep;

    OidcStepPresenter(OidcStepExistingProviderOption existingProviderOption, OidcStepCreateKeycloakOption createKeycloakOption) {
        super(OIDC_STEP_LABEL, OIDC_STEP_TITLE, OIDC_STEP_DESCRIPTION);
        this.existingProviderOption = existingProviderOption;
        this.createKeycloakOption = createKeycloakOption;
    }

    @Override
    protected void bindAndSetValues(RadioButtonGroup<RadioButtonStepOption<StartupConfiguration>> radioButtonGroup,
                                    Binder<StartupConfiguration> binder, StartupConfiguration configuration) {
        binder.forField(radioButtonGroup)
                .bind(StartupConfiguration::getOidcProviderOption, StartupConfiguration::setOidcProviderOption);

        radioButtonGroup.setItems(existingProviderOption, createKeycloakOption);
        // Defaults the choice to the existing provider when none has been made yet, so that on the
        // first visit validate and nextStepFor have a selected option to work with.
        if (configuration.getOidcProviderOption() == null) {
            configuration.setOidcProviderOption(existingProviderOption);
        }
    }

    @Override
    protected boolean validate(Binder<StartupConfiguration> binder, StartupConfiguration configuration) {
        // The result of writing the radio selection is ignored; validity is decided only by the
        // selected option's own check, which for the existing provider also commits its fields.
        binder.writeBeanIfValid(configuration);
        return configuration.getOidcProviderOption().isValid(configuration);
    }

    void setExistingProviderNextStep(WizardStep existingProviderNextStep) {
        this.existingProviderNextStep = existingProviderNextStep;
    }

    void setCreateKeycloakNextStep(WizardStep createKeycloakNextStep) {
        this.createKeycloakNextStep = createKeycloakNextStep;
    }

    @Override
    public WizardStep createStepFor(StartupConfiguration configuration) {
        final WizardStep step = super.createStepFor(configuration);

        // The supplier runs when the wizard asks for the next step, not here, so changing the
        // selection after the step is created still routes correctly.
        step.setNextStepSupplier(() -> {
            return nextStepFor(configuration);
        });

        return step;
    }

    private WizardStep nextStepFor(StartupConfiguration configuration) {
        var option = configuration.getOidcProviderOption();
        // Only the create-Keycloak option leads to createKeycloakNextStep; any other value,
        // including null, falls through to existingProviderNextStep.
        if (option instanceof OidcStepCreateKeycloakOption) {
            return createKeycloakNextStep;
        } else {
            return existingProviderNextStep;
        }
    }
}
