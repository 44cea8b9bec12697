/*
 * Builds ControlCenterConfiguration directly from hand-set properties and checks the client
 * registration that it reads from the provider's discovery document at TestProvider.ISSUER.
 */
package com.vaadin.controlcenter.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestClient;

class ControlCenterConfigurationTest {

    /**
     * Only the frontend issuer URI varies. The backend URI always points at the test provider, so
     * the discovery document comes from there.
     */
    private static ControlCenterConfiguration configuration(String issuerFrontendUri) {
        var properties = new ControlCenterProperties();
        properties.setRegistrationId("control-center");
        properties.setClientId("starter-example");
        properties.setIssuerBackendUri(TestProvider.ISSUER);
        properties.setIssuerFrontendUri(issuerFrontendUri);
        return new ControlCenterConfiguration(properties, RestClient.builder());
    }

    @Test
    void registrationIsBuiltFromTheDiscoveryDocumentAtTheBackendUri() {
        // The scope list is never set, so the property's default of just "openid" is expected.
        var registration = configuration(TestProvider.ISSUER).clientRegistrationRepository()
                .findByRegistrationId("control-center");

        assertThat(registration.getClientId()).isEqualTo("starter-example");
        assertThat(registration.getScopes()).containsExactly("openid");
        // The authorization URI comes from the fetched document, not from any property.
        assertThat(registration.getProviderDetails().getAuthorizationUri()).isEqualTo(TestProvider.ISSUER + "/auth");
    }

    @Test
    void documentMustNameTheFrontendUriAsItsIssuer() {
        // Building the repository succeeds. The issuer check only fails when the registration is
        // looked up.
        var repository = configuration("https://sso.example.com/realms/cc").clientRegistrationRepository();

        // The document names TestProvider.ISSUER as its issuer, which does not match the
        // configured frontend URI, so the lookup throws instead of returning a registration.
        assertThatThrownBy(() -> repository.findByRegistrationId("control-center"))
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("The issuer '" + TestProvider.ISSUER + "' provided in the configuration metadata did not "
                        + "match the expected issuer 'https://sso.example.com/realms/cc'");
    }
}
