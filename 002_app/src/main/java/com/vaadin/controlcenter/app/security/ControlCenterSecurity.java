/*
 * Builds the Spring Security filter chain, choosing between two beans with the same name based on
 * the vaadin.control-center.security.enabled property. When the property is "false", the chain
 * permits every request. When it is "true" or missing, the Vaadin chain from the superclass is
 * built, and configure adds its rules first. Those rules whitelist static paths and the actuator,
 * then either wire OIDC login and logout (when the properties are configured) or send login to
 * /startup. The nested configuration builds the client registration repository from the issuer and
 * client properties, and both it and the secured chain are refresh-scoped.
 */
package com.vaadin.controlcenter.app.security;

import com.vaadin.flow.spring.security.RequestUtil;
import com.vaadin.flow.spring.security.UidlRedirectStrategy;
import com.vaadin.flow.spring.security.VaadinDefaultRequestCache;
import com.vaadin.flow.spring.security.VaadinWebSecurity;

import java.util.HashMap;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer;
import org.springframework.security.config.annotation.web.configurers.RequestCacheConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OAuth2LoginConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OidcLogoutConfigurer;
import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.web.SecurityFilterChain;

@AutoConfiguration
@EnableConfigurationProperties(ControlCenterSecurityProperties.class)
class ControlCenterSecurity extends VaadinWebSecurity {

    /**
     * Both chain beans register under this one name, and their property conditions never match
     * together, so at most one of them is created.
     */
    private static final String FILTER_CHAIN_BEAN_NAME =
            "VaadinSecurityFilterChainBean";

    private final ControlCenterSecurityProperties properties;
    /**
     * Used only for logout, where the OIDC success handler looks up the provider's end-session
     * endpoint for the signed-in client.
     */
    private final ClientRegistrationRepository clientRegistrationRepository;
    private final RequestUtil requestUtil;
    private final VaadinDefaultRequestCache vaadinDefaultRequestCache;

    ControlCenterSecurity(
            ControlCenterSecurityProperties properties,
            ClientRegistrationRepository clientRegistrationRepository,
            RequestUtil requestUtil,
            VaadinDefaultRequestCache vaadinDefaultRequestCache) {
        this.properties = properties;
        this.clientRegistrationRepository = clientRegistrationRepository;
        this.requestUtil = requestUtil;
        this.vaadinDefaultRequestCache = vaadinDefaultRequestCache;
    }

    /**
     * Chosen only when the property is literally "false"; a missing property selects filterChain
     * instead.
     */
    @ConditionalOnProperty(
            prefix = "vaadin.control-center.security",
            name = "enabled",
            havingValue = "false",
            matchIfMissing = false)
    @Bean(name = FILTER_CHAIN_BEAN_NAME)
    SecurityFilterChain permitAllChain(HttpSecurity http) throws Exception {
        // Despite the helper's name, CSRF checking stays on for ordinary requests; only requests
        // that requestUtil classifies as framework internal are exempted.
        http.csrf(csrf -> disableCsrf(csrf));
        http.requestCache(requestCache -> useRequestCache(requestCache));

        http.authorizeHttpRequests(
                registry -> authorizeAnyRequest(registry));
        return http.build();
    }

    /**
     * Chosen when the property is "true" or absent. Refresh scope lets the chain be rebuilt after
     * a configuration refresh, so properties.isConfigured() is evaluated again.
     */
    @ConditionalOnProperty(
            prefix = "vaadin.control-center.security",
            name = "enabled",
            havingValue = "true",
            matchIfMissing = true)
    @Bean(name = FILTER_CHAIN_BEAN_NAME)
    @RefreshScope
    @Override
    public SecurityFilterChain filterChain(HttpSecurity http)
            throws Exception {
        // The superclass builds the chain after calling configure below.
        return super.filterChain(http);
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // These matchers must be added before super.configure, because it ends the rules with a
        // catch-all and Spring Security rejects matchers registered after anyRequest.
        http.authorizeHttpRequests(
                whitelist -> requestWhitelist(whitelist));

        // Selects between OIDC mode and setup mode, based on whether the properties describe a
        // usable provider.
        if (properties.isConfigured()) {
            http.oauth2Login(login -> configureOidcLogin(login));
            http.oidcLogout(logout -> configureOidcLogout(logout));
            http.logout(logout -> configureLogout(logout));

            // Once a provider is configured, the setup page is blocked for everyone.
            http.authorizeHttpRequests(
                    denial -> denyStartup(denial));
        } else {
            // Without a provider, unauthenticated users are redirected to /startup as the login
            // page.
            http.oauth2Login(startup -> configureStartup(startup));
        }

        // Must run last, so its catch-all rule follows the matchers added above.
        super.configure(http);
    }

