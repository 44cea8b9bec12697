/*
 * Starts a JDK HTTP server on a free loopback port that answers a single path with a fixed OIDC
 * discovery document built from the issuer, and returns the server's base URI.
 */
package com.vaadin.controlcenter.app.security;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves an OIDC discovery document that names the given issuer, at
 * http://127.0.0.1:PORT/realm/.well-known/openid-configuration.
 */
public final class OidcDiscovery {

    private OidcDiscovery() {
    }

    /**
     * @return the URI the document is served under
     */
    public static String serve(String namedIssuer) {
        try {
            // Port 0 lets the system pick a free port, and a backlog of 0 keeps the system
            // default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/realm";
            // With null, the document names its own URI as issuer. Otherwise it names the given
            // one, so the issuer differs from the address the document is fetched from.
            String issuer = namedIssuer != null ? namedIssuer : uri;
            // Every endpoint is the issuer plus a fixed suffix, filled in through the single
            // positional argument %1$s. For example, the token endpoint is the issuer followed by
            // "/token".
            byte[] body = """
                    {"issuer":"%1$s","authorization_endpoint":"%1$s/auth","token_endpoint":"%1$s/token",
                    "jwks_uri":"%1$s/certs","userinfo_endpoint":"%1$s/userinfo","end_session_endpoint":"%1$s/logout",
                    "response_types_supported":["code"],"subject_types_supported":["public"],
                    "id_token_signing_alg_values_supported":["RS256"]}""".formatted(issuer).getBytes(StandardCharsets.UTF_8);
            server.createContext("/realm/.well-known/openid-configuration", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The exact byte length is sent as the content length before the body is written,
                // and closing the exchange ends the response.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            // After start, requests are handled on the server's own thread, so serve returns at
            // once.
            server.start();
            return uri;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
