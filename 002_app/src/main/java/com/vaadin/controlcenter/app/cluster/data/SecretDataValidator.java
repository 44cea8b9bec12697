/*
 * Checks a Kubernetes Secret against the data keys its type requires. getRequiredDataKeys maps a
 * type string to its required keys, and getMissingData returns those that are absent. For the
 * service-account-token type the key is looked up in the metadata annotations; for every other
 * type it counts as present if either data or stringData holds it. A null type, an unknown type,
 * Opaque or the bootstrap token type requires nothing.
 */
package com.vaadin.controlcenter.app.cluster.data;

import io.fabric8.kubernetes.api.model.Secret;

import java.util.LinkedList;
import java.util.List;

public class SecretDataValidator {

    /**
     * known v1.Secret types
     */
    public static final String TYPE_SERVICE_ACCOUNT_TOKEN = "kubernetes.io/service-account-token";
    public static final String TYPE_DOCKER_CFG = "kubernetes.io/dockercfg";
    public static final String TYPE_DOCKER_CONFIG_JSON = "kubernetes.io/dockerconfigjson";
    public static final String TYPE_BASIC_AUTH = "kubernetes.io/basic-auth";
    public static final String TYPE_SSH_AUTH = "kubernetes.io/ssh-auth";
    public static final String TYPE_TLS = "kubernetes.io/tls";
    /**
     * The bootstrap token and Opaque types have no case in the switch, so they fall to the default
     * and require no keys.
     */
    public static final String TYPE_BOOTSTRAP_TOKEN = "bootstrap.kubernetes.io/token";
    public static final String TYPE_OPAQUE = "Opaque";


    public String[] getRequiredDataKeys(String type) {
        // A null type is handled here, because a switch on a null String would throw.
        if (type == null) return new String[] {};

        // The match uses String equality, so it is case-sensitive: "opaque" or "Kubernetes.io/tls"
        // require nothing.
        switch (type) {
            case TYPE_SERVICE_ACCOUNT_TOKEN:
                return new String[] {"kubernetes.io/service-account.name"};
            case TYPE_DOCKER_CFG:
                return new String[] {".dockercfg"};
            case TYPE_DOCKER_CONFIG_JSON:
                return new String[] {".dockerconfigjson"};
            case TYPE_BASIC_AUTH:
                return new String[] {"username", "password"};
            case TYPE_SSH_AUTH:
                return new String[] {"ssh-privatekey"};
            case TYPE_TLS:
                return new String[] {"tls.crt", "tls.key"};
            default:
               return new String[] {};
        }
    }

    public List<String> getMissingData(Secret secret) {
        List<String> missingData = new LinkedList<>();
        // A null type yields an empty array, so the loop body, which calls getType().equals, never
        // runs for it.
        String[] requiredDataKeys = getRequiredDataKeys(secret.getType());
        for (String dataKey : requiredDataKeys) {
            // For example, a basic-auth secret whose data holds only "username" and whose
            // stringData lacks "password" yields ["password"].
            if (secret.getType().equals(TYPE_SERVICE_ACCOUNT_TOKEN)) {
                // The required key here is an annotation name, not a data key.
                if (!secret.getMetadata().getAnnotations().containsKey(dataKey)) {
                    missingData.add(dataKey);
                }
            } else if (!secret.getData().containsKey(dataKey) && !secret.getStringData().containsKey(dataKey)) {
                missingData.add(dataKey);
            }
        }
        // Missing keys keep the order in which getRequiredDataKeys lists them.
        return missingData;
    }
}
