/*
 * Checks which data keys SecretDataValidator requires for a Secret type and which it reports
 * missing. A key counts as present in either data or stringData. For service-account tokens the
 * account name is looked up in the metadata annotations instead. No type, Opaque and unknown types
 * need no keys.
 */
package com.vaadin.controlcenter.app.cluster.data;

import static org.assertj.core.api.Assertions.assertThat;

import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;

import org.junit.jupiter.api.Test;

class SecretDataValidatorTest {

    private final SecretDataValidator validator = new SecretDataValidator();

    @Test
    void reportsRequiredKeysMissingFromBothDataMaps() {
        Secret secret = new SecretBuilder().withNewMetadata().endMetadata()
                .withType(SecretDataValidator.TYPE_TLS)
                .addToData("tls.crt", "Y2VydA==")
                .build();
        assertThat(validator.getMissingData(secret)).containsExactly("tls.key");

        // The map returned here is the one the validator reads, so putting the key into it is
        // enough to satisfy the check.
        secret.getStringData().put("tls.key", "key");
        assertThat(validator.getMissingData(secret)).isEmpty();
    }

    @Test
    void checksServiceAccountTokensAgainstAnnotations() {
        Secret secret = new SecretBuilder().withNewMetadata().endMetadata()
                .withType(SecretDataValidator.TYPE_SERVICE_ACCOUNT_TOKEN)
                .addToData("kubernetes.io/service-account.name", "ZGVmYXVsdA==")
                .build();
        // The key sitting in data does not count, so the validator must read it from annotations.
        assertThat(validator.getMissingData(secret)).containsExactly("kubernetes.io/service-account.name");

        secret.getMetadata().getAnnotations().put("kubernetes.io/service-account.name", "default");
        assertThat(validator.getMissingData(secret)).isEmpty();
    }

    @Test
    void unknownAndOpaqueTypesNeedNoKeys() {
        assertThat(validator.getRequiredDataKeys(null)).isEmpty();
        assertThat(validator.getRequiredDataKeys(SecretDataValidator.TYPE_OPAQUE)).isEmpty();
        assertThat(validator.getRequiredDataKeys("example.com/custom")).isEmpty();
    }
}
