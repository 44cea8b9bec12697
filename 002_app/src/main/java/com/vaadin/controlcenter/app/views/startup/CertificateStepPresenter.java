/*
 * Certificate step of the startup wizard, offering the two certificate options as a radio group.
 * bindAndSetValues binds the group's selection to the configuration's certificate option, lists
 * both options, disables the group and stores the create option in the configuration. validate
 * then copies the binder's values into the configuration and hands the verdict to whichever option
 * is stored there. Both options are UI-scoped beans injected here, so the radio items are the same
 * instances the configuration can hold.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepOption;
import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepPresenter;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

@UIScope
@SpringComponent
class CertificateStepPresenter extends RadioButtonStepPresenter<StartupConfiguration> {

    static final String CERTIFICATE_STEP_LABEL = "Certificate";
    static final String CERTIFICATE_STEP_TITLE = "Setup a TLS Certificate";
    static final String CERTIFICATE_STEP_DESCRIPTION = """
            Control Center requires a TLS certificate to secure the
            communication between the Keycloak instance and the clients.
            You can either use an existing certificate or create a new one.
            The certificate will be signed by the internal Control Center
            Certificate Authority which is trusted inside the cluster.
        """;

    private final CertificateStepExistingCertificateOption existingCertificateOption;
    private final CertificateStepCreateCertificateOption createCertificateOption;

    CertificateStepPresenter(
            CertificateStepExistingCertificateOption existingCertificateOption,
            CertificateStepCreateCertificateOption createCertificateOption
    ) {
        super(CERTIFICATE_STEP_LABEL, CERTIFICATE_STEP_TITLE, CERTIFICATE_STEP_DESCRIPTION);
        this.existingCertificateOption = existingCertificateOption;
        this.createCertificateOption = createCertificateOption;
    }

    @Override
    protected void bindAndSetValues(RadioButtonGroup<RadioButtonStepOption<StartupConfiguration>> radioButtonGroup, Binder<StartupConfiguration> binder, StartupConfiguration configuration) {
        binder.forField(radioButtonGroup)
                .bind(StartupConfiguration::getCertificateOption, StartupConfiguration::setCertificateOption);
        radioButtonGroup.setItems(
                existingCertificateOption,
                createCertificateOption
        );
        // The group is disabled and the configuration is pointed at the create option, so
        // validation goes through that option's hostname check.
        radioButtonGroup.setEnabled(false);
        configuration.setCertificateOption(createCertificateOption);
    }

    @Override
    protected boolean validate(Binder<StartupConfiguration> binder, StartupConfiguration configuration) {
        // The result of this write is not used; only the stored option's isValid decides. For
        // example, with the create option stored and the hostname left empty, validate returns
        // false.
        binder.writeBeanIfValid(configuration);
        return configuration.getCertificateOption().isValid(configuration);
    }
}
