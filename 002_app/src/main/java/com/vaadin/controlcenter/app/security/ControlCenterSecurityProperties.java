/*
 * Holds the login settings for the OIDC provider as plain bean properties that Spring Boot binds
 * through the setters. Issuer, validation issuer, client id and secret describe the provider, and
 * the two routes name where login starts and where it lands. configured keeps Java's default of
 * false unless a bound value sets it.
 */
package com.vaadin.controlcenter.app.security;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from vaadin.control-center.security.*, the keys the startup wizard writes into the
 * application's ConfigMap.
 */
@ConfigurationProperties(prefix = "vaadin.control-center.security")
public class ControlCenterSecurityProperties {

    private String issuerUri;
    /**
     * The issuer the provider's discovery document must name; the issuer URI when unset.
     */
    private String issuerValidationUri;
    private String clientId;
    private String clientSecret;
    /**
     * False until the startup wizard has configured login.
     */
    private boolean configured;
    /**
     * Both routes stay null unless configuration sets them; no default is filled in here.
     */
    private String loginRoute;
    private String loginSuccessRoute;

    public String getIssuerUri() {
        return issuerUri;
    }

    public void setIssuerUri(String issuerUri) {
        this.issuerUri = issuerUri;
    }

    public String getIssuerValidationUri() {
        return issuerValidationUri;
    }

    public void setIssuerValidationUri(String issuerValidationUri) {
        this.issuerValidationUri = issuerValidationUri;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public String getLoginRoute() {
        return loginRoute;
    }

    public void setLoginRoute(String loginRoute) {
        this.loginRoute = loginRoute;
    }

    public String getLoginSuccessRoute() {
        return loginSuccessRoute;
    }

    public void setLoginSuccessRoute(String loginSuccessRoute) {
        this.loginSuccessRoute = loginSuccessRoute;
    }
}
