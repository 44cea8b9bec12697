/*
 * Builds the grid of cluster resources needed to run Keycloak, each row pairing a watched resource
 * with an action that creates it. apply stores the configuration in a field, then lists five
 * dependencies in order: certificate authority, TLS certificate, PostgreSQL pods, Keycloak
 * stateful set and ingress. The create actions read hostname and user details from that stored
 * configuration when invoked, so apply must run first. createKeycloak also starts realm creation
 * once the browser reports its URL, and createRealm writes the OIDC settings back into the same
 * configuration object.
 */
package com.vaadin.controlcenter.app.views.startup;

import static com.vaadin.controlcenter.app.views.startup.StartupViewValues.*;

import com.vaadin.controlcenter.app.cluster.components.ClusterDependency;
import com.vaadin.controlcenter.app.cluster.components.ClusterDependencyGrid;
import com.vaadin.controlcenter.app.cluster.services.certificate.CertificateIssuerService;
import com.vaadin.controlcenter.app.cluster.services.certificate.CertificateService;
import com.vaadin.controlcenter.app.cluster.services.certificate.ClusterIssuerService;
import com.vaadin.controlcenter.app.cluster.services.cnpg.PostgresClusterService;
import com.vaadin.controlcenter.app.cluster.services.ingress.IngressService;
import com.vaadin.controlcenter.app.cluster.services.keycloak.KeycloakRealmService;
import com.vaadin.controlcenter.app.cluster.services.keycloak.KeycloakService;
import com.vaadin.controlcenter.app.cluster.services.pod.PodService;
import com.vaadin.controlcenter.app.cluster.services.statefulset.StatefulSetService;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.LabelSelectorBuilder;

import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.web.util.UriComponentsBuilder;

@UIScope
@SpringComponent
class CreateKeycloakDependencyGridSupplier implements Function<StartupConfiguration, ClusterDependencyGrid> {

    private final PodService podService;
    private final IngressService ingressService;
    private final StatefulSetService statefulSetService;
    private final CertificateService certificateService;
    private final ClusterIssuerService clusterIssuerService;
    private final CertificateIssuerService certificateIssuerService;
    private final PostgresClusterService postgresClusterService;
    private final KeycloakService keycloakService;
    private final KeycloakRealmService keycloakRealmService;

    /**
     * Set by apply and read by every create action. The bean is UI-scoped, so a later apply call
     * changes which configuration the actions of an earlier grid use.
     */
    private StartupConfiguration configuration;

    CreateKeycloakDependencyGridSupplier(
            PodService podService,
            IngressService ingressService,
            StatefulSetService statefulSetService,
            CertificateService certificateService,
            ClusterIssuerService clusterIssuerService,
            CertificateIssuerService certificateIssuerService,
            PostgresClusterService postgresClusterService,
            KeycloakService keycloakService,
            KeycloakRealmService keycloakRealmService
    ) {
        this.podService = podService;
        this.ingressService = ingressService;
        this.statefulSetService = statefulSetService;
        this.certificateService = certificateService;
        this.clusterIssuerService = clusterIssuerService;
        this.certificateIssuerService = certificateIssuerService;
        this.postgresClusterService = postgresClusterService;
        this.keycloakService = keycloakService;
        this.keycloakRealmService = keycloakRealmService;
    }

    @Override
    public ClusterDependencyGrid apply(StartupConfiguration configuration) {
        this.configuration = configuration;
        var grid = new ClusterDependencyGrid();

        List<ClusterDependency<?>> deps = new ArrayList<>();
        // Each dependency takes a watchable for the resource, a row label and the method that
        // creates the resource.
        deps.add(new ClusterDependency<>(
                certificateIssuerService.watchable(CONTROL_CENTER_ISSUER_NAME),
                "Certificate Authority",
                this::createCertificateAuthority
        ));
        deps.add(new ClusterDependency<>(
                certificateService.watchable(CERTIFICATE_NAME),
                "TLS Certificate",
                this::createCertificate
        ));
        deps.add(new ClusterDependency<>(
                podService.watchable(new LabelSelectorBuilder().addToMatchLabels("cnpg.io/cluster", POSTGRES_CLUSTER_NAME)::build),
                "PostgreSQL Cluster",
                this::createPostgresCluster
        ));
        deps.add(new ClusterDependency<>(
                statefulSetService.watchable(KEYCLOAK_NAME),
                "Keycloak",
                this::createKeycloak
        ));
        deps.add(new ClusterDependency<>(
                ingressService.watchable(KEYCLOAK_INGRESS),
                "Ingress",
                this::createIngress
        ));

        grid.setItems(deps);
        return grid;
    }

    /**
     * Each of the three resources is created only if a lookup by name finds nothing, in order:
     * cluster issuer, then the CA certificate from that issuer, then the Control Center issuer
     * backed by the CA. Running it again skips what already exists.
     */
    private void createCertificateAuthority() {
        if (clusterIssuerService.get(CLUSTER_ISSUER_NAME).isEmpty()) {
            clusterIssuerService.createClusterIssuer(CLUSTER_ISSUER_NAME);
        }
        if (certificateService.get(CERTIFICATE_AUTHORITY_NAME).isEmpty()) {
            certificateService.createCertificateAuthority(CERTIFICATE_AUTHORITY_NAME, CLUSTER_ISSUER_NAME);
        }
        if (certificateIssuerService.get(CONTROL_CENTER_ISSUER_NAME).isEmpty()) {
            certificateIssuerService.createCertificateIssuer(CONTROL_CENTER_ISSUER_NAME, CERTIFICATE_AUTHORITY_NAME);
        }
    }

