package com.vaadin.controlcenter.starter;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.kubernetes.commons.PodUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.web.client.RestClient;

class KubernetesBackChannelLogoutHandlerTest {

    @SuppressWarnings("unchecked")
    private final PodUtils<Pod> podUtils = mock(PodUtils.class);
    private final KubernetesClient kubernetesClient = mock(KubernetesClient.class);
    private final LogoutHandler delegate = mock(LogoutHandler.class);
    private final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/logout/connect/back-channel/cc");
    private final MockHttpServletResponse response = new MockHttpServletResponse();

    private void logout() {
        new KubernetesBackChannelLogoutHandler(RestClient.builder(), kubernetesClient, podUtils, delegate)
                .logout(request, response, null);
    }

    @Test
    void outsideKubernetesTheLogoutIsHandledHere() {
        when(podUtils.isInsideKubernetes()).thenReturn(false);

        logout();

        verify(delegate).logout(request, response, null);
        verifyNoInteractions(kubernetesClient);
    }

    @Test
    void broadcastLogoutFromAnotherPodIsHandledHere() {
        when(podUtils.isInsideKubernetes()).thenReturn(true);
        request.addHeader("X-OIDC-BackChannel-Logout-Broadcast", "true");

        logout();

        verify(delegate).logout(request, response, null);
        verifyNoInteractions(kubernetesClient);
    }
}
