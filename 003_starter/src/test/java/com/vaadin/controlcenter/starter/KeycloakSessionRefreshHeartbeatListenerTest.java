/*
 * Runs one heartbeat of KeycloakSessionRefreshHeartbeatListener per test, using mocked client
 * service, client manager and authentication context, with a token for user "ada" under
 * registration "control-center". The tests cover four outcomes: the refreshed client is saved, the
 * user is logged out when no authorized client is stored, the user is logged out when the manager
 * returns nothing, and the user is logged out when the provider refuses the refresh.
 */
package com.vaadin.controlcenter.starter;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.vaadin.flow.spring.security.AuthenticationContext;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.oauth2.client.ClientAuthorizationException;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;

class KeycloakSessionRefreshHeartbeatListenerTest {

    private final OAuth2AuthorizedClientService clientService = mock(OAuth2AuthorizedClientService.class);
    private final OAuth2AuthorizedClientManager clientManager = mock(OAuth2AuthorizedClientManager.class);
    private final AuthenticationContext authenticationContext = mock(AuthenticationContext.class);
    /**
     * DefaultOidcUser takes its name from the subject claim, so the authorized client is looked up
     * as ("control-center", "ada").
     */
    private final OAuth2AuthenticationToken token = new OAuth2AuthenticationToken(
            new DefaultOidcUser(List.of(), OidcIdToken.withTokenValue("id").subject("ada").issuedAt(Instant.now()).build()),
            List.of(), "control-center");

    /**
     * Each call builds a new listener whose security context holds the shared token. The heartbeat
     * event passed in is null.
     */
    private void heartbeat() {
        var strategy = mock(SecurityContextHolderStrategy.class);
        when(strategy.getContext()).thenReturn(new SecurityContextImpl(token));
        new KeycloakSessionRefreshHeartbeatListener(strategy, clientService, clientManager, authenticationContext)
                .heartbeat(null);
    }

    @Test
    void refreshedClientIsSaved() {
        var client = mock(OAuth2AuthorizedClient.class);
        var refreshed = mock(OAuth2AuthorizedClient.class);
        when(clientService.loadAuthorizedClient("control-center", "ada")).thenReturn(client);
        // A separate refreshed instance is returned so the check below proves that the manager's
        // result is saved rather than the client that was loaded.
        when(clientManager.authorize(any())).thenReturn(refreshed);

        heartbeat();

        verify(clientService).saveAuthorizedClient(refreshed, token);
        verify(authenticationContext, never()).logout();
    }

    @Test
    void userWithoutAnAuthorizedClientIsLoggedOut() {
        // Nothing is stubbed, so loadAuthorizedClient returns null. That alone must log the user
        // out, before any refresh is tried.
        heartbeat();

        verify(authenticationContext).logout();
        verify(clientManager, never()).authorize(any());
    }

    @Test
    void failedRefreshLogsTheUserOut() {
        // A client is found but authorize is not stubbed, so it returns null. A null result counts
        // as a failed refresh and nothing is saved.
        when(clientService.loadAuthorizedClient("control-center", "ada")).thenReturn(mock(OAuth2AuthorizedClient.class));

        heartbeat();

        verify(authenticationContext).logout();
        verify(clientService, never()).saveAuthorizedClient(any(), any());
    }

    @Test
    void refreshRefusedByTheProviderLogsTheUserOut() {
        when(clientService.loadAuthorizedClient("control-center", "ada")).thenReturn(mock(OAuth2AuthorizedClient.class));
        // An invalid_grant refusal must end in a logout. If the exception escaped heartbeat, this
        // test would fail.
        when(clientManager.authorize(any())).thenThrow(new ClientAuthorizationException(new OAuth2Error("invalid_grant"), "control-center"));

        heartbeat();

        verify(authenticationContext).logout();
    }
}
