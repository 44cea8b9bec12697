/*
 * Sets up Vaadin web security for Kubernetes deployments and switches on one enabled flag between
 * OIDC login against the configured provider and an open mode that permits every request. When
 * enabled, configure adds a filter that clears sessions whose access token has expired and opens
 * the actuator endpoints. It then wires OAuth2 login, OIDC back-channel logout and a logout that
 * redirects through the provider, before the Vaadin base class adds its own rules. Collaborators
 * arrive through setter injection and are read only when configure runs. The filter chain, web
 * customizer and authentication context beans are refresh-scoped, so changed properties take
 * effect when they are recreated.
 */
package com.vaadin.controlcenter.starter.idm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.controlcenter.starter.KeycloakUserMapper;
import com.vaadin.flow.spring.security.AuthenticationContext;
import com.vaadin.flow.spring.security.RequestUtil;
import com.vaadin.flow.spring.security.UidlRedirectStrategy;
import com.vaadin.flow.spring.security.VaadinWebSecurity;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnCloudPlatform;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.cloud.CloudPlatform;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OAuth2LoginConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OidcLogoutConfigurer;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

@AutoConfiguration
@EnableWebSecurity
@ConditionalOnCloudPlatform(CloudPlatform.KUBERNETES)
@ConditionalOnMissingBean(IdentityManagementConfiguration.class)
@EnableConfigurationProperties(IdentityManagementProperties.class)
public class IdentityManagementConfiguration
        extends VaadinWebSecurity {

    /**
     * Spring Security resolves the scheme and port placeholders from each incoming back-channel
     * logout request; the internal logout always goes to this server on localhost.
     */
    private static final String BACK_CHANNEL_LOGOUT_URI = "{baseScheme}://localhost{basePort}/logout";
    /**
     * Shared by the user mapper created in oidcUserService.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();


    /**
     * Read only while the filter chain is built and during logout configuration; it must be
     * injected before filterChain is invoked.
     */
    private IdentityManagementProperties properties;

    private ClientRegistrationRepository clientRegistrationRepository;

    private OAuth2AuthorizedClientService oAuth2AuthorizedClientService;

    private RequestUtil requestUtil;

    @Autowired
    void setProperties(IdentityManagementProperties properties) {
        this.properties = properties;
    }

    @Autowired
    void setClientRegistrationRepository(
            ClientRegistrationRepository clientRegistrationRepository) {
        this.clientRegistrationRepository = clientRegistrationRepository;
    }

    @Autowired
    void setOAuth2AuthorizedClientService(
            OAuth2AuthorizedClientService oAuth2AuthorizedClientService) {
        this.oAuth2AuthorizedClientService =  oAuth2AuthorizedClientService;
    }

    @Autowired
    void setRequestUtil(RequestUtil requestUtil) {
        this.requestUtil = requestUtil;
    }

    /**
     * Overridden only to declare the bean under a fixed name, with a missing-bean condition and
     * refresh scope; the base class builds the chain by calling configure.
     */
    @Override
    @Bean(name = "VaadinSecurityFilterChainBean")
    @ConditionalOnMissingBean(name = "VaadinSecurityFilterChainBean")
    @RefreshScope
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        return super.filterChain(http);
    }

    @Override
    @Bean(name = "VaadinWebSecurityCustomizerBean")
    @ConditionalOnMissingBean(name = "VaadinWebSecurityCustomizerBean")
    @RefreshScope
    public WebSecurityCustomizer webSecurityCustomizer() {
        return super.webSecurityCustomizer();
    }

    @Override
    @Bean(name = "VaadinAuthenticationContext")
    @ConditionalOnMissingBean(name = "VaadinAuthenticationContext")
    @RefreshScope
    public AuthenticationContext getAuthenticationContext() {
        return super.getAuthenticationContext();
    }

    /**
     * Swaps the default user mapping for KeycloakUserMapper; the bean is skipped when the
     * application defines its own OidcUserService.
     */
    @Bean
    @ConditionalOnMissingBean
    OidcUserService oidcUserService() {
        OidcUserService oidcUserService = new OidcUserService();
        oidcUserService.setOidcUserMapper(new KeycloakUserMapper(MAPPER));
        return oidcUserService;
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // The custom rules are registered before super.configure because the base class ends with
        // a rule for any request, and Spring Security rejects matchers added after that. In
        // disabled mode the base-class rules are never added.
        if (properties.isEnabled()) {
            withIdentityManagementEnabled(http);
            super.configure(http);
        } else {
            withIdentityManagementDisabled(http);
        }
    }

    protected void withIdentityManagementEnabled(HttpSecurity http) throws Exception {
        // If the access token is expired, the authentication is cleared.
        http.addFilterBefore(new RefreshTokenFilter(oAuth2AuthorizedClientService),
                AnonymousAuthenticationFilter.class);

        http.authorizeHttpRequests(
                (registry) -> this.requestWhitelist(registry));

        http.oauth2Login(login -> this.configureOidcLogin(login));

        // Points Vaadin's login redirect at the configured route instead of a local login view.
        setOAuth2LoginPage(http, properties.getLoginRoute());

        http.oidcLogout(logout ->
                this.configureOidcLogout(logout));

        http.logout(logout ->
                this.configureLogout(logout));
    }

    protected void withIdentityManagementDisabled(HttpSecurity http) throws Exception {
        // No CSRF protection for framework internal requests.
        http.csrf(csrf ->
                ignoreInternalRequests(csrf));

        // Allow everything.
        http.authorizeHttpRequests(
                (registry) -> this.authorizeAnyRequest(registry));
    }

    protected void requestWhitelist(
            AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry urlRegistry) {
        // Lets requests under /actuator through without login.
        urlRegistry.requestMatchers("/actuator/**").permitAll();
    }

    protected void ignoreInternalRequests(CsrfConfigurer<HttpSecurity> csrf){
        // RequestUtil decides which requests count as framework-internal; only those skip the CSRF
        // check.
        csrf.ignoringRequestMatchers(requestUtil::isFrameworkInternalRequest);
    }

    private void configureOidcLogin(OAuth2LoginConfigurer<HttpSecurity> login) {
        // Without a saved request, users land on this route after a successful provider login.
        login.defaultSuccessUrl(properties.getLoginSuccessRoute());
    }

    private void configureOidcLogout(OidcLogoutConfigurer<HttpSecurity> logout) {
        logout.backChannel(backChannel ->
                backChannel.logoutUri(BACK_CHANNEL_LOGOUT_URI));
    }

    private void configureLogout(LogoutConfigurer<HttpSecurity> logout) {
        // The handler looks up the provider's end-session endpoint through the repository, so
        // logout redirects to the provider first.
        OidcClientInitiatedLogoutSuccessHandler logoutSuccessHandler =
                new OidcClientInitiatedLogoutSuccessHandler(clientRegistrationRepository);

        final String logoutSuccessRoute = properties.getLogoutSuccessRoute();
        // A "{baseUrl}" value is expanded by the handler to this application's base URL when
        // logout runs.
        logoutSuccessHandler.setPostLogoutRedirectUri(logoutSuccessRoute);
        // Lets a logout that starts from a Vaadin UI request perform its redirect on the client
        // side.
        logoutSuccessHandler.setRedirectStrategy(new UidlRedirectStrategy());
        logout.logoutSuccessHandler(logoutSuccessHandler);
    }

    private void authorizeAnyRequest(
            AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry urlRegistry) {
        // Used only when identity management is disabled, so every request is allowed.
        urlRegistry.anyRequest().permitAll();
    }

}
