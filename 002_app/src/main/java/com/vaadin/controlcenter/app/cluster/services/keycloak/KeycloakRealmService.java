/*
 * Builds and creates KeycloakRealmImport custom resources, which ask the Keycloak operator to
 * import a complete realm into an existing Keycloak instance. createKeycloakRealm assembles in one
 * step a realm with one user, one confidential OpenID Connect client and one group, then passes it
 * to the inherited create and returns that call's result. forNamespace gives a copy of the service
 * bound to a fixed namespace, in the same way as the other namespaced services.
 */
package com.vaadin.controlcenter.app.cluster.services.keycloak;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.KubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.keycloak.k8s.v2alpha1.KeycloakRealmImport;
import org.keycloak.k8s.v2alpha1.KeycloakRealmImportBuilder;
import org.springframework.stereotype.Service;

@Service
public class KeycloakRealmService
        extends
        NamespacedResourceService<KeycloakRealmImport, KubernetesResourceList<KeycloakRealmImport>, Resource<KeycloakRealmImport>, MetadataFilter> {

    KeycloakRealmService(KubernetesClient kubernetesClient, NamespaceResolver namespaceResolver) {
        // The list-type and resource-type arguments are passed as null. Only the resource class is
        // given here.
        super(KeycloakRealmImport.class, null, null, kubernetesClient, namespaceResolver);
    }

    @Override
    public KeycloakRealmService forNamespace(String namespace) {
        // Each call builds a new service whose resolver always returns the given namespace. The
        // current instance keeps its own resolver.
        return new KeycloakRealmService(getClient(), () -> namespace);
    }
    
    public KeycloakRealmImport createKeycloakRealm(String name, String keycloakName, String displayName, String clientId, String clientSecret, String redirectUri, String groupName, String username, String userFirstName, String userLastName, String userEmailAddress, String userPassword) {
        // The resource name is reused as both the realm id and the realm name, so a call with name
        // "demo" yields realm "demo". keycloakName must match the metadata name of a Keycloak
        // resource, for example one made by KeycloakService.createKeycloak.
        KeycloakRealmImport keycloakRealmImport = new KeycloakRealmImportBuilder()
            .withNewMetadata()
                .withName(name)
            .endMetadata()
            .withNewSpec()
                .withKeycloakCRName(keycloakName)
                .withNewRealm()
                    .withId(name)
                    .withRealm(name)
                    .withDisplayName(displayName)
                    .withEnabled(true)
                    .addNewUser()
                        .withUsername(username)
                        .withFirstName(userFirstName)
                        .withLastName(userLastName)
                        .withEmail(userEmailAddress)
                        .withEnabled(true)
                        .withEmailVerified(true)
                        .addNewCredential()
                            .withType("password")
                            .withValue(userPassword)
                        .endUsersCredential()
                        .withGroups(groupName)
                    .endUser()
                    .addNewClient()
                        .withClientId(clientId)
                        .withSecret(clientSecret)
                        .withClientAuthenticatorType("client-secret")
                        .withDirectAccessGrantsEnabled(true)
                        .withStandardFlowEnabled(true)
                        .withImplicitFlowEnabled(false)
                        .withServiceAccountsEnabled(true)
                        .withPublicClient(false)
                        .withRedirectUris(redirectUri)
                        .withWebOrigins("+")
                        .withProtocol("openid-connect")
                    .endClient()
                    .addNewGroup()
                        .withName(groupName)
                    .endGroup()
                .endRealm()
            .endSpec()
            .build();
        return create(keycloakRealmImport);
    }
}
