/*
 * Provides PersistentVolume lookups as a Spring service built on ClusterResourceService. The base
 * class is given the model and list types and calls resources() whenever it needs the fabric8
 * operation.
 */
package com.vaadin.controlcenter.app.cluster.services.persistentvolume;

import com.vaadin.controlcenter.app.cluster.services.ClusterResourceService;
import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;

import io.fabric8.kubernetes.api.model.PersistentVolume;
import io.fabric8.kubernetes.api.model.PersistentVolumeList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.springframework.stereotype.Service;

@Service
public class PersistentVolumeService extends ClusterResourceService<
        PersistentVolume, PersistentVolumeList, Resource<PersistentVolume>, MetadataFilter> {

    PersistentVolumeService(KubernetesClient kubernetesClient) {
        super(PersistentVolume.class, PersistentVolumeList.class, null,
                kubernetesClient);
    }

    @Override
    protected NonNamespaceOperation<
            PersistentVolume, PersistentVolumeList, Resource<PersistentVolume>>
    resources() {
        // Persistent volumes are cluster-scoped, so no namespace is selected and volumes from the
        // whole cluster are returned. The operation is taken fresh from the client on each call.
        return getClient().persistentVolumes();
    }

}
