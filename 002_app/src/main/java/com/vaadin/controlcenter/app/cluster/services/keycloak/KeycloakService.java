/*
 * Builds and creates Keycloak server custom resources for the Keycloak operator, as a Spring
 * service. createKeycloak sets the replica count, the external database connection, the HTTP and
 * HTTPS listeners with a TLS secret, and the hostname, then passes the object to the inherited
 * create. forNamespace returns a copy bound to one fixed namespace.
 */
package com.vaadin.controlcenter.app.cluster.services.keycloak;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.KubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.keycloak.k8s.v2alpha1.Keycloak;
import org.keycloak.k8s.v2alpha1.KeycloakBuilder;
import org.springframework.stereotype.Service;

@Service
public class KeycloakService
        extends
        NamespacedResourceService<Keycloak, KubernetesResourceList<Keycloak>, Resource<Keycloak>, MetadataFilter> {

    KeycloakService(KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver) {
        super(Keycloak.class, null, null, kubernetesClient, namespaceResolver);
    }

    @Override
    public KeycloakService forNamespace(String namespace) {
        // Binds a new service to a fixed namespace through a constant resolver. This instance's
        // namespace is unchanged.
        return new KeycloakService(getClient(), () -> namespace);
    }
    
    public Keycloak createKeycloak(String name, long instances, String databaseVendor, String databaseHost, String databaseName, String databaseUsernameSecretName, String databaseUsernameSecretKey, String databasePasswordSecretName, String databasePasswordSecretKey, long httpPort, long httpsPort, String tlsSecret, String hostname) {
        // Database credentials are not passed as values. The spec holds name/key references to
        // Kubernetes Secrets, which the operator reads. Plain HTTP is enabled next to HTTPS, which
        // is served with tlsSecret. The operator's own ingress is disabled, so external routing
        // has to come from elsewhere, such as an Ingress from IngressService.
        Keycloak keycloak = new KeycloakBuilder()
            .withNewMetadata()
                .withName(name)
            .endMetadata()
            .withNewSpec()
                .withInstances(instances)
                .withNewDb()
                    .withVendor(databaseVendor)
                    .withHost(databaseHost)
                    .withDatabase(databaseName)
                    .withNewUsernameSecret()
                        .withName(databaseUsernameSecretName)
                        .withKey(databaseUsernameSecretKey)
                    .endUsernameSecret()
                    .withNewPasswordSecret()
                        .withName(databasePasswordSecretName)
                        .withKey(databasePasswordSecretKey)
                    .endDbPasswordSecret()
                .endDb()
                .withNewHttp()
                    .withHttpEnabled(true)
                    .withHttpPort(httpPort)
                    .withHttpsPort(httpsPort)
                    .withTlsSecret(tlsSecret)
                .endHttp()
                .withNewHostname()
                    .withHostname(hostname)
                .endHostname()
                .withNewIngress()
                    .withEnabled(false)
                .endKeycloakspecIngress()
            .endSpec()
            .build();
        return create(keycloak);
    }
}
