package com.vaadin.controlcenter.starter.idm;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.Objects;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Clears the authentication of an OAuth2 login whose stored access token has expired or whose
 * authorized client is no longer held. No new token is requested here.
 */
class RefreshTokenFilter
        extends GenericFilterBean {

    private final OAuth2AuthorizedClientService clientService;

    public RefreshTokenFilter(OAuth2AuthorizedClientService clientService) {
        this.clientService = clientService;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        // Logins of other types pass through unchecked.
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof OAuth2AuthenticationToken token) {
            final OAuth2AuthorizedClient authorizedClient = clientService.loadAuthorizedClient(
                    token.getAuthorizedClientRegistrationId(), token.getName());
            final OAuth2AccessToken accessToken = authorizedClient == null ? null : authorizedClient.getAccessToken();
            // A client no longer held counts as expired. The stored expiry must be present,
            // otherwise requireNonNull throws. A token expiring exactly now still counts as valid.
            if (accessToken == null || Objects.requireNonNull(accessToken.getExpiresAt()).isBefore(Instant.now())) {
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        }
        // The chain always continues, so later filters see an unauthenticated request after
        // clearing.
        filterChain.doFilter(servletRequest, servletResponse);
    }

}
