/*
 * Checks when KubernetesBackChannelLogoutHandler logs out locally and when it relays the request
 * to other pods. Outside Kubernetes, or when the request carries the broadcast header, the
 * delegate handles it and the Kubernetes client is never touched. Inside Kubernetes, without the
 * header, it lists the pods that share the current pod's namespace and labels, sends each one the
 * same path and logout_token with the broadcast header added, keeps going when one pod fails, and
 * does not call the delegate.
 */
package com.vaadin.controlcenter.starter;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.PodResource;

import java.net.ConnectException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.kubernetes.commons.PodUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestClient;

class KubernetesBackChannelLogoutHandlerTest {

    /**
     * PodUtils is generic, so the raw mock needs an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private final PodUtils<Pod> podUtils = mock(PodUtils.class);
    private final KubernetesClient kubernetesClient = mock(KubernetesClient.class);
    private final LogoutHandler delegate = mock(LogoutHandler.class);
    /**
     * All tests share this request path, and it is repeated in each URL the relaying test expects.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/logout/connect/back-channel/cc");
    private final MockHttpServletResponse response = new MockHttpServletResponse();

    /**
     * This plain builder has no mock server bound to it, so it suits only the tests where no
     * outgoing call is expected.
     */
    private void logout() {
        new KubernetesBackChannelLogoutHandler(RestClient.builder(), kubernetesClient, podUtils, delegate)
                .logout(request, response, null);
    }

    @Test
    void outsideKubernetesTheLogoutIsHandledHere() {
        when(podUtils.isInsideKubernetes()).thenReturn(false);

        logout();

        verify(delegate).logout(request, response, null);
        // No pod lookup happens when the app is not in a cluster.
        verifyNoInteractions(kubernetesClient);
    }

    @Test
    void broadcastLogoutFromAnotherPodIsHandledHere() {
        when(podUtils.isInsideKubernetes()).thenReturn(true);
        // The header marks a request relayed by another pod. It is handled locally and, because
        // the Kubernetes client is never used, it is not relayed again.
        request.addHeader("X-OIDC-BackChannel-Logout-Broadcast", "true");

        logout();

        verify(delegate).logout(request, response, null);
        verifyNoInteractions(kubernetesClient);
    }

    @Test
    @SuppressWarnings("unchecked")
    void insideKubernetesTheLogoutReachesEveryOtherPodWhenOneFails() {
        when(podUtils.isInsideKubernetes()).thenReturn(true);
        // The current pod supplies namespace "shop" and labels app=web. The stubs below match only
        // those values, so any other lookup gets null from the mocks.
        when(podUtils.currentPod()).thenReturn(() -> pod(null));
        MixedOperation<Pod, PodList, PodResource> pods = mock(MixedOperation.class);
        NonNamespaceOperation<Pod, PodList, PodResource> podsInNamespace = mock(NonNamespaceOperation.class);
        FilterWatchListDeletable<Pod, PodList, PodResource> podsWithLabels = mock(FilterWatchListDeletable.class);
        when(kubernetesClient.pods()).thenReturn(pods);
        when(pods.inNamespace("shop")).thenReturn(podsInNamespace);
        when(podsInNamespace.withLabels(Map.of("app", "web"))).thenReturn(podsWithLabels);
        // Two other pods are returned, and each must receive the logout.
        when(podsWithLabels.list()).thenReturn(new PodList(null, List.of(pod("10.0.0.1"), pod("10.0.0.2")), null, null));
        // The logout token is expected again as a query parameter on each relayed URL.
        request.setParameter("logout_token", "t");
        var restClientBuilder = RestClient.builder();
        // The mock server is bound to this builder, so the handler must build its RestClient from
        // the builder it is given.
        var server = MockRestServiceServer.bindTo(restClientBuilder).build();
        // The first pod refuses the connection, and the handler still has to go on to the next
        // one.
        server.expect(requestTo("http://10.0.0.1:8080/logout/connect/back-channel/cc?logout_token=t"))
                .andRespond(withException(new ConnectException("refused")));
        // The second pod is reached on port 8080 at the same path, and the broadcast header must
        // be set to "true".
        server.expect(requestTo("http://10.0.0.2:8080/logout/connect/back-channel/cc?logout_token=t"))
                .andExpect(header("X-OIDC-BackChannel-Logout-Broadcast", "true"))
                .andRespond(withSuccess());

        new KubernetesBackChannelLogoutHandler(restClientBuilder, kubernetesClient, podUtils, delegate).logout(request, response, null);

        // Both expected requests must have been made; by default the mock server also expects them
        // in this order.
        server.verify();
        // While relaying, the handler does not run the logout itself.
        verifyNoInteractions(delegate);
    }

    /**
     * Builds a pod with namespace "shop" and labels app=web, so it matches the lookup above; the
     * IP is all that varies.
     */
    private static Pod pod(String ip) {
        return new PodBuilder().withNewMetadata().withNamespace("shop").withLabels(Map.of("app", "web")).endMetadata()
                .withNewStatus().withPodIP(ip).endStatus().build();
    }
}
