/*
 * Registers reflection hints for Spring Cloud Kubernetes property classes covering client,
 * ConfigMap, Secrets and retry settings. The hints allow their public constructors and public
 * methods to be invoked reflectively when running as a native image.
 */
package com.vaadin.controlcenter.aot;

import org.springframework.aot.hint.MemberCategory;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.aot.hint.TypeHint;
import org.springframework.aot.hint.TypeReference;
import org.springframework.cloud.kubernetes.commons.KubernetesClientProperties;
import org.springframework.cloud.kubernetes.commons.config.ConfigMapConfigProperties;
import org.springframework.cloud.kubernetes.commons.config.RetryProperties;
import org.springframework.cloud.kubernetes.commons.config.SecretsConfigProperties;

class SpringCloudKubernetesRuntimeHints implements RuntimeHintsRegistrar {

    @Override
    public void registerHints(RuntimeHints hints, ClassLoader classLoader) {
        // Every listed class gets the same two member categories. Fields and non-public members
        // are not covered, and a class left off this list gets nothing from this registrar.
        hints.reflection().registerTypes(TypeReference.listOf(
                        KubernetesClientProperties.class,
                        ConfigMapConfigProperties.class,
                        SecretsConfigProperties.class,
                        RetryProperties.class
                ),
                TypeHint.builtWith(MemberCategory.INVOKE_PUBLIC_CONSTRUCTORS, MemberCategory.INVOKE_PUBLIC_METHODS));
    }
}
