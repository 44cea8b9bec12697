package com.vaadin.controlcenter.starter;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from vaadin.control-center.*, set in the app's properties or by Control Center in the
 * app's Kubernetes ConfigMap.
 */
@ConfigurationProperties(prefix = "vaadin.control-center")
public class ControlCenterProperties {

    /**
     * Without it, the Control Center security setup is skipped.
     */
    private String registrationId;
    private String clientId;
    private String clientSecret;
    /**
     * Where the provider's discovery document is fetched from.
     */
    private String issuerBackendUri;
    /**
     * Must equal the issuer named in the discovery document.
     */
    private String issuerFrontendUri;
    private List<String> clientScope = List.of("openid");

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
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

    public String getIssuerBackendUri() {
        return issuerBackendUri;
    }

    public void setIssuerBackendUri(String issuerBackendUri) {
        this.issuerBackendUri = issuerBackendUri;
    }

    public String getIssuerFrontendUri() {
        return issuerFrontendUri;
    }

    public void setIssuerFrontendUri(String issuerFrontendUri) {
        this.issuerFrontendUri = issuerFrontendUri;
    }

    public List<String> getClientScope() {
        return clientScope;
    }

    public void setClientScope(List<String> clientScope) {
        this.clientScope = clientScope;
    }
}
