/*
 * Holds the values the startup wizard collects, as one mutable Serializable bean that step
 * presenters and options read and write through Binders and direct setters. Every field starts as
 * null, and the accessors store and return values as given, with no checks or copies. A step must
 * therefore set a value before a later step relies on it.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.components.wizard.RadioButtonStepOption;

import io.fabric8.kubernetes.api.model.Namespace;

import java.io.Serializable;

public class StartupConfiguration implements Serializable {

    /**
     * The Kubernetes namespace object from the fabric8 client model, kept whole rather than by
     * name.
     */
    private Namespace namespace;

    /**
     * The issuer URI, client ID and client secret are written by the existing-provider option's
     * binder when that option's isValid succeeds.
     */
    private String oidcIssuerUri;
    private String oidcIssuerValidationUri;
    private String oidcClientId;
    private String oidcClientSecret;

    private String hostname;

    /**
     * The user fields are bound to the realm step's form fields, which write to and read from
     * them.
     */
    private String userFirstName;
    private String userLastName;
    private String userEmailAddress;
    private String userPassword;
    /**
     * Stores the chosen option object itself rather than a key; OidcStepPresenter routes on its
     * runtime type, and validation calls its isValid.
     */
    private RadioButtonStepOption<StartupConfiguration> oidcProviderOption;

    private RadioButtonStepOption<StartupConfiguration> certificateOption;

    public Namespace getNamespace() {
        return namespace;
    }

    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    public String getOidcIssuerUri() {
        return oidcIssuerUri;
    }

    public void setOidcIssuerUri(String oidcIssuerUri) {
        this.oidcIssuerUri = oidcIssuerUri;
    }

    public String getOidcIssuerValidationUri() {
        return oidcIssuerValidationUri;
    }

    public void setOidcIssuerValidationUri(String oidcIssuerValidationUri) {
        this.oidcIssuerValidationUri = oidcIssuerValidationUri;
    }

    public String getOidcClientId() {
        return oidcClientId;
    }

    public void setOidcClientId(String oidcClientId) {
        this.oidcClientId = oidcClientId;
    }

    public String getOidcClientSecret() {
        return oidcClientSecret;
    }

    public void setOidcClientSecret(String oidcClientSecret) {
        this.oidcClientSecret = oidcClientSecret;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getUserEmailAddress() {
        return userEmailAddress;
    }

    public void setUserEmailAddress(String userEmailAddress) {
        this.userEmailAddress = userEmailAddress;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public RadioButtonStepOption<StartupConfiguration> getOidcProviderOption() {
        return oidcProviderOption;
    }

    public void setOidcProviderOption(RadioButtonStepOption<StartupConfiguration> oidcProviderOption) {
        this.oidcProviderOption = oidcProviderOption;
    }

    public RadioButtonStepOption<StartupConfiguration> getCertificateOption() {
        return certificateOption;
    }

    public void setCertificateOption(RadioButtonStepOption<StartupConfiguration> certificateOption) {
        this.certificateOption = certificateOption;
    }
}
