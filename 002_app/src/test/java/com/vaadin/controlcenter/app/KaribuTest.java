/*
 * Base for the UI tests. One KubernetesMockServer per JVM is started in a static initializer and
 * shared by every subclass. It is driven by a KubernetesMixedDispatcher and a KubernetesStandIn
 * that reads container logs from src/test/resources/logs. Before each test the server and its
 * stored objects are reset and cluster.yaml is loaded again. Vaadin is then mocked with the views
 * found in the app package, and it is torn down after each test. ClusterClient replaces the
 * application's KubernetesClient bean with the shared client, so views and tests see the same
 * objects.
 */
package com.vaadin.controlcenter.app;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.vaadin.controlcenter.stubs.kubernetes.KubernetesStandIn;
import com.vaadin.flow.component.UI;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesMixedDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;
import io.fabric8.mockwebserver.ServerRequest;
import io.fabric8.mockwebserver.ServerResponse;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import kotlin.jvm.functions.Function0;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

/**
 * Runs the console's views in a mocked Vaadin UI against the Kubernetes stand-in, holding the
 * objects of cluster.yaml and the container logs under logs/.
 */
@SpringBootTest(classes = { ControlCenterApplication.class, KaribuTest.ClusterClient.class },
        properties = "vaadin.control-center.security.enabled=false")
public abstract class KaribuTest {

    // Static and shared by the dispatcher and the server, so what is recorded here outlives a
    // single test class.
    private static final Map<ServerRequest, Queue<ServerResponse>> RESPONSES = new HashMap<>();
    private static final KubernetesMixedDispatcher CRUD = new KubernetesMixedDispatcher(RESPONSES);
    // Static fields initialize top to bottom, so RESPONSES and CRUD exist before startCluster
    // reads them; placing this line above them would hand null to the server.
    protected static final KubernetesMockServer CLUSTER = startCluster();
    // Calls without an explicit namespace go to default, which the subclasses read and write.
    protected static final KubernetesClient CLIENT = CLUSTER.createClient(client -> client.editOrNewConfig().withNamespace("default").endConfig());

    @Autowired
    private ApplicationContext context;

    private static KubernetesMockServer startCluster() {
        var server = new KubernetesMockServer(new Context(), new MockWebServer(), RESPONSES,
                new KubernetesStandIn(CRUD, Path.of("src/test/resources/logs")), false);
        server.init();
        return server;
    }

    @BeforeEach
    void setUpVaadinAndCluster() {
        // Both resets come before reloading cluster.yaml, so create does not meet objects left by
        // the previous test.
        CLUSTER.reset();
        CRUD.reset();
        CLIENT.load(KaribuTest.class.getResourceAsStream("/cluster.yaml")).items()
                .forEach(item -> CLIENT.resource(item).create());
        Function0<UI> uiFactory = UI::new;
        var routes = new Routes().autoDiscoverViews("com.vaadin.controlcenter.app");
        MockVaadin.setup(uiFactory, new MockSpringServlet(routes, context, uiFactory));
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @TestConfiguration
    public static class ClusterClient {
        @Bean
        @Primary
        KubernetesClient kubernetesClient() {
            return CLIENT;
        }
    }
}
