package com.vaadin.controlcenter.app.views.startup;

final class StartupViewValues {

  /**
   * The Control Center prefix used when naming the new resources in the cluster.
   */
  static final String CONTROL_CENTER = "control-center";

  /**
   * The name of the Control Center application.
   */
  static final String APPLICATION_NAME = CONTROL_CENTER + "-app";

  /**
   * The route to redirect the user after finishing the startup wizard.
   */
  static final String REDIRECT_ROUTE = "/";


  // Cluster issuer values
  /**
   * The name of the self-signed cluster issuer.
   */
  static final String CLUSTER_ISSUER_NAME = "selfsigned-issuer";


  // Certificate authority and Issuer values
  /**
   * The name of the certificate authority.
   */
  static final String CERTIFICATE_AUTHORITY_NAME = CONTROL_CENTER + "-ca";

  /**
   * The name of the Control Center Issuer.
   */
  static final String CONTROL_CENTER_ISSUER_NAME = CONTROL_CENTER + "-issuer";


  // Certificate values
  static final String CERTIFICATE_NAME = CONTROL_CENTER + "-keycloak-cert";
  static final String CERTIFICATE_DURATION = "2160h";
  static final String CERTIFICATE_RENEW_BEFORE = "360h";
  static final String CERTIFICATE_ORGANIZATION = "Vaadin Ltd";
  static final String CERTIFICATE_ORGANIZATIONAL_UNIT = "Control Center";


  // Postgres cluster values
  /**
   * The name of the Postgres cluster instance.
   */
  static final String POSTGRES_CLUSTER_NAME = CONTROL_CENTER + "-postgres";

  /**
   * The name of the Postgres cluster service.
   */
  static final String POSTGRES_CLUSTER_SERVICE = POSTGRES_CLUSTER_NAME + "-rw";

  /**
   * The name of the default database created in the Postgres cluster.
   */
  static final String POSTGRES_DATABASE_NAME = "app";

  /**
   * The name of the secret generated for the Postgres cluster, containing the database
   * default user credentials.
   */
  static final String POSTGRES_SECRET_NAME = POSTGRES_CLUSTER_NAME + "-app";

  /**
   * The username key in the database secret.
   */
  static final String POSTGRES_SECRET_USERNAME_KEY = "username";

  /**
   * The password key in the database secret.
   */
  static final String POSTGRES_SECRET_PASSWORD_KEY = "password";

  /**
   * The storage size set to the Postgres cluster.
   */
  static final String POSTGRES_CLUSTER_STORAGE_SIZE = "1Gi";


  // Keycloak values
  /**
   * The name of the Keycloak instance.
   */
  static final String KEYCLOAK_NAME = CONTROL_CENTER + "-keycloak";

  /**
   * The scheme used to reach Keycloak.
   */
  static final String KEYCLOAK_SCHEME = "http";

  /**
   * The Keycloak HTTP port.
   */
  static final int KEYCLOAK_HTTP_PORT = 8180;

  /**
   * The Keycloak HTTPS port.
   */
  static final int KEYCLOAK_HTTPS_PORT = 8543;

  /**
   * The name of the Keycloak Service.
   */
  static final String KEYCLOAK_SERVICE = KEYCLOAK_NAME + "-service";

  /**
   * The name of the Keycloak Ingress.
   */
  static final String KEYCLOAK_INGRESS = KEYCLOAK_NAME + "-ingress";

  /**
   * The type of the database vendor used in the Keycloak instance.
   */
  static final String KEYCLOAK_DB_VENDOR = "postgres";

  /**
   * The name of the KeycloakRealm instance.
   */
  static final String KEYCLOAK_REALM_NAME = CONTROL_CENTER + "-realm";

  /**
   * The display name of the new realm.
   */
  static final String KEYCLOAK_REALM_DISPLAY_NAME = "Control Center";


  // Keycloak realm values
  /**
   * The clientId to set up for the KeycloakRealm.
   */
  static final String KEYCLOAK_CLIENT_ID = CONTROL_CENTER + "-client";

  /**
   * The group name to set up for the KeycloakRealm.
   */
  static final String KEYCLOAK_REALM_GROUP_NAME = CONTROL_CENTER + "-admins";


  // OIDC provider values
  /**
   * The identifier key for the OIDC provider which is configured using the startup wizard.
   */
  static final String OIDC_PROVIDER_KEY = "oidc";


  private StartupViewValues() {}
}
