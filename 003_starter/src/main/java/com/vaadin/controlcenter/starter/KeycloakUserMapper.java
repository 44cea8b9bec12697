/*
 * Turns an OIDC login into a user whose authorities combine the ID-token authority, one SCOPE_
 * authority per access-token scope, and ROLE_ authorities read from the realm_access and
 * resource_access claims of the access token. apply gets the authorities from mapAuthorities, then
 * wraps them with the ID token and user info in a DefaultOidcUser. mapAuthorities decodes the
 * access token itself against the provider's JWK set and issuer, then uses the Jackson mapper to
 * turn the raw claim maps into typed maps. Realm and client roles are separate authority types
 * whose authority strings can coincide.
 */
package com.vaadin.controlcenter.starter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUserAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * The OIDC user mapper that adds scopes, and Keycloak realm and client roles from the access
 * token, to the user's authorities.
 */
public class KeycloakUserMapper implements BiFunction<OidcUserRequest, OidcUserInfo, OidcUser> {

    private static final String REALM_ACCESS_CLAIM = "realm_access";
    private static final String RESOURCE_ACCESS_CLAIM = "resource_access";
    private static final String ROLES_CLAIM = "roles";
    private static final String ROLE_PREFIX = "ROLE_";
    private static final String SCOPE_PREFIX = "SCOPE_";

    /**
     * Used only through convertValue, to coerce the loosely typed claim maps into maps of string
     * lists.
     */
    private final ObjectMapper mapper;

    public KeycloakUserMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public OidcUser apply(OidcUserRequest userRequest, OidcUserInfo userInfo) {
        Collection<? extends GrantedAuthority> authorities = mapAuthorities(userRequest, userInfo);

        ClientRegistration.ProviderDetails providerDetails = userRequest.getClientRegistration()
                .getProviderDetails();
        String userNameAttributeName = providerDetails.getUserInfoEndpoint().getUserNameAttributeName();
        // With no user-name attribute configured, the three-argument DefaultOidcUser constructor
        // falls back to the ID token's sub claim for the principal name.
        if (StringUtils.hasText(userNameAttributeName)) {
            return new DefaultOidcUser(authorities, userRequest.getIdToken(), userInfo,
                    userNameAttributeName);
        } else {
            return new DefaultOidcUser(authorities, userRequest.getIdToken(), userInfo);
        }
    }

    public Collection<? extends GrantedAuthority> mapAuthorities(
            OidcUserRequest userRequest, OidcUserInfo userInfo) {
        // The set drops authorities that are equal by equals, so a role listed twice appears once;
        // KeycloakRealmRole("admin") and KeycloakClientRole("app", "admin") are not equal, so both
        // are kept even though both report ROLE_admin.
        Set<GrantedAuthority> authorities = new LinkedHashSet<>();

        authorities.add(new OidcUserAuthority(userRequest.getIdToken(), userInfo));

        final OAuth2AccessToken accessToken = userRequest.getAccessToken();
        for (String scope : accessToken.getScopes()) {
            authorities.add(new SimpleGrantedAuthority(SCOPE_PREFIX + scope));
        }

        final ClientRegistration clientRegistration = userRequest.getClientRegistration();
        String issuer = clientRegistration.getProviderDetails().getIssuerUri();
        // A new decoder is built on every call; decode throws a JwtException when the signature,
        // expiry or issuer check fails, so the login fails instead of yielding a user without
        // roles.
        NimbusJwtDecoder jwtDecoder = NimbusJwtDecoder
                .withJwkSetUri(clientRegistration.getProviderDetails().getJwkSetUri())
                .build();
        jwtDecoder.setJwtValidator(JwtValidators.createDefaultWithIssuer(issuer));
        final Jwt jwt = jwtDecoder.decode(accessToken.getTokenValue());

        // Add Realm Roles
        if (jwt.hasClaim(REALM_ACCESS_CLAIM)) {
            final TypeReference<Map<String, List<String>>> typeReference = new TypeReference<>() {
            };
            final Map<String, List<String>> realmAccessClaim = mapper.convertValue(
                    jwt.getClaimAsMap(REALM_ACCESS_CLAIM), typeReference);

            // A realm_access claim without a roles entry adds nothing, while a blank role name
            // makes the KeycloakRealmRole constructor throw.
            final List<String> roles = realmAccessClaim.getOrDefault(ROLES_CLAIM, List.of());
            roles.stream()
                    .map(KeycloakRealmRole::new)
                    .forEach(authorities::add);
        }

        // Add Client Roles
        if (jwt.hasClaim(RESOURCE_ACCESS_CLAIM)) {
            final TypeReference<Map<String, Map<String, List<String>>>> typeReference = new TypeReference<>() {
            };
            final Map<String, Map<String, List<String>>> resourceAccessClaim = mapper.convertValue(
                    jwt.getClaimAsMap(RESOURCE_ACCESS_CLAIM), typeReference);

            final String clientId = clientRegistration.getClientId();
            // Only roles under this registration's client id are used: with client id app and
            // resource_access {"app":{"roles":["editor"]},"other":{"roles":["x"]}}, the result
            // gains ROLE_editor only.
            final Map<String, List<String>> clientResources = resourceAccessClaim.getOrDefault(clientId, Map.of());
            final List<String> roles = clientResources.getOrDefault(ROLES_CLAIM, List.of());
            roles.stream()
                    .map(role -> new KeycloakClientRole(clientId, role))
                    .forEach(authorities::add);
        }

        // Returns an immutable copy; Set.copyOf does not keep the insertion order built up above.
        return Set.copyOf(authorities);
    }

    /**
     * Role granted realm-wide; two instances are equal exactly when their role names are equal.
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
            // For role admin this gives ROLE_admin, the form Spring Security's hasRole checks
            // expect.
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
     * Role granted for one client; equality needs both the client and the role name to match.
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
            // The client is left out of the authority string, so a client role reads the same as a
            // realm role of the same name and hasRole checks cannot tell them apart.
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
