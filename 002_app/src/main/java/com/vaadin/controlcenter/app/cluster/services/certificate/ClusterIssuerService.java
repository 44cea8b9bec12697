/*
 * Creates cluster-scoped cert-manager ClusterIssuer resources with a self-signed spec, so each
 * certificate they issue is signed by its own private key. Unlike the namespaced services, this
 * one takes no namespace resolver and has no forNamespace.
 */
package com.vaadin.controlcenter.app.cluster.services.certificate;

import com.vaadin.controlcenter.app.cluster.services.ClusterResourceService;
import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;

import io.cert_manager.v1.ClusterIssuer;
import io.cert_manager.v1.ClusterIssuerBuilder;
import io.fabric8.kubernetes.api.model.KubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.springframework.stereotype.Service;

@Service
public class ClusterIssuerService extends ClusterResourceService<
        ClusterIssuer, KubernetesResourceList<ClusterIssuer>,
        Resource<ClusterIssuer>, MetadataFilter
> {

    ClusterIssuerService(KubernetesClient kubernetesClient) {
        super(ClusterIssuer.class, null, null, kubernetesClient);
    }

    public ClusterIssuer createClusterIssuer(String name) {
        // The empty selfSigned block alone selects self-signing mode, so no secret or other
        // configuration is needed.
        ClusterIssuer issuer = new ClusterIssuerBuilder()
                .withNewMetadata()
                .withName(name)
                .endMetadata()
                .withNewSpec()
                .withNewSelfSigned()
                .endSelfSigned()
                .endSpec()
                .build();
        return create(issuer);
    }
}
