/*
 * Keeps a user's OIDC authorization alive while their Vaadin UI is open. When the service starts,
 * it registers itself as a heartbeat listener on each UI created afterwards. On each heartbeat it
 * asks the authorized client manager to re-authorize the current OAuth2 login. A missing stored
 * client, a refused refresh or a null result logs the user out through Vaadin's
 * AuthenticationContext. On success, the new client is saved back to the client service.
 */
package com.vaadin.controlcenter.starter;

import com.vaadin.flow.component.HeartbeatEvent;
import com.vaadin.flow.component.HeartbeatListener;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.spring.security.AuthenticationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;

class KeycloakSessionRefreshHeartbeatListener implements HeartbeatListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeycloakSessionRefreshHeartbeatListener.class);

    /**
     * The fields are transient, which keeps these Spring collaborators out of UI state when the
     * listener is serialized with a UI.
     */
    private final transient SecurityContextHolderStrategy securityContextHolderStrategy;
    private final transient OAuth2AuthorizedClientService clientService;
    private final transient OAuth2AuthorizedClientManager clientManager;
    private final transient AuthenticationContext authenticationContext;

    KeycloakSessionRefreshHeartbeatListener(SecurityContextHolderStrategy securityContextHolderStrategy, OAuth2AuthorizedClientService clientService, OAuth2AuthorizedClientManager clientManager, AuthenticationContext authenticationContext) {
        this.securityContextHolderStrategy = securityContextHolderStrategy;
        this.clientService = clientService;
        this.clientManager = clientManager;
        this.authenticationContext = authenticationContext;
    }

    @EventListener
    void serviceInit(ServiceInitEvent serviceInitEvent) {
        LOGGER.debug("Service initialized, registering heartbeat listener");
        serviceInitEvent.getSource().addUIInitListener(uiInitEvent -> uiInitEvent.getUI().addHeartbeatListener(this));
    }

    @Override
    public void heartbeat(HeartbeatEvent event) {
        LOGGER.debug("Heartbeat received, attempting to refresh OIDC Session");
        // Reads the authentication through the injected strategy. Any non-OAuth2 authentication,
        // or none at all, makes the heartbeat do nothing.
        Authentication auth = securityContextHolderStrategy.getContext().getAuthentication();
        if (auth instanceof OAuth2AuthenticationToken token) {
            String registrationId = token.getAuthorizedClientRegistrationId();
            // The lookup key is the registration id plus the principal name, the same pair under
            // which saveAuthorizedClient stores the result below.
            OAuth2AuthorizedClient client = clientService.loadAuthorizedClient(registrationId, token.getName());
            if (client == null) {
                LOGGER.warn("Could not find authorized client for registrationId {}, forcing logout", registrationId);
                authenticationContext.logout();
                return;
            }
            // Passing the token as principal lets the manager find the stored client and decide
            // whether to reuse it or refresh it; a null result means it could not authorize.
            OAuth2AuthorizeRequest authorizeRequest = OAuth2AuthorizeRequest.withClientRegistrationId(registrationId).principal(token).build();
            OAuth2AuthorizedClient newClient;
            try {
                newClient = clientManager.authorize(authorizeRequest);
            } catch (OAuth2AuthorizationException e) {
                // An expired or revoked refresh token is refused by the provider: a failed refresh.
                newClient = null;
            }
            // A refused refresh and a null result end the session the same way.
            if (newClient == null) {
                LOGGER.warn("Refresh attempt failed for registrationId {}, forcing logout", registrationId);
                authenticationContext.logout();
                return;
            }
            LOGGER.debug("Refresh attempt successful for registrationId {}", registrationId);
            // Saved under the same token, so the next heartbeat loads the refreshed client.
            clientService.saveAuthorizedClient(newClient, token);
        }
    }
}
