/*
 * Builds the OAuth2 client registration repository on Kubernetes by fetching OpenID Provider
 * metadata from the configured issuer backend URI. It checks that the metadata's advertised issuer
 * equals the configured frontend URI, then registers one client with the configured id, secret and
 * the "openid" scope. getConfiguration performs the HTTP GET with the RestTemplate built in the
 * constructor, once per bean creation. When no backend URI is set, the repository wraps an empty
 * map. The bean is refresh-scoped, so a context refresh rebuilds it and fetches the metadata
 * again.
 */
package com.vaadin.controlcenter.starter.idm;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnCloudPlatform;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.cloud.CloudPlatform;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.RequestEntity;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.web.client.RestTemplate;

@AutoConfiguration
class ClientRegistrationRepositoryConfiguration {

   /**
    * Type token that lets exchange deserialize the JSON body into a Map<String, Object>; the
    * anonymous subclass keeps the generic arguments available at runtime.
    */
   private static final ParameterizedTypeReference<Map<String, Object>> MAP_TYPE_REFERENCE =
         new ParameterizedTypeReference<Map<String, Object>>() {
         };

   private final RestTemplate rest;

   ClientRegistrationRepositoryConfiguration(RestTemplateBuilder builder) {
      // Built once from Spring Boot's builder, so customizers registered on the builder apply to
      // the metadata request.
      this.rest = builder.build();
   }

   @Bean
   @RefreshScope
   @ConditionalOnMissingBean
   @ConditionalOnCloudPlatform(CloudPlatform.KUBERNETES)
   ClientRegistrationRepository clientRegistrationRepository(
         IdentityManagementProperties properties) {
      Map<String, ClientRegistration> registrations = new HashMap<>();
      final String issuerBackendUri = properties.getIssuerBackendUri();
      // Without a backend URI no registration is added, and an empty repository is returned
      // instead of failing.
      if (issuerBackendUri != null) {
         final String issuerFrontendUri = properties.getIssuerFrontendUri();
         final String clientId = properties.getClientId();
         final String clientSecret = properties.getClientSecret();
         final String clientRegistrationId = properties.getClientRegistrationId();
         final Map<String, Object> configuration = getConfiguration(issuerBackendUri);
         // RestTemplate's default error handling throws on error statuses, so null here means a
         // successful response with an empty body; bean creation then fails.
         if (configuration == null) {
            String message = "Failed to retrieve configuration from %s";
            throw new IllegalStateException(message.formatted(issuerBackendUri));
         }

         Object metadataIssuer = configuration.get("issuer");
         // Exact string comparison, so a trailing slash on only one side fails the check; the
         // frontend URI must be set whenever the backend URI is, or this line throws a
         // NullPointerException.
         if (!issuerFrontendUri.equals(metadataIssuer)) {
            String message = "The Issuer %s provided by the configuration did not match the expected issuer %s";
            throw new IllegalStateException(message.formatted(metadataIssuer, issuerFrontendUri));
         } else {
            // The endpoints come from the fetched metadata, while id, secret and registration id
            // come from properties; the scope is limited to "openid".
            ClientRegistration registration = ClientRegistrations
                  .fromOidcConfiguration(configuration)
                  .registrationId(clientRegistrationId)
                  .clientId(clientId)
                  .clientSecret(clientSecret)
                  .scope("openid")
                  .build();
            registrations.put(clientRegistrationId, registration);
         }
      }
      InMemoryClientRegistrationRepository delegate = new InMemoryClientRegistrationRepository(registrations);
      return new DelegatingClientRegistrationRepository(delegate);
   }

   private Map<String, Object> getConfiguration(String issuerUri) {
      // The discovery path is appended directly, so an issuer URI ending in a slash yields a
      // double slash.
      final String metadataEndpoint = issuerUri + "/.well-known/openid-configuration";
      RequestEntity<Void> request = RequestEntity.get(metadataEndpoint).build();
      return rest.exchange(request, MAP_TYPE_REFERENCE).getBody();
   }
}
