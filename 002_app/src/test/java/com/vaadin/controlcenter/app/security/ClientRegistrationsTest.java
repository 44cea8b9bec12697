/*
 * Checks how ClientRegistrations builds a registration from a discovery document that
 * OidcDiscovery serves locally. The second argument names the issuer to accept when the document's
 * issuer differs from the address it was fetched from.
 */
package com.vaadin.controlcenter.app.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class ClientRegistrationsTest {

    @Test
    void registrationIsBuiltFromTheDiscoveryDocumentAtTheIssuerUri() {
        String issuerUri = OidcDiscovery.serve(null);

        // With null as the expected issuer, the document's issuer must equal the fetch address.
        // That holds here because serve(null) names its own URI as issuer.
        var registration = ClientRegistrations.fromOidcIssuerLocation(issuerUri, null)
                .registrationId("oidc").clientId("console").build();

        assertThat(registration.getProviderDetails().getIssuerUri()).isEqualTo(issuerUri);
        assertThat(registration.getProviderDetails().getAuthorizationUri()).isEqualTo(issuerUri + "/auth");
    }

    @Test
    void documentReachedUnderAnotherAddressMustNameTheValidationUri() {
        String issuerUri = OidcDiscovery.serve("https://keycloak.example.com/realms/cc");

        assertThat(ClientRegistrations.fromOidcIssuerLocation(issuerUri, "https://keycloak.example.com/realms/cc")
                .registrationId("oidc").clientId("console").build().getProviderDetails().getTokenUri())
                .isEqualTo("https://keycloak.example.com/realms/cc/token");
        // Without the expected issuer, a document naming a different issuer is rejected with an
        // IllegalStateException whose message quotes both issuers.
        assertThatThrownBy(() -> ClientRegistrations.fromOidcIssuerLocation(issuerUri, null))
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("The issuer 'https://keycloak.example.com/realms/cc' provided in the configuration metadata "
                        + "did not match the expected issuer '" + issuerUri + "'");
    }
}
