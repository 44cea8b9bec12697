/*
 * Generates a 2048-bit RSA key and serves an OpenID Connect discovery document and the public key
 * set over HTTP on a loopback port picked by the system. Everything runs once in the static
 * initializer, so the class's first use starts the server. KEY keeps the private half, so tokens
 * signed with it match the published certs. Any setup failure becomes an IllegalStateException
 * during class initialization.
 */
package com.vaadin.controlcenter.starter;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An OIDC provider's discovery document and key set, served on 127.0.0.1 for the tests.
 */
final class TestProvider {

    static final RSAKey KEY;
    static final String ISSUER;

    static {
        try {
            KEY = new RSAKeyGenerator(2048).keyID("test").generate();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ISSUER = "http://127.0.0.1:" + server.getAddress().getPort() + "/realms/cc";
            // Only the public part of KEY is published.
            serve(server, "/realms/cc/certs", new JWKSet(KEY.toPublicJWK()).toString());
            serve(server, "/realms/cc/.well-known/openid-configuration", """
                    {"issuer":"%1$s","authorization_endpoint":"%1$s/auth","token_endpoint":"%1$s/token",
                    "jwks_uri":"%1$s/certs","response_types_supported":["code"],
                    "subject_types_supported":["public"],"id_token_signing_alg_values_supported":["RS256"]}"""
                    .formatted(ISSUER));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TestProvider() {
    }

    private static void serve(HttpServer server, String path, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count, so multi-byte text
            // isn't cut short.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