    private void disableCsrf(CsrfConfigurer<HttpSecurity> csrf) {
        csrf.ignoringRequestMatchers(requestUtil::isFrameworkInternalRequest);
    }

    private void useRequestCache(
            RequestCacheConfigurer<HttpSecurity> requestCache) {
        requestCache.requestCache(vaadinDefaultRequestCache);
    }

    private void authorizeAnyRequest(
            AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry urlRegistry) {
        urlRegistry.anyRequest().permitAll();
    }

    private void requestWhitelist(
            AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry urlRegistry) {
        // Public paths that bypass authentication in both secured modes.
        urlRegistry.requestMatchers("/styles/**").permitAll();
        urlRegistry.requestMatchers("/images/**").permitAll();
        urlRegistry.requestMatchers("/actuator/**").permitAll();
        urlRegistry.requestMatchers("/line-awesome/**").permitAll();
    }

    private void configureOidcLogin(OAuth2LoginConfigurer<HttpSecurity> login) {
        // Both the login route and the post-login target come from configuration, so they follow a
        // refresh of the properties.
        login.loginPage(properties.getLoginRoute());
        login.defaultSuccessUrl(properties.getLoginSuccessRoute());
    }

    private void configureOidcLogout(OidcLogoutConfigurer<HttpSecurity> logout) {
        // Enables the back-channel logout endpoint with default settings, so the provider can end
        // sessions server to server.
        logout.backChannel(Customizer.withDefaults());
    }

    private void configureLogout(LogoutConfigurer<HttpSecurity> logout) {
        OidcClientInitiatedLogoutSuccessHandler logoutSuccessHandler =
                new OidcClientInitiatedLogoutSuccessHandler(
                        clientRegistrationRepository);
        // The browser, not the UIDL request that logs out, goes to the provider's end-session
        // endpoint.
        logoutSuccessHandler.setRedirectStrategy(new UidlRedirectStrategy());
        logout.logoutSuccessHandler(logoutSuccessHandler);
    }

    private void denyStartup(
            AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry urlRegistry) {
        // Ordered before the superclass catch-all, so /startup is refused even for authenticated
        // users.
        urlRegistry.requestMatchers("/startup").denyAll();
    }

    private void configureStartup(OAuth2LoginConfigurer<HttpSecurity> login) {
        // The startup route stands in as the login page until OIDC is configured.
        login.loginPage("/startup");
    }

    @Configuration
    @EnableConfigurationProperties(OAuth2ClientProperties.class)
    static class ClientRegistrationRepositoryConfiguration {

        @Bean
        @RefreshScope
        ClientRegistrationRepository clientRegistrationRepository(
                ControlCenterSecurityProperties properties) {
            HashMap<String, ClientRegistration> registrations = new HashMap<>();
            String issuerUri = properties.getIssuerUri();
            // With no issuer URI the map stays empty, so the repository holds no registrations.
            if (issuerUri != null) {
                String issuerValidationUri =
                        properties.getIssuerValidationUri();
                String clientId = properties.getClientId();
                String clientSecret = properties.getClientSecret();
                // Registration id "oidc" must equal the map key below; only the openid scope is
                // requested.
                ClientRegistration registration =
                        ClientRegistrations
                                .fromOidcIssuerLocation(issuerUri, issuerValidationUri)
                                .registrationId("oidc").clientId(clientId)
                                .clientSecret(clientSecret).scope("openid")
                                .build();
                registrations.put("oidc", registration);
            }

            InMemoryClientRegistrationRepository delegate =
                    new InMemoryClientRegistrationRepository(registrations);
            // The in-memory repository is wrapped before being returned as the bean.
            return new DelegatingClientRegistrationRepository(delegate);
        }
    }
}
