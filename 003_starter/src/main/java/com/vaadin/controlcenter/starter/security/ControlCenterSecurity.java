/*
 * Sets up web security as a Spring Boot auto-configuration built on Vaadin's web security base
 * class, driven by ControlCenterSecurityProperties. When the enabled flag is set, requests go
 * through OIDC login, back-channel OIDC logout and a client-initiated logout that redirects to the
 * provider; otherwise every request is permitted. The filter chain, web customizer, authentication
 * context and client registration repository are refresh-scoped, so they are rebuilt from current
 * properties after a configuration refresh. The nested configuration builds the registration
 * repository that the logout handler later uses.
 */
package com.vaadin.controlcenter.starter.security;

import com.vaadin.flow.spring.security.AuthenticationContext;
import com.vaadin.flow.spring.security.UidlRedirectStrategy;
import com.vaadin.flow.spring.security.VaadinWebSecurity;

import java.util.HashMap;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OAuth2LoginConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OidcLogoutConfigurer;
import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Control Center security configuration.
 */
@AutoConfiguration
@EnableWebSecurity
@ConditionalOnMissingBean(ControlCenterSecurity.class)
@EnableConfigurationProperties(ControlCenterSecurityProperties.class)
public class ControlCenterSecurity extends VaadinWebSecurity {

    /**
     * Read each time configure runs, for the enabled flag and the login, login-success and
     * logout-success routes.
     */
    private final ControlCenterSecurityProperties properties;
    /**
     * Handed to the OIDC logout success handler, which looks up the registration to find the
     * provider's end-session endpoint.
     */
    private final ClientRegistrationRepository clientRegistrationRepository;

    protected ControlCenterSecurity(ControlCenterSecurityProperties properties,
                                    ClientRegistrationRepository clientRegistrationRepository) {
        this.properties = properties;
        this.clientRegistrationRepository = clientRegistrationRepository;
    }

    /**
     * The refresh scope is needed, so security changes are applied after refresh.
     */
    @Override
    @Bean(name = "VaadinSecurityFilterChainBean")
    @RefreshScope
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        return super.filterChain(http);
    }

    @Override
    @Bean(name = "VaadinWebSecurityCustomizerBean")
    @RefreshScope
    public WebSecurityCustomizer webSecurityCustomizer() {
        return super.webSecurityCustomizer();
    }

    @Override
    @Bean(name = "VaadinAuthenticationContext")
    @RefreshScope
    public AuthenticationContext getAuthenticationContext() {
        return super.getAuthenticationContext();
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Own rules are added before super.configure because the base class adds its own request
        // rules, including a catch-all, and Spring Security refuses matchers registered after
        // anyRequest.
        if (this.properties.isEnabled()) {
            withSecurityEnabled(http);
            super.configure(http);
        } else {
            // super.configure is skipped here, so Vaadin's login view and access rules are not
            // applied and nothing requires authentication.
            withSecurityDisabled(http);
        }
    }

    protected void withSecurityEnabled(HttpSecurity http) throws Exception {
        http.authorizeHttpRequests(registry -> requestWhitelist(registry));
        http.oauth2Login(login -> configureOidcLogin(login));
        http.oidcLogout(oidcLogout -> configureOidcLogout(oidcLogout));
        http.logout(logout -> configureLogout(logout));
    }

    protected void withSecurityDisabled(HttpSecurity http) throws Exception {
        http.authorizeHttpRequests(registry -> authorizeAnyRequest(registry));
    }

    /**
     * Only actuator paths are opened here; every other path is left to the rules that
     * super.configure adds afterwards.
     */
    protected void requestWhitelist(AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry urlRegistry) {
        urlRegistry.requestMatchers("/actuator/**").permitAll();
    }

    private void configureOidcLogin(OAuth2LoginConfigurer<HttpSecurity> login) {
        // Unauthenticated users are sent to the configured login route, and after a successful
        // login they land on the login-success route.
        login.loginPage(this.properties.getLoginRoute());
        login.defaultSuccessUrl(this.properties.getLoginSuccessRoute());
    }

    private void configureOidcLogout(OidcLogoutConfigurer<HttpSecurity> logout) {
        // Accepts logout notifications sent directly by the provider, using Spring Security's
        // default back-channel settings.
        logout.backChannel(Customizer.withDefaults());
    }

    private void configureLogout(LogoutConfigurer<HttpSecurity> logout) {
        // After the local session ends, this handler redirects the browser to the provider's
        // end-session endpoint so the provider session ends too.
        OidcClientInitiatedLogoutSuccessHandler logoutSuccessHandler = new OidcClientInitiatedLogoutSuccessHandler(this.clientRegistrationRepository);
        String logoutSuccessRoute = this.properties.getLogoutSuccessRoute();
        // The provider is asked to send the user back to the logout-success route once its own
        // logout is done.
        logoutSuccessHandler.setPostLogoutRedirectUri(logoutSuccessRoute);
        // Vaadin's UIDL redirect strategy lets the redirect also work when logout is triggered
        // from a UIDL request rather than a full page request.
        logoutSuccessHandler.setRedirectStrategy(new UidlRedirectStrategy());
        logout.logoutSuccessHandler(logoutSuccessHandler);
    }

    private void authorizeAnyRequest(AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry urlRegistry) {
        urlRegistry.anyRequest().permitAll();
    }

    /**
     * The refresh scope is needed, so client registration changes are applied after refresh.
     */
    @Configuration
    @EnableConfigurationProperties(OAuth2ClientProperties.class)
    static class ClientRegistrationRepositoryConfiguration {

        @Bean
        @RefreshScope
        ClientRegistrationRepository clientRegistrationRepository(ControlCenterSecurityProperties properties) {
            // Stays empty when no issuer URI is set, giving a repository with no registrations.
            HashMap<String, ClientRegistration> registrations = new HashMap<>();

            String issuerUri = properties.getIssuerUri();

            if (issuerUri != null) {
                String issuerValidationUri = properties.getIssuerValidationUri();
                String clientId = properties.getClientId();
                String clientSecret = properties.getClientSecret();
                // The registration is built from the issuer location and the separate validation
                // URI, stored under the id "oidc" and requests only the openid scope.
                ClientRegistration registration = ClientRegistrations.fromOidcIssuerLocation(issuerUri, issuerValidationUri)
                        .registrationId("oidc")
                        .clientId(clientId)
                        .clientSecret(clientSecret)
                        .scope("openid")
                        .build();
                registrations.put("oidc", registration);
            }

            InMemoryClientRegistrationRepository delegate = new InMemoryClientRegistrationRepository(registrations);
            // The in-memory repository is wrapped in a DelegatingClientRegistrationRepository
            // before being exposed as the bean.
            return new DelegatingClientRegistrationRepository(delegate);
        }
    }

}
