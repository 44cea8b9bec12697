package com.vaadin.controlcenter.starter.idm;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.spring.security.AuthenticationContext;
import com.vaadin.flow.spring.security.RequestUtil;
import com.vaadin.flow.spring.security.UidlRedirectStrategy;
import com.vaadin.flow.spring.security.VaadinWebSecurity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUserAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Web security for Kubernetes deployments. It switches between OIDC login and fully open access
 * based on the enabled property.
 */
@AutoConfiguration
@EnableWebSecurity
@ConditionalOnCloudPlatform(CloudPlatform.KUBERNETES)
@ConditionalOnMissingBean(IdentityManagementConfiguration.class)
@EnableConfigurationProperties(IdentityManagementProperties.class)
public class IdentityManagementConfiguration
        extends VaadinWebSecurity {

    /**
     * Spring Security resolves these placeholders from each incoming back-channel logout request.
     */
    private static final String BACK_CHANNEL_LOGOUT_URI = "{baseScheme}://{baseHost}{basePort}/logout";
    private static final String REALM_ACCESS_CLAIM = "realm_access";
    private static final String RESOURCE_ACCESS_CLAIM = "resource_access";
    private static final String ROLES_CLAIM = "roles";
    private static final String ROLE_PREFIX = "ROLE_";
    private static final String SCOPE_PREFIX = "SCOPE_";
    private static final ObjectMapper MAPPER = new ObjectMapper();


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
     * The inherited beans are re-declared under fixed names so an application bean with the same
     * name replaces them, and refresh scope rebuilds them when properties change.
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

    @Bean
    @ConditionalOnMissingBean
    OidcUserService oidcUserService() {
        OidcUserService oidcUserService = new OidcUserService();
        // The mapper replaces the default authority set with one that also carries scope, realm
        // and client roles from the access token.
        oidcUserService.setOidcUserMapper(this::keycloakUserMapper);
        return oidcUserService;
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // The enabled branch registers its rules before the inherited configuration. Spring
        // Security matches authorization rules in registration order, so the actuator whitelist
        // wins. When disabled, the inherited configuration is never applied.
        if (properties.isEnabled()) {
            withIdentityManagementEnabled(http);
            super.configure(http);
        } else {
            withIdentityManagementDisabled(http);
        }
    }

    /**
     * The filter must run before AnonymousAuthenticationFilter. An authentication cleared for an
     * expired token is then replaced by an anonymous one within the same request.
     */
    protected void withIdentityManagementEnabled(HttpSecurity http) throws Exception {
        // If the access token is expired, the authentication is cleared.
        http.addFilterBefore(new RefreshTokenFilter(oAuth2AuthorizedClientService),
                AnonymousAuthenticationFilter.class);

        http.authorizeHttpRequests(
                (registry) -> this.requestWhitelist((AuthorizeHttpRequestsConfigurer.AuthorizationManagerRequestMatcherRegistry) registry));

        http.oauth2Login(login -> this.configureOidcLogin((OAuth2LoginConfigurer) login));

        setOAuth2LoginPage(http, properties.getLoginRoute());

        http.oidcLogout(logout ->
                this.configureOidcLogout((OidcLogoutConfigurer) logout));

        http.logout(logout ->
                this.configureLogout((LogoutConfigurer<HttpSecurity>) logout));
    }

    protected void withIdentityManagementDisabled(HttpSecurity http) throws Exception {
        // No CSRF protection for framework internal requests.
        http.csrf(csrf ->
                ignoreInternalRequests((CsrfConfigurer<HttpSecurity>) csrf));

        // Allow everything.
        http.authorizeHttpRequests(
                (registry) -> this.authorizeAnyRequest((AuthorizeHttpRequestsConfigurer.AuthorizationManagerRequestMatcherRegistry) registry));
    }

    /**
     * Protected so subclasses can permit more paths without login; actuator endpoints are
     * reachable unauthenticated.
     */
    protected void requestWhitelist(
            AuthorizeHttpRequestsConfigurer.AuthorizationManagerRequestMatcherRegistry urlRegistry) {
        ((AuthorizeHttpRequestsConfigurer.AuthorizedUrl) urlRegistry.requestMatchers("/actuator/**")).permitAll();
    }

    /**
     * CSRF stays active for all other requests; only framework-internal requests are exempt. The
     * predicate is evaluated per request, so requestUtil must be injected before configure runs.
     */
    protected void ignoreInternalRequests(CsrfConfigurer<HttpSecurity> csrf){
        csrf.ignoringRequestMatchers(requestUtil::isFrameworkInternalRequest);
    }

    private void configureOidcLogin(OAuth2LoginConfigurer<HttpSecurity> login) {
        login.defaultSuccessUrl(properties.getLoginSuccessRoute());
    }

    private void configureOidcLogout(OidcLogoutConfigurer<HttpSecurity> logout) {
        logout.backChannel(backChannel ->
                backChannel.logoutUri(BACK_CHANNEL_LOGOUT_URI));
    }

    /**
     * After local logout the handler redirects to the provider's end-session endpoint.
     * UidlRedirectStrategy lets that redirect also work for framework UIDL requests, not only full
     * page loads.
     */
    private void configureLogout(LogoutConfigurer<HttpSecurity> logout) {
        OidcClientInitiatedLogoutSuccessHandler logoutSuccessHandler =
                new OidcClientInitiatedLogoutSuccessHandler(clientRegistrationRepository);

        final String logoutSuccessRoute = properties.getLogoutSuccessRoute();
        logoutSuccessHandler.setPostLogoutRedirectUri(logoutSuccessRoute);
        logoutSuccessHandler.setRedirectStrategy(new UidlRedirectStrategy());
        logout.logoutSuccessHandler(logoutSuccessHandler);
    }

    private void authorizeAnyRequest(
            AuthorizeHttpRequestsConfigurer.AuthorizationManagerRequestMatcherRegistry urlRegistry) {
        ((AuthorizeHttpRequestsConfigurer.AuthorizedUrl) urlRegistry.anyRequest()).permitAll();
    }

    /**
     * With no user-name attribute configured, DefaultOidcUser falls back to its default "sub"
     * claim for the principal name.
     */
    private OidcUser keycloakUserMapper(OidcUserRequest userRequest, OidcUserInfo userInfo) {
        Collection<? extends GrantedAuthority> authorities = mapAuthorities(userRequest, userInfo);

        ClientRegistration.ProviderDetails providerDetails = userRequest.getClientRegistration()
                .getProviderDetails();
        String userNameAttributeName = providerDetails.getUserInfoEndpoint().getUserNameAttributeName();
        if (StringUtils.hasText(userNameAttributeName)) {
            return new DefaultOidcUser(authorities, userRequest.getIdToken(), userInfo,
                    userNameAttributeName);
        } else {
            return new DefaultOidcUser(authorities, userRequest.getIdToken(), userInfo);
        }
    }

    /**
     * Authorities are collected in this order: the OIDC user authority, one SCOPE_ entry per
     * granted scope, realm roles, then client roles. For example, scopes "openid profile" give
     * SCOPE_openid and SCOPE_profile.
     */
    public static Collection<? extends GrantedAuthority> mapAuthorities(
            OidcUserRequest userRequest, OidcUserInfo userInfo) {
        Set<GrantedAuthority> authorities = new LinkedHashSet<>();

        authorities.add(new OidcUserAuthority(userRequest.getIdToken(), userInfo));

        final OAuth2AccessToken accessToken = userRequest.getAccessToken();
        for (String scope : accessToken.getScopes()) {
            authorities.add(new SimpleGrantedAuthority(SCOPE_PREFIX + scope));
        }

        final ClientRegistration clientRegistration = userRequest.getClientRegistration();
        String issuer = clientRegistration.getProviderDetails().getIssuerUri();
        // A new decoder is built on every call. The access token is validated against the
        // provider's key set and issuer, and decoding throws when the signature, expiry or issuer
        // does not check out, which fails the login.
        NimbusJwtDecoder jwtDecoder = NimbusJwtDecoder
                .withJwkSetUri(clientRegistration.getProviderDetails().getJwkSetUri())
                .build();
        jwtDecoder.setJwtValidator(JwtValidators.createDefaultWithIssuer(issuer));
        final Jwt jwt = jwtDecoder.decode(accessToken.getTokenValue());

        // Add Realm Roles
        if (jwt.hasClaim(REALM_ACCESS_CLAIM)) {
            final TypeReference<Map<String, List<String>>> typeReference = new TypeReference<>() {
            };
            final Map<String, List<String>> realmAccessClaim = MAPPER.convertValue(
                    jwt.getClaimAsMap(REALM_ACCESS_CLAIM), typeReference);

            // A realm_access claim of {"roles":["admin"]} yields ROLE_admin. A missing roles entry
            // adds nothing, and an empty role name fails the constructor's assertion.
            final List<String> roles = realmAccessClaim.getOrDefault(ROLES_CLAIM, List.of());
            roles.stream()
                    .map(String.class::cast)
                    .map(KeycloakRealmRole::new)
                    .forEach(authorities::add);
        }

        // Add Client Roles
        if (jwt.hasClaim(RESOURCE_ACCESS_CLAIM)) {
            final TypeReference<Map<String, Map<String, List<String>>>> typeReference = new TypeReference<>() {
            };
            final Map<String, Map<String, List<String>>> resourceAccessClaim = MAPPER.convertValue(
                    jwt.getClaimAsMap(RESOURCE_ACCESS_CLAIM), typeReference);

            final String clientId = clientRegistration.getClientId();
            // Only roles listed under this registration's own client id count; entries for other
            // clients are ignored. For client "app" with {"app":{"roles":["editor"]}}, the result
            // is ROLE_editor.
            final Map<String, List<String>> clientResources = resourceAccessClaim.getOrDefault(clientId, Map.of());
            final List<String> roles = clientResources.getOrDefault(ROLES_CLAIM, List.of());
            roles.stream().map(String.class::cast)
                    .map(role -> new KeycloakClientRole(clientId, role))
                    .forEach(authorities::add);
        }

        // The result is an unmodifiable set whose iteration order is not kept.
        return Set.copyOf(authorities);
    }

    /**
     * Equality depends only on the role name, so duplicate realm roles collapse into one
     * authority.
     */
    static class KeycloakRealmRole implements GrantedAuthority {

        private final String role;

        public KeycloakRealmRole(String role) {
            Assert.hasText(role, "Role must not be empty");
            this.role = role;
        }

        public String getRole() {
            return this.role;
        }

        @Override
        public String getAuthority() {
            return ROLE_PREFIX + this.role;
        }

        @Override
        public int hashCode() {
            return Objects.hash(role);
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof KeycloakRealmRole krr) {
                return Objects.equals(role, krr.role);
            } else {
                return false;
            }
        }

    }

    /**
     * The authority string leaves out the client, so realm role "x" and client role "x" both grant
     * ROLE_x. They stay separate set elements because equality also compares the client.
     */
    static class KeycloakClientRole implements GrantedAuthority {

        private final String client;
        private final String role;

        public KeycloakClientRole(String client, String role) {
            Assert.hasText(client, "Client must not be empty");
            Assert.hasText(role, "Role must not be empty");
            this.client = client;
            this.role = role;
        }

        public String getClient() {
            return client;
        }

        public String getRole() {
            return role;
        }

        @Override
        public String getAuthority() {
            return ROLE_PREFIX + role;
        }

        @Override
        public int hashCode() {
            return Objects.hash(client, role);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof KeycloakClientRole kcr) {
                return Objects.equals(client, kcr.client) && Objects.equals(role, kcr.role);
            } else {
                return false;
            }
        }

    }

}
