/*
 * Binds settings under vaadin.control-center.idm into a mutable bean that the security and client
 * registration configurations read. The string constants give the full property key for each
 * field. By default identity management is off, the logout redirect is "{baseUrl}", and every
 * other value is null until configured. The issuer frontend URI and the client registration id are
 * needed whenever an issuer backend URI is set.
 */
package com.vaadin.controlcenter.starter.idm;

import java.io.Serializable;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = IdentityManagementProperties.PREFIX)
public final class IdentityManagementProperties
        implements Serializable {

    /**
     * Kebab-case keys under this prefix bind to the camelCase fields through Spring Boot's relaxed
     * binding, for example client-registration-id to clientRegistrationId.
     */
    public static final String PREFIX = "vaadin.control-center.idm";

    public static final String ENABLED = PREFIX + ".enabled";
    public static final String LOGIN_ROUTE = PREFIX + ".login-route";
    public static final String LOGIN_SUCCESS_ROUTE = PREFIX + ".login-success-route";
    public static final String LOGOUT_SUCCESS_ROUTE = PREFIX + ".logout-success-route";
    public static final String ISSUER_BACKEND_URI = PREFIX + ".issuer-backend-uri";
    public static final String ISSUER_FRONTEND_URI = PREFIX + ".issuer-frontend-uri";
    public static final String CLIENT_ID = PREFIX + ".client-id";
    public static final String CLIENT_SECRET = PREFIX + ".client-secret";
    public static final String CLIENT_REGISTRATION_ID = PREFIX + ".client-registration-id";

    /**
     * Defaults to false, which makes the security configuration permit every request.
     */
    private boolean enabled = false;
    private String loginRoute;
    private String loginSuccessRoute;
    /**
     * The placeholder is expanded when logout runs, so the provider sends users back to this
     * application's root.
     */
    private String logoutSuccessRoute = "{baseUrl}";
    /**
     * Null leaves the client registration repository empty; when set, metadata is fetched from
     * here at bean creation.
     */
    private String issuerBackendUri;
    /**
     * Must equal the "issuer" value in the provider metadata exactly, or bean creation fails.
     */
    private String issuerFrontendUri;
    private String clientId;
    private String clientSecret;
    /**
     * Key of the single registration in the repository, used again when the login and logout
     * handlers look up the client.
     */
    private String clientRegistrationId;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    public String getLogoutSuccessRoute() {
        return logoutSuccessRoute;
    }

    public void setLogoutSuccessRoute(String logoutSuccessRoute) {
        this.logoutSuccessRoute = logoutSuccessRoute;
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

    public String getClientRegistrationId() {
        return clientRegistrationId;
    }

    public void setClientRegistrationId(String clientRegistrationId) {
        this.clientRegistrationId = clientRegistrationId;
    }

}