    /**
     * Unlike the authority step, no existence check is made before creating. The certificate is
     * issued by the Control Center issuer for the configured hostname.
     */
    private void createCertificate() {
        String hostname = configuration.getHostname();
        certificateService.createCertificate(
                CERTIFICATE_NAME,
                hostname,
                CERTIFICATE_DURATION, // 90 days
                CERTIFICATE_RENEW_BEFORE, // 15 days
                CERTIFICATE_ORGANIZATION,
                CERTIFICATE_ORGANIZATIONAL_UNIT,
                CONTROL_CENTER_ISSUER_NAME
        );
    }

    private void createPostgresCluster() {
        postgresClusterService.createPostgresCluster(POSTGRES_CLUSTER_NAME, POSTGRES_CLUSTER_STORAGE_SIZE, 1L);
    }

    /**
     * The same secret name is passed twice, once with the username key and once with the password
     * key. HTTPS uses the TLS certificate created by the certificate step for the configured
     * hostname.
     */
    private void createKeycloak() {
        String hostname = configuration.getHostname();
        keycloakService.createKeycloak(
                KEYCLOAK_NAME,
                1L,
                KEYCLOAK_DB_VENDOR,
                POSTGRES_CLUSTER_SERVICE,
                POSTGRES_DATABASE_NAME,
                POSTGRES_SECRET_NAME,
                POSTGRES_SECRET_USERNAME_KEY,
                POSTGRES_SECRET_NAME,
                POSTGRES_SECRET_PASSWORD_KEY,
                KEYCLOAK_HTTP_PORT,
                KEYCLOAK_HTTPS_PORT,
                CERTIFICATE_NAME,
                hostname
        );
        // fetchCurrentURL is asynchronous, so the realm is created in a later callback, after this
        // method returns. UI.getCurrent() is used, so a UI must be current when this runs.
        UI.getCurrent().getPage().fetchCurrentURL(this::createRealm);
    }

    private void createRealm(URL currentUrl) {
        // 32 characters, letters and digits only, drawn with SecureRandom. Start and end of 0 with
        // a null character set mean the whole character range filtered to alphanumerics.
        final String clientSecret = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
        final String redirectUri = UriComponentsBuilder.fromUriString(currentUrl.toString())
                .replacePath("/login/oauth2/code/{provider}").build(OIDC_PROVIDER_KEY)
                .toString();
        // The user's email address is passed twice, once before the first name and once after the
        // last name. The random secret and redirect URI built above go to the realm's client.
        keycloakRealmService.createKeycloakRealm(
                KEYCLOAK_REALM_NAME,
                KEYCLOAK_NAME,
                KEYCLOAK_REALM_DISPLAY_NAME,
                KEYCLOAK_CLIENT_ID,
                clientSecret,
                redirectUri,
                KEYCLOAK_REALM_GROUP_NAME,
                configuration.getUserEmailAddress(),
                configuration.getUserFirstName(),
                configuration.getUserLastName(),
                configuration.getUserEmailAddress(),
                configuration.getUserPassword()
        );
        // The issuer URI points at the in-cluster Keycloak service on its HTTP port. The
        // validation URI uses the public hostname over https with no explicit port. Both end in
        // /realms/ plus the realm name.
        final String oidcIssuerUri = UriComponentsBuilder.newInstance()
                .scheme(KEYCLOAK_SCHEME)
                .host(KEYCLOAK_SERVICE)
                .port(KEYCLOAK_HTTP_PORT)
                .path("/realms/{realm}")
                .build(KEYCLOAK_REALM_NAME).toString();
        final String oidcIssuerValidationUri = UriComponentsBuilder.newInstance()
                .scheme("https")
                .host(configuration.getHostname())
                .path("/realms/{realm}")
                .build(KEYCLOAK_REALM_NAME).toString();
        // The OIDC fields are filled only once this callback has run, not when createKeycloak
        // returns.
        configuration.setOidcIssuerUri(oidcIssuerUri);
        configuration.setOidcIssuerValidationUri(oidcIssuerValidationUri);
        configuration.setOidcClientId(KEYCLOAK_CLIENT_ID);
        configuration.setOidcClientSecret(clientSecret);
    }

    /**
     * Routes path "/" on the configured hostname to the Keycloak service's HTTPS port, with TLS
     * from the created certificate and the string nginx as the last argument.
     */
    private void createIngress() {
        String hostname = configuration.getHostname();
        ingressService.createIngress(
                KEYCLOAK_INGRESS,
                hostname,
                "/",
                KEYCLOAK_SERVICE,
                KEYCLOAK_HTTPS_PORT,
                CERTIFICATE_NAME,
                "nginx"
        );
    }

}
