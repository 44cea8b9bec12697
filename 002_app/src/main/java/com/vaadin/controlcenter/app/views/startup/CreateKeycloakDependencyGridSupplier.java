package com.vaadin.controlcenter.app.views.startup;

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

/**
 * Builds a grid of the cluster resources Keycloak needs, each with a command that creates it.
 */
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
     * Holds the configuration from the latest apply call. Commands read it when they run, not when
     * the grid is built, so the hostname and user fields must already be filled in.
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

        // Order follows the dependencies between the resources. The certificate is issued by
        // control-center-issuer. Keycloak uses the Postgres cluster and the certificate. The
        // ingress routes to the Keycloak service with the same certificate.
        List<ClusterDependency<?>> deps = new ArrayList<>();
        deps.add(new ClusterDependency(
                certificateIssuerService.watchable("control-center-issuer"),
                "Certificate Authority",
                this::createCertificateAuthority
        ));
        deps.add(new ClusterDependency<>(
                certificateService.watchable("control-center-keycloak-cert"),
                "TLS Certificate",
                this::createCertificate
        ));
        // The label selector must match the cluster name created in createPostgresCluster.
        deps.add(new ClusterDependency(
                podService.watchable(new LabelSelectorBuilder().addToMatchLabels("cnpg.io/cluster", "control-center-postgres")::build),
                "PostgreSQL Cluster",
                this::createPostgresCluster
        ));
        deps.add(new ClusterDependency<>(
                statefulSetService.watchable("control-center-keycloak"),
                "Keycloak",
                this::createKeycloak
        ));
        deps.add(new ClusterDependency<>(
                ingressService.watchable("control-center-keycloak-ingress"),
                "Ingress",
                this::createIngress
        ));

        grid.setItems(deps);
        return grid;
    }

    /**
     * Each resource is created only if missing, so rerunning after a partial failure creates just
     * the rest. Order matters: the self-signed issuer signs the CA certificate, and the CA backs
     * control-center-issuer.
     */
    private void createCertificateAuthority() {
        if (clusterIssuerService.get("selfsigned-issuer").isEmpty()) {
            clusterIssuerService.createClusterIssuer("selfsigned-issuer");
        }
        if (certificateService.get("control-center-ca").isEmpty()) {
            certificateService.createCertificateAuthority("control-center-ca", "selfsigned-issuer");
        }
        if (certificateIssuerService.get("control-center-issuer").isEmpty()) {
            certificateIssuerService.createCertificateIssuer("control-center-issuer", "control-center-ca");
        }
    }

    /**
     * The certificate name must match the name watched in apply, used by Keycloak and used by the
     * ingress.
     */
    private void createCertificate() {
        String hostname = configuration.getHostname();
        certificateService.createCertificate(
                "control-center-keycloak-cert",
                hostname,
                "2160h", // 90 days
                "360h", // 15 days
                "Vaadin Ltd",
                "Control Center",
                "control-center-issuer"
        );
    }

    private void createPostgresCluster() {
        postgresClusterService.createPostgresCluster("control-center-postgres", "1Gi", 1L);
    }

    private void createKeycloak() {
        String hostname = configuration.getHostname();
        // The Postgres service and secret names here refer to the cluster created in
        // createPostgresCluster. Port 8543 must match the one the ingress targets.
        keycloakService.createKeycloak(
                "control-center-keycloak",
                1L,
                "postgres",
                "control-center-postgres-rw",
                "app",
                "control-center-postgres-app",
                "username",
                "control-center-postgres-app",
                "password",
                8180L,
                8543L,
                "control-center-keycloak-cert",
                hostname
        );
        // UI.getCurrent needs a current UI, so this command must run on a UI thread. Realm
        // creation waits for the browser to report its URL, so the OIDC settings below are filled
        // in only after that reply.
        UI.getCurrent().getPage().fetchCurrentURL(this::createRealm);
    }

    private void createRealm(URL currentUrl) {
        // The client secret is 32 letters and digits drawn from SecureRandom.
        final String clientSecret = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
        final String redirectUri = UriComponentsBuilder.fromUriString(currentUrl.toString())
                .replacePath("/login/oauth2/code/{provider}").build("oidc")
                .toString();
        keycloakRealmService.createKeycloakRealm(
                "control-center-realm",
                "control-center-keycloak",
                "Control Center",
                "control-center-client",
                clientSecret,
                redirectUri,
                "control-center-admins",
                configuration.getUserEmailAddress(),
                configuration.getUserFirstName(),
                configuration.getUserLastName(),
                configuration.getUserEmailAddress(),
                configuration.getUserPassword()
        );
        // Issuer address reached inside the cluster through the Keycloak service on port 8180.
        final String oidcIssuerUri = UriComponentsBuilder.newInstance()
                .scheme("http")
                .host("control-center-keycloak-service")
                .port(8180)
                .path("/realms/{realm}")
                .build("control-center-realm").toString();
        // Issuer address under the public hostname served through the ingress over HTTPS.
        final String oidcIssuerValidationUri = UriComponentsBuilder.newInstance()
                .scheme("https")
                .host(configuration.getHostname())
                .path("/realms/{realm}")
                .build("control-center-realm").toString();
        configuration.setOidcIssuerUri(oidcIssuerUri);
        configuration.setOidcIssuerValidationUri(oidcIssuerValidationUri);
        configuration.setOidcClientId("control-center-client");
        configuration.setOidcClientSecret(clientSecret);
    }

    /**
     * Routes every path on the hostname to the Keycloak service on 8543, using the same TLS secret
     * as Keycloak.
     */
    private void createIngress() {
        String hostname = configuration.getHostname();
        ingressService.createIngress(
                "control-center-keycloak-ingress",
                hostname,
                "/",
                "control-center-keycloak-service",
                8543,
                "control-center-keycloak-cert",
                "nginx"
        );
    }

}
