/*
 * Handles OIDC back-channel logout requests when the app runs as several Kubernetes pods, each
 * with its own sessions. Inside Kubernetes, a request without the broadcast header is sent again
 * by POST to every pod in this pod's namespace that has the same labels. Each copy carries the
 * logout token and the header, and each receiving pod then passes it to the wrapped handler.
 * Outside Kubernetes, or for a request that already has the header, the wrapped handler runs at
 * once.
 */
package com.vaadin.controlcenter.starter;

import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.kubernetes.commons.PodUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;

class KubernetesBackChannelLogoutHandler implements LogoutHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(KubernetesBackChannelLogoutHandler.class);
    /**
     * Only the presence of this header matters; its value is never read.
     */
    private static final String BROADCAST_HEADER = "X-OIDC-BackChannel-Logout-Broadcast";
    private final KubernetesClient kubernetesClient;
    private final PodUtils<Pod> podUtils;
    /**
     * Does the actual local logout, and is called only on the branch that does not broadcast.
     */
    private final LogoutHandler delegate;
    private final RestClient restClient;

    KubernetesBackChannelLogoutHandler(RestClient.Builder restClientBuilder,
                                       KubernetesClient kubernetesClient,
                                       PodUtils<Pod> podUtils,
                                       LogoutHandler delegate) {
        this.kubernetesClient = kubernetesClient;
        this.podUtils = podUtils;
        this.delegate = delegate;
        this.restClient = restClientBuilder.build();
    }

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        var broadcastHeader = request.getHeader(BROADCAST_HEADER);
        // Requests without the broadcast header are forwarded to all pods sharing this pod's labels
        if (podUtils.isInsideKubernetes() && broadcastHeader == null) {
            LOGGER.debug("No broadcast header in OIDC Back-Channel Logout request, broadcasting request to pods");
            // The pod list below is filtered by exactly these labels, so it includes this pod too.
            // This pod therefore logs out when its own broadcast reaches it, not through a direct
            // delegate call here.
            ObjectMeta metadata = podUtils.currentPod().get().getMetadata();
            String namespace = metadata.getNamespace();
            Map<String, String> labels = metadata.getLabels();
            String token = request.getParameter("logout_token");
            kubernetesClient.pods().inNamespace(namespace).withLabels(labels).list().getItems().forEach(pod -> {
                String ip = pod.getStatus().getPodIP();
                LOGGER.debug("Broadcasting OIDC Back-Channel Logout request to Pod with IP {}", ip);
                String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                        .scheme("http")
                        .host(ip)
                        .port(8080)
                        .queryParam("logout_token", token)
                        .toUriString();

                // Without this header each receiver would broadcast again, and the requests would
                // loop between pods. A pod that cannot be reached, or has no IP yet, is skipped, so
                // the others still get the logout.
                try {
                    restClient.post().uri(uri).header(BROADCAST_HEADER, "true").retrieve().toBodilessEntity();
                } catch (RestClientException | IllegalArgumentException e) {
                    LOGGER.warn("Could not broadcast OIDC Back-Channel Logout request to Pod with IP {}", ip, e);
                }
            });
        } else if (!podUtils.isInsideKubernetes() || broadcastHeader != null) {
            LOGGER.debug("Found broadcast header in OIDC Back-Channel Logout request (or not inside Kubernetes)");
            delegate.logout(request, response, authentication);
        }
    }
}
