/*
 * Signs real RS256 access tokens with TestProvider.KEY, runs them through KeycloakUserMapper and
 * compares the sorted authority strings. The mapper checks each token against the key set at the
 * registration's jwkSetUri, so decoding succeeds only if that URI serves the public half of the
 * same key.
 */
package com.vaadin.controlcenter.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;

class KeycloakUserMapperTest {

    private static List<String> authorities(Map<String, Object> accessClaims) throws Exception {
        // The issuer must equal the registration's issuer URI, and the expiry is set 300 seconds
        // ahead, so the decoder's issuer and time checks both pass.
        var claims = new JWTClaimsSet.Builder().issuer(TestProvider.ISSUER).subject("ada")
                .expirationTime(Date.from(Instant.now().plusSeconds(300)));
        accessClaims.forEach(claims::claim);
        // The key id in the header is how the decoder picks the matching key from the fetched key
        // set.
        var jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("test").build(), claims.build());
        jwt.sign(new RSASSASigner(TestProvider.KEY));

        // The client id "starter-example" is the key the mapper reads client roles from in
        // resource_access.
        var registration = ClientRegistration.withRegistrationId("control-center").clientId("starter-example")
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE).redirectUri("{baseUrl}/login")
                .authorizationUri(TestProvider.ISSUER + "/auth").tokenUri(TestProvider.ISSUER + "/token")
                .jwkSetUri(TestProvider.ISSUER + "/certs")
                .issuerUri(TestProvider.ISSUER).build();
        // The granted scope "openid" becomes SCOPE_openid.
        var accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, jwt.serialize(),
                Instant.now(), Instant.now().plusSeconds(300), Set.of("openid"));
        var idToken = OidcIdToken.withTokenValue("id").subject("ada").issuer(TestProvider.ISSUER).build();

        // userInfo is null, and the OIDC user authority built from the id token still appears as
        // OIDC_USER.
        var user = new KeycloakUserMapper(new ObjectMapper())
                .apply(new OidcUserRequest(registration, accessToken, idToken), null);
        // The mapper returns an unordered set, so the strings are sorted before exact-order
        // comparison.
        return user.getAuthorities().stream().map(GrantedAuthority::getAuthority).sorted().toList();
    }

    @Test
    void realmRolesAndTheRegistrationsOwnClientRolesBecomeRoles() throws Exception {
        // Realm roles admin and user and this client's editor become roles, while other-app's
        // auditor is dropped. Sorted, that gives OIDC_USER, ROLE_admin, ROLE_editor, ROLE_user,
        // SCOPE_openid.
        assertThat(authorities(Map.of(
                "realm_access", Map.of("roles", List.of("admin", "user")),
                "resource_access", Map.of(
                        "starter-example", Map.of("roles", List.of("editor")),
                        "other-app", Map.of("roles", List.of("auditor"))))))
                .containsExactly("OIDC_USER", "ROLE_admin", "ROLE_editor", "ROLE_user", "SCOPE_openid");
    }

    @Test
    void tokensWithoutRolesGiveNone() throws Exception {
        // There is no realm_access, and resource_access holds only another client's entry, so no
        // ROLE_ authority is added.
        assertThat(authorities(Map.of("resource_access", Map.of("other-app", Map.of("roles", List.of("auditor"))))))
                .containsExactly("OIDC_USER", "SCOPE_openid");
    }

    @Test
    void emptyRoleNamesAreRejected() {
        // An empty realm role name fails the KeycloakRealmRole assertion, and that
        // IllegalArgumentException propagates out of apply.
        assertThatThrownBy(() -> authorities(Map.of("realm_access", Map.of("roles", List.of("")))))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Role must not be empty");
    }
}
