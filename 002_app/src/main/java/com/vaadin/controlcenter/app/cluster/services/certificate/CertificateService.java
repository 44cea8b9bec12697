/*
 * Creates cert-manager Certificate resources in a namespace: CA certificates signed by a
 * cluster-wide issuer, and server/client certificates signed by a named issuer. Both methods
 * assemble the full spec with the fabric8 builder and return whatever the inherited create
 * returns. In both, the secret that cert-manager writes the key pair into is named after the
 * certificate. A CA created here can therefore be referenced by its own name as the caSecretName
 * of createCertificateIssuer.
 */
package com.vaadin.controlcenter.app.cluster.services.certificate;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.cert_manager.v1.Certificate;
import io.cert_manager.v1.CertificateBuilder;
import io.cert_manager.v1.CertificateSpec;
import io.cert_manager.v1.certificatespec.PrivateKey;
import io.fabric8.kubernetes.api.model.KubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.springframework.stereotype.Service;

@Service
public class CertificateService extends NamespacedResourceService<
        Certificate, KubernetesResourceList<Certificate>,
        Resource<Certificate>, MetadataFilter
> {

    CertificateService(
            KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver
    ) {
        super(
                Certificate.class, null, null,
                kubernetesClient, namespaceResolver
        );
    }

    @Override
    public CertificateService forNamespace(String namespace) {
        // Returns a copy on the same client whose resolver always yields the given namespace.
        return new CertificateService(getClient(), () -> namespace);
    }

    public Certificate createCertificateAuthority(
            String name, String issuerName
    ) {
        // The issuerRef names a ClusterIssuer explicitly, so issuerName must refer to a
        // cluster-scoped issuer such as one from ClusterIssuerService. ECDSA with size 256 selects
        // a P-256 key.
        Certificate certificate = new CertificateBuilder()
                .withNewMetadata()
                .withName(name)
                .endMetadata()
                .withNewSpec()
                .withIsCA(true)
                .withCommonName(name)
                .withSecretName(name)
                .withNewPrivateKey()
                .withAlgorithm(PrivateKey.Algorithm.ECDSA)
                .withSize(256L)
                .endPrivateKey()
                .withNewIssuerRef()
                .withName(issuerName)
                .withKind("ClusterIssuer")
                .withGroup("cert-manager.io")
                .endCertificatespecIssuerRef()
                .endSpec()
                .build();
        return create(certificate);
    }

    public Certificate createCertificate(
            String name, String hostname, String duration, String renewBefore,
            String organization, String organizationalUnit, String issuerName
    ) {

        // duration and renewBefore are Go duration strings: "2160h" and "360h" give a 90-day
        // certificate that is renewed 15 days before expiry. The hostname serves as both the
        // common name and the only DNS name. The issuerRef sets only a name, so cert-manager
        // resolves it as a namespaced Issuer in the same namespace.
        Certificate certificate = new CertificateBuilder()
                .withNewMetadata()
                .withName(name)
                .endMetadata()
                .withNewSpec()
                .withSecretName(name)
                .withDuration(duration)
                .withRenewBefore(renewBefore)
                .withCommonName(hostname)
                .withNewSubject()
                .withOrganizations(organization)
                .withOrganizationalUnits(organizationalUnit)
                .endSubject()
                .withNewPrivateKey()
                .withAlgorithm(PrivateKey.Algorithm.RSA)
                .withEncoding(PrivateKey.Encoding.PKCS1)
                .withSize(2048L)
                .endPrivateKey()
                .withUsages(
                        CertificateSpec.Usages.server_auth,
                        CertificateSpec.Usages.client_auth
                )
                .withDnsNames(hostname)
                .withNewIssuerRef()
                .withName(issuerName)
                .endCertificatespecIssuerRef()
                .endSpec()
                .build();

        return create(certificate);
    }
}
