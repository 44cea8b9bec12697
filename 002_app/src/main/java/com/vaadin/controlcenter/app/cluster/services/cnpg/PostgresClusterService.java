/*
 * Creates CloudNativePG Cluster resources, which the CNPG operator turns into a replicated
 * PostgreSQL database. The cluster goes into the resolver's namespace, or into a fixed one through
 * forNamespace. Only the name, instance count, storage size and update strategy are set, and all
 * other settings fall to the operator's defaults.
 */
package com.vaadin.controlcenter.app.cluster.services.cnpg;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.cnpg.postgresql.v1.Cluster;
import io.cnpg.postgresql.v1.ClusterBuilder;
import io.cnpg.postgresql.v1.ClusterSpec;
import io.fabric8.kubernetes.api.model.KubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.springframework.stereotype.Service;

@Service
public class PostgresClusterService extends
        NamespacedResourceService<Cluster,
                                  KubernetesResourceList<Cluster>,
                                  Resource<Cluster>, MetadataFilter> {

    PostgresClusterService(KubernetesClient kubernetesClient,
                           NamespaceResolver namespaceResolver) {
        super(Cluster.class, null, null, kubernetesClient,
                namespaceResolver);
    }

    @Override
    public PostgresClusterService forNamespace(String namespace) {
        return new PostgresClusterService(getClient(), () -> namespace);
    }

    /**
     * instances counts PostgreSQL pods: one primary plus instances minus one standbys, so 3 gives
     * a primary and two replicas. storageSize is a Kubernetes quantity string such as "1Gi" and
     * applies to each instance's volume.
     */
    public Cluster createPostgresCluster(String name, String storageSize, long instances) {
        // The unsupervised strategy lets the operator switch over the primary on its own during
        // updates, instead of waiting for a manual step.
        Cluster cluster = new ClusterBuilder()
                .withNewMetadata()
                .withName(name)
                .endMetadata()
                .withNewSpec()
                .withInstances(instances)
                .withNewStorage()
                .withSize(storageSize)
                .endStorage()
                .withPrimaryUpdateStrategy(ClusterSpec.PrimaryUpdateStrategy.unsupervised)
                .endSpec()
                .build();
        return create(cluster);
    }
}
