/*
 * Spring Boot auto-configuration that wires a Vaadin app into OpenID Connect login and, when it
 * runs on Kubernetes, adds back-channel logout, readiness and startup beans. The constructor keeps
 * the bound properties and builds one RestClient. Both are used only by
 * lazyClientRegistrationRepository, which fetches the issuer's discovery document the first time
 * the client registration repository is asked for a registration. Beans marked
 * @ConditionalOnMissingBean can be replaced by the application. The actuator filter chain has the
 * highest precedence, so it takes endpoint requests before any lower-ordered chain.
 */
package com.vaadin.controlcenter.starter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.controlcenter.starter.actuate.VaadinHealthIndicator;
import com.vaadin.flow.spring.security.AuthenticationContext;
import com.vaadin.flow.spring.security.VaadinAwareSecurityContextHolderStrategy;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.List;
import java.util.Map;

import org.springframework.aot.hint.annotation.RegisterReflectionForBinding;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnCloudPlatform;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.availability.ApplicationAvailability;
import org.springframework.boot.cloud.CloudPlatform;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.kubernetes.commons.PodUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OidcBackChannelLogoutHandler;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.oidc.session.InMemoryOidcSessionRegistry;
import org.springframework.security.oauth2.client.oidc.session.OidcSessionRegistry;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.SupplierClientRegistrationRepository;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.util.Assert;
import org.springframework.web.client.RestClient;

@AutoConfiguration
@EnableConfigurationProperties(ControlCenterProperties.class)
public class ControlCenterConfiguration {

    /**
     * Type token that lets the RestClient deserialize the discovery JSON into a generic
     * Map<String, Object> instead of a raw Map.
     */
    static final ParameterizedTypeReference<Map<String, Object>> METADATA_TYPE = new ParameterizedTypeReference<>() {};
    /**
     * Static Jackson mapper passed to the OIDC user mapper built in keycloakUserService, so every
     * instance of this configuration shares it.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final ControlCenterProperties properties;
    private final RestClient restClient;

    ControlCenterConfiguration(ControlCenterProperties properties, RestClient.Builder restClientBuilder) {
        this.properties = properties;
        // Built once here, so each call of lazyClientRegistrationRepository reuses the same client
        // with whatever the injected builder was configured with.
        this.restClient = restClientBuilder.build();
    }

    @Bean
    KeycloakSessionRefreshHeartbeatListener oidcRefreshHeartbeatListener(SecurityContextHolderStrategy securityContextHolderStrategy, OAuth2AuthorizedClientService clientService, OAuth2AuthorizedClientManager clientManager, AuthenticationContext authenticationContext) {
        return new KeycloakSessionRefreshHeartbeatListener(securityContextHolderStrategy, clientService, clientManager, authenticationContext);
    }

    @Bean
    @ConditionalOnMissingBean
    SecurityContextHolderStrategy securityContextHolderStrategy() {
        // Created only when the application defines no strategy of its own; the same instance is
        // returned as the bean and installed globally below.
        var strategy = new VaadinAwareSecurityContextHolderStrategy();
        // Vaadin's AuthenticationContext reads the context through SecurityContextHolder, so it
        // holds the context that the security filters write through this bean.
        SecurityContextHolder.setContextHolderStrategy(strategy);
        return strategy;
    }

    @Bean
    @ConditionalOnMissingBean
    OidcSessionRegistry oidcSessionRegistry() {
        // Keeps OIDC sessions in this instance's memory; the back-channel logout handler below is
        // given this registry to find the sessions to end.
        return new InMemoryOidcSessionRegistry();
    }

    @Bean
    @ConditionalOnCloudPlatform(CloudPlatform.KUBERNETES)
    KubernetesBackChannelLogoutHandler backChannelLogoutHandler(RestClient.Builder restClientBuilder, KubernetesClient kubernetesClient,  PodUtils<Pod> podUtils, OidcSessionRegistry sessionRegistry) {
        // The standard handler logs sessions out of the registry. The Kubernetes handler wraps it
        // and also receives a RestClient builder, the cluster client and pod utilities.
        var delegate = new OidcBackChannelLogoutHandler(sessionRegistry);
        return new KubernetesBackChannelLogoutHandler(restClientBuilder, kubernetesClient, podUtils, delegate);
    }

    /**
     * Like the logout handler and the startup health indicator, this bean exists only when Spring
     * detects Kubernetes as the cloud platform.
     */
    @Bean
    @ConditionalOnCloudPlatform(CloudPlatform.KUBERNETES)
    ReadinessStateSignalHandler readinessStateSignalHandler(ApplicationContext applicationContext) {
        return new ReadinessStateSignalHandler(applicationContext);
    }

