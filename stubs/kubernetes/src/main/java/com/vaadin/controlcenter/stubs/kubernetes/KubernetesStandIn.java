package com.vaadin.controlcenter.stubs.kubernetes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.apiextensions.v1.CustomResourceDefinition;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesMixedDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;
import io.fabric8.mockwebserver.http.Buffer;
import io.fabric8.mockwebserver.http.Dispatcher;
import io.fabric8.mockwebserver.http.Headers;
import io.fabric8.mockwebserver.http.MockResponse;
import io.fabric8.mockwebserver.http.RecordedRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Kubernetes API server, which these machines lack: fabric8's mock server in CRUD
 * mode on 127.0.0.1, seeded from seed.yaml. Its dispatcher adds what CRUD mode lacks: server-side
 * apply, container logs (read from logs/POD.CONTAINER.log) and the replica counts in the status
 * of workloads, which a cluster's controllers would set.
 *
 * Settings (system properties): port (8443), seed (seed.yaml), logs (logs).
 */
public class KubernetesStandIn extends Dispatcher {

    private static final Pattern LOG_PATH = Pattern.compile(
            "(/api/v1/namespaces/[^/]+/pods/([^/?]+))/log\\?(?:.*&)?container=([^&]+).*");
    private static final Pattern WORKLOAD_PATH = Pattern.compile(
            "/apis/apps/v1/namespaces/[^/]+/(deployments|statefulsets|replicasets)(/[^/?]+)?(/scale)?(\\?.*)?");

    /**
     * Kept referenced: it otherwise logs every request it serves.
     */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final Dispatcher crud;
    private final Path logs;

    public KubernetesStandIn(Dispatcher crud, Path logs) {
        this.crud = crud;
        this.logs = logs;
    }

    public static void main(String[] args) throws Exception {
        SERVER_LOG.setLevel(Level.WARNING);
        int port = Integer.getInteger("port", 8443);
        Path seed = Path.of(System.getProperty("seed", "seed.yaml"));
        Path logs = Path.of(System.getProperty("logs", "logs"));

        var responses = new HashMap<io.fabric8.mockwebserver.ServerRequest, java.util.Queue<io.fabric8.mockwebserver.ServerResponse>>();
        var dispatcher = new KubernetesStandIn(new KubernetesMixedDispatcher(responses), logs);
        var server = new KubernetesMockServer(new Context(), new MockWebServer(), responses, dispatcher, false);
        server.init(InetAddress.getByName("127.0.0.1"), port);

        try (KubernetesClient client = server.createClient(); InputStream in = Files.newInputStream(seed)) {
            List<HasMetadata> items = client.load(in).items();
            // Kinds and namespaces must exist before the objects that use them.
            items.sort(Comparator.comparing(item -> !(item instanceof CustomResourceDefinition || item instanceof Namespace)));
            items.forEach(item -> client.resource(item).create());
        }
        System.out.println("Kubernetes stand-in listening on " + server.url("/"));

        // The server keeps every request it receives; nobody reads them here.
        while (true) {
            server.takeRequest();
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        String method = request.getMethod();
        String body = text(request.getBody());
        Matcher log = LOG_PATH.matcher(path);
        if (method.equals("GET") && log.matches()) {
            return containerLog(log.group(1), log.group(2), log.group(3));
        }
        if (method.equals("PATCH") && String.valueOf(request.getHeader("Content-Type")).startsWith("application/apply-patch")) {
            return apply(path, body);
        }
        MockResponse response = crud.dispatch(request);
        Matcher workload = WORKLOAD_PATH.matcher(path);
        boolean scaled = workload.matches() && workload.group(3) != null && method.equals("PUT");
        boolean writtenWithoutStatus = workload.matches() && (method.equals("POST") || method.equals("PUT"))
                && !Serialization.unmarshal(body, JsonNode.class).has("status");
        if (response.code() < 300 && (scaled || writtenWithoutStatus)) {
            String objectPath = path.replaceFirst("(/scale)?(\\?.*)?$", "");
            if (workload.group(2) == null) {
                objectPath += "/" + Serialization.unmarshal(text(response.getBody()), JsonNode.class).path("metadata").path("name").asText();
            }
            setReplicaStatus(objectPath);
        }
        return response;
    }

    private MockResponse containerLog(String podPath, String pod, String container) {
        if (crud.dispatch(request("GET", podPath, null, null)).code() != 200) {
            return new MockResponse().setResponseCode(404);
        }
        Path file = logs.resolve(pod + "." + container + ".log");
        try {
            // A reader may stop before a log's end, which over HTTP/1.1 closes the connection; a real
            // API server speaks HTTP/2, where that ends one stream. Not kept alive, the connection
            // can't be handed on to the next request while it closes.
            return new MockResponse().setResponseCode(200).setHeader("Connection", "close")
                    .setBody(Files.exists(file) ? Files.readString(file) : "");
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(e.getMessage());
        }
    }

    /**
     * Server-side apply: a create when the object is missing, a JSON merge patch when it exists.
     */
    private MockResponse apply(String path, String body) {
        String objectPath = path.replaceFirst("\\?.*$", "");
        ObjectNode object = (ObjectNode) Serialization.unmarshal(body, JsonNode.class);
        if (crud.dispatch(request("GET", objectPath, null, null)).code() == 404) {
            return dispatch(request("POST", objectPath.substring(0, objectPath.lastIndexOf('/')), "application/json", body));
        }
        ObjectNode metadata = (ObjectNode) object.path("metadata");
        metadata.remove("resourceVersion");
        metadata.remove("managedFields");
        return dispatch(request("PATCH", objectPath, "application/merge-patch+json", Serialization.asJson(object)));
    }

    /**
     * Sets the status replica counts from spec.replicas, as the cluster's controllers would.
     */
    private void setReplicaStatus(String objectPath) {
        JsonNode object = Serialization.unmarshal(text(crud.dispatch(request("GET", objectPath, null, null)).getBody()), JsonNode.class);
        int replicas = object.path("spec").path("replicas").asInt(1);
        String status = "{\"status\":{\"replicas\":%1$d,\"readyReplicas\":%1$d,\"availableReplicas\":%1$d,\"updatedReplicas\":%1$d}}"
                .formatted(replicas);
        crud.dispatch(request("PATCH", objectPath + "/status", "application/merge-patch+json", status));
    }

    /**
     * Reads a body without consuming it.
     */
    private static String text(Buffer body) {
        return new String(body.getBytes(), StandardCharsets.UTF_8);
    }

    private static RecordedRequest request(String method, String path, String contentType, String body) {
        Headers.Builder headers = Headers.builder();
        if (contentType != null) {
            headers.add("Content-Type", contentType);
        }
        Buffer buffer = new Buffer();
        if (body != null) {
            buffer.writeUtf8(body);
        }
        return new RecordedRequest("HTTP/1.1", io.fabric8.mockwebserver.dsl.HttpMethod.valueOf(method), path, headers.build(), buffer);
    }
}
