/*
 * Builds cert-manager Issuer resources that sign certificates with a CA key pair stored in an
 * existing secret, and creates them through the inherited namespaced create. forNamespace yields a
 * copy bound to one fixed namespace, so the same creation call can target whichever namespace the
 * caller picks.
 */
package com.vaadin.controlcenter.app.cluster.services.certificate;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.cert_manager.v1.Issuer;
import io.cert_manager.v1.IssuerBuilder;
import io.fabric8.kubernetes.api.model.KubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.springframework.stereotype.Service;

@Service
public class CertificateIssuerService extends NamespacedResourceService<
        Issuer, KubernetesResourceList<Issuer>, Resource<Issuer>, MetadataFilter
> {

    CertificateIssuerService(
            KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver
    ) {
        super(Issuer.class, null, null, kubernetesClient, namespaceResolver);
    }

    @Override
    public CertificateIssuerService forNamespace(String namespace) {
        // The lambda serves as the NamespaceResolver and always returns the given namespace, while
        // the new instance reuses this one's client.
        return new CertificateIssuerService(getClient(), () -> namespace);
    }

    public Issuer createCertificateIssuer(String name, String caSecretName) {
        // A namespaced Issuer reads its CA secret only from its own namespace, so caSecretName
        // must exist where this Issuer is created.
        Issuer issuer = new IssuerBuilder()
                .withNewMetadata()
                .withName(name)
                .endMetadata()
                .withNewSpec()
                .withNewCa()
                .withSecretName(caSecretName)
                .endIssuerspecCa()
                .endSpec()
                .build();
        return create(issuer);
    }
}