    @Bean
    @ConditionalOnCloudPlatform(CloudPlatform.KUBERNETES)
    StartupStateHealthIndicator startupStateHealthIndicator(ApplicationAvailability availability) {
        return new StartupStateHealthIndicator(availability);
    }

    @Bean
    @RegisterReflectionForBinding(VaadinActuatorEndpoint.VaadinInfo.class)
    VaadinActuatorEndpoint vaadinActuatorEndpoint() {
        return new VaadinActuatorEndpoint();
    }

    @Bean
    VaadinHealthIndicator vaadinHealthIndicator() {
        return new VaadinHealthIndicator();
    }

    @Bean
    @ConditionalOnMissingBean
    OidcUserService keycloakUserService() {
        // Replaces the default OIDC user mapping with one built on the shared MAPPER; it is
        // skipped when the application supplies its own OidcUserService.
        OidcUserService oidcUserService = new OidcUserService();
        oidcUserService.setOidcUserMapper(new KeycloakUserMapper(MAPPER));
        return oidcUserService;
    }

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    SecurityFilterChain actuatorSecurityFilterChain(HttpSecurity http) throws Exception {
        // Matches only actuator endpoint requests and permits all of them without authentication,
        // so probes such as health checks work without a login.
        return http.securityMatcher(EndpointRequest.toAnyEndpoint())
                .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
                .build();
    }

    @Bean
    @ConditionalOnMissingBean
    ClientRegistrationRepository clientRegistrationRepository() {
        // The supplier defers the discovery HTTP call until a registration is first requested, so
        // startup does not depend on the issuer being reachable.
        return new SupplierClientRegistrationRepository(this::lazyClientRegistrationRepository);
    }

    /**
     * Supplier used above; it reads every setting from properties when it is called, not when the
     * bean is created.
     */
    InMemoryClientRegistrationRepository lazyClientRegistrationRepository() {
        String clientId = properties.getClientId();
        String clientSecret = properties.getClientSecret();
        String registrationId = properties.getRegistrationId();
        String issuerBackendUri = properties.getIssuerBackendUri();
        String issuerFrontendUri = properties.getIssuerFrontendUri();
        // The discovery document is fetched from the backend URI. For example, a backend URI
        // ending in /realms/app yields .../realms/app/.well-known/openid-configuration.
        String wellKnownConfigurationUri = issuerBackendUri + "/.well-known/openid-configuration";

        Map<String, Object> metadata = restClient.get()
                .uri(wellKnownConfigurationUri)
                .retrieve()
                .body(METADATA_TYPE);
        // A null body fails fast with an IllegalArgumentException that names the URI; error HTTP
        // statuses already throw inside retrieve().
        Assert.notNull(metadata, couldNotRetrieveMetadata(wellKnownConfigurationUri));

        String metadataIssuer = (String) metadata.get("issuer");
        // The issuer in the document must equal the frontend URI, not the backend URI used for the
        // fetch. fromOidcConfiguration takes its issuer from this metadata, so the registration
        // carries the frontend issuer. Any difference throws IllegalStateException.
        Assert.state(issuerFrontendUri.equals(metadataIssuer), issuerMismatch(metadataIssuer, issuerFrontendUri));

        // Endpoints and keys come from the metadata; the client id, secret, registration id and
        // scope come from properties.
        ClientRegistration registration = ClientRegistrations.fromOidcConfiguration(metadata)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .registrationId(registrationId)
                .scope(properties.getClientScope())
                .build();
        // Holds exactly one registration, keyed by registrationId, which is also the id used in
        // the login page path set by ControlCenterSecurityConfigurer.
        return new InMemoryClientRegistrationRepository(List.of(registration));
    }

    private String couldNotRetrieveMetadata(String issuerUri) {
        return "Could not retrieve metadata from issuer at " + issuerUri;
    }

    private String issuerMismatch(String metadataIssuer, String expectedIssuer) {
        // The message is formatted eagerly on every call, even when the issuer check passes.
        return "The issuer '%s' provided in the configuration metadata did not match the expected issuer '%s'"
                .formatted(metadataIssuer, expectedIssuer);
    }

}
