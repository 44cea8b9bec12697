/*
 * Serves Pods of one namespace and streams container logs line by line. resources() narrows the
 * fabric8 pod operation to the namespace from the resolver, which is read each time it is called.
 * forNamespace gives a copy pinned to a fixed namespace. getContainerLog opens a log reader and
 * hands back a lazy stream whose closing releases that reader.
 */
package com.vaadin.controlcenter.app.cluster.services.pod;

import com.vaadin.controlcenter.app.cluster.services.ClusterException;
import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.PodResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * Service for PODs in the selected namespace.
 */
@Service
public class PodService
        extends NamespacedResourceService<Pod, PodList, PodResource, MetadataFilter> {

    /**
     * Format arguments in order: pod, container, namespace.
     */
    static final String LOG_ERROR = "An error occurred while reading the log of '%s/%s' in namespace '%s'";

    PodService(KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver) {
        super(Pod.class, PodList.class, PodResource.class, kubernetesClient, namespaceResolver);
    }

    @Override
    protected NonNamespaceOperation<Pod, PodList, PodResource> resources() {
        return getClient().pods().inNamespace(getNamespace());
    }

    @Override
    public PodService forNamespace(String namespace) {
        // The lambda acts as a NamespaceResolver that always returns the given name, so the copy
        // ignores this bean's resolver while sharing the same client.
        return new PodService(getClient(), () -> namespace);
    }

    /**
     * Lines are read lazily as the caller consumes the stream. The caller must close the stream,
     * for example with try-with-resources, or the log reader stays open.
     */
    public Stream<String> getContainerLog(String pod, String container) {
        PodResource resource = resources().withName(pod);
        Reader reader = resource.inContainer(container).getLogReader();
        final var lineStream = new BufferedReader(reader);

        // Closing the stream closes the BufferedReader, which also closes the underlying log
        // reader. An IOException there is rethrown as ClusterException naming pod, container and
        // namespace.
        return lineStream.lines().onClose(() -> {
            try {
                lineStream.close();
            } catch (IOException e) {
                String errorMessage = String.format(LOG_ERROR, pod, container, getNamespace());
                throw new ClusterException(errorMessage, e);
            }
        });
    }
}
