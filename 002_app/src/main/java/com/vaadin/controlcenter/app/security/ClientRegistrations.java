package com.vaadin.controlcenter.app.security;

import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.util.Assert;
import org.springframework.web.client.RestClient;

/**
 * Builds a client registration from the discovery document of an OIDC provider that may be
 * reached under another address than the issuer it names.
 */
final class ClientRegistrations {

    private static final ParameterizedTypeReference<Map<String, Object>> METADATA_TYPE =
            new ParameterizedTypeReference<>() {};

    private ClientRegistrations() {
    }

    /**
     * Reads the discovery document at issuerUri, whose issuer must equal issuerValidationUri, or
     * issuerUri when that is null.
     */
    static ClientRegistration.Builder fromOidcIssuerLocation(String issuerUri, String issuerValidationUri) {
        String wellKnownConfigurationUri = issuerUri + "/.well-known/openid-configuration";
        Map<String, Object> metadata = RestClient.create().get()
                .uri(wellKnownConfigurationUri)
                .retrieve()
                .body(METADATA_TYPE);
        Assert.notNull(metadata, "Could not retrieve metadata from issuer at " + wellKnownConfigurationUri);

        String expectedIssuer = issuerValidationUri != null ? issuerValidationUri : issuerUri;
        Object metadataIssuer = metadata.get("issuer");
        Assert.state(expectedIssuer.equals(metadataIssuer),
                "The issuer '%s' provided in the configuration metadata did not match the expected issuer '%s'"
                        .formatted(metadataIssuer, expectedIssuer));

        return org.springframework.security.oauth2.client.registration.ClientRegistrations
                .fromOidcConfiguration(metadata);
    }
}
