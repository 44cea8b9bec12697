/*
 * Wizard radio option that asks for the Keycloak hostname and writes it into the startup
 * configuration. getComponent builds a required text field bound to the hostname, loads the
 * configuration's current value into it, and removes that binding when the layout detaches.
 * isValid then writes the field back only if validation passes. The binder lives as long as this
 * UI-scoped bean, so each getComponent call adds a fresh binding to the same binder.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepOption;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;
import com.vaadin.flow.theme.lumo.LumoUtility.FontSize;
import com.vaadin.flow.theme.lumo.LumoUtility.Gap;
import com.vaadin.flow.theme.lumo.LumoUtility.TextAlignment;
import com.vaadin.flow.theme.lumo.LumoUtility.TextColor;

@UIScope
@SpringComponent
class CertificateStepCreateCertificateOption extends RadioButtonStepOption<StartupConfiguration> {

    static final String CREATE_CERTIFICATE_OPTION = "Create a new certificate";
    static final String CERTIFICATE_HOSTNAME_LABEL = "Hostname of the Keycloak instance";
    static final String CERTIFICATE_HOSTNAME_HELPER = "The hostname of the Keycloak instance, which should be resolvable by the browser";

    static final String DESCRIPTION = """
        This option will create a new certificate for the Keycloak instance.
        The certificate will be created for the hostname that will be used
        to access Keycloak from outside the cluster. If you are running a
        local cluster on your machine, you need to add an entry to your
        hosts file to resolve the hostname to the IP address of the cluster,
        for example adding '127.0.0.1 keycloak.local' to '/etc/hosts' on
        Unix-based systems and use 'keycloak.local' as the hostname here.
        """;

    private final Binder<StartupConfiguration> binder;

    /**
     * Creates its own binder. The other constructor accepts one from the caller.
     */
    CertificateStepCreateCertificateOption() {
        this(new Binder<>());
    }

    CertificateStepCreateCertificateOption(Binder<StartupConfiguration> binder) {
        super(CREATE_CERTIFICATE_OPTION);
        this.binder = binder;
    }

    @Override
    protected FlexLayout getComponent(StartupConfiguration configuration) {
        TextField hostnameField = new TextField();
        hostnameField.addClassName("w-full");
        hostnameField.setLabel(CERTIFICATE_HOSTNAME_LABEL);
        hostnameField.setHelperText(CERTIFICATE_HOSTNAME_HELPER);
        hostnameField.setAutofocus(true);
        // asRequired makes an empty hostname fail validation, so isValid returns false until a
        // value is entered.
        binder.forField(hostnameField)
                .asRequired()
                .bind(StartupConfiguration::getHostname, StartupConfiguration::setHostname);
        Paragraph paragraph = new Paragraph(DESCRIPTION);
        paragraph.addClassNames(TextAlignment.JUSTIFY, FontSize.SMALL, TextColor.SECONDARY);

        FlexLayout layout = new FlexLayout();
        layout.setFlexDirection(FlexLayout.FlexDirection.COLUMN);
        layout.addClassName(Gap.MEDIUM);
        layout.add(hostnameField, paragraph);

        // Because the binder outlives the layout, the binding is removed on detach. Otherwise a
        // rebuilt component would add a second hostname binding and the detached field would still
        // be validated and written. The listener then unregisters itself so it runs once.
        layout.addDetachListener(event -> {
            binder.removeBinding(hostnameField);
            event.unregisterListener();
        });

        // readBean copies the hostname into the field without tying the field to the bean. Edits
        // reach the configuration only through isValid.
        binder.readBean(configuration);

        return layout;
    }

    @Override
    public boolean isValid(StartupConfiguration configuration) {
        // Writes all bound values into the given configuration only when every binding validates,
        // and returns whether the write happened.
        return binder.writeBeanIfValid(configuration);
    }
}
