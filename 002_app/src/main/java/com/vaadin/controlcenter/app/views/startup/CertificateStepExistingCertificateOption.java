/*
 * Radio option for uploading an existing certificate, labelled with EXISTING_CERTIFICATE_OPTION.
 * getComponent ignores the configuration and returns a new full-width Upload on each call.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepOption;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

@UIScope
@SpringComponent
class CertificateStepExistingCertificateOption extends RadioButtonStepOption<StartupConfiguration> {

    static final String EXISTING_CERTIFICATE_OPTION = "Upload an existing certificate";

    /**
     * UI-scoped Spring bean; the certificate presenter receives this instance and lists it first
     * among the radio items.
     */
    CertificateStepExistingCertificateOption() {
        super(EXISTING_CERTIFICATE_OPTION);
    }

    @Override
    protected Component getComponent(StartupConfiguration configuration) {
        Upload upload = new Upload();
        upload.setWidthFull();
        return upload;
    }

    @Override
    public boolean isValid(StartupConfiguration configuration) {
        return false;
    }
}
