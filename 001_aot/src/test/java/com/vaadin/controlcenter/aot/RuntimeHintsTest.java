/*
 * Checks that each of the four runtime-hints registrars registers the reflection and resource
 * hints a native image needs. The registrars are found through the aot.factories resource, not
 * constructed directly. hintsOf loads every RuntimeHintsRegistrar listed there, picks the first
 * instance of the requested class and lets it fill a fresh RuntimeHints. A registrar missing from
 * the factories file therefore fails with NoSuchElementException from orElseThrow. Each test then
 * probes the collected hints with RuntimeHintsPredicates for sample types, methods or resource
 * paths.
 */
package com.vaadin.controlcenter.aot;

import static org.assertj.core.api.Assertions.assertThat;

import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.client.impl.KubernetesClientImpl;
import io.javaoperatorsdk.operator.api.reconciler.ControllerConfiguration;
import io.javaoperatorsdk.operator.processing.event.rate.LinearRateLimiter;
import io.javaoperatorsdk.operator.processing.retry.GenericRetry;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.aot.hint.MemberCategory;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.aot.hint.predicate.RuntimeHintsPredicates;
import org.springframework.cloud.kubernetes.commons.KubernetesClientProperties;
import org.springframework.cloud.kubernetes.commons.config.ConfigMapConfigProperties;
import org.springframework.cloud.kubernetes.commons.config.RetryProperties;
import org.springframework.cloud.kubernetes.commons.config.SecretsConfigProperties;
import org.springframework.core.io.support.SpringFactoriesLoader;

/**
 * Each registrar as Spring's AOT processing loads it, from META-INF/spring/aot.factories.
 */
class RuntimeHintsTest {

    /**
     * Going through SpringFactoriesLoader checks both the entry in aot.factories and the hints
     * themselves; the test's own class loader is passed, so types resolve as on the test
     * classpath.
     */
    private static RuntimeHints hintsOf(Class<? extends RuntimeHintsRegistrar> type) {
        // A fresh RuntimeHints per call keeps one registrar's hints from satisfying another
        // registrar's test.
        var hints = new RuntimeHints();
        SpringFactoriesLoader.forResourceLocation("META-INF/spring/aot.factories")
                .load(RuntimeHintsRegistrar.class).stream().filter(type::isInstance).findFirst().orElseThrow()
                .registerHints(hints, RuntimeHintsTest.class.getClassLoader());
        return hints;
    }

    @Test
    void fabric8ClientKeepsItsPublicConstructorsAndModelTypesTheirBindings() {
        var hints = hintsOf(Fabric8RuntimeHints.class);

        assertThat(RuntimeHintsPredicates.reflection().onType(KubernetesClientImpl.class)
                .withMemberCategory(MemberCategory.INVOKE_PUBLIC_CONSTRUCTORS)).accepts(hints);
        // One getter on one model type samples the binding hints; the predicate accepts only if
        // that method is registered on Deployment.
        assertThat(RuntimeHintsPredicates.reflection().onMethod(Deployment.class, "getSpec")).accepts(hints);
    }

    @Test
    void flywayScriptsAtAnyDepthAreKept() {
        var hints = hintsOf(FlywayRuntimeHints.class);

        // A top-level and a nested script under db/migration must both match, while a .sql file
        // outside that directory must not, which pins the pattern to db/migration at any depth.
        assertThat(RuntimeHintsPredicates.resource().forResource("db/migration/V1__init.sql")).accepts(hints);
        assertThat(RuntimeHintsPredicates.resource().forResource("db/migration/tenant/V2__more.sql")).accepts(hints);
        assertThat(RuntimeHintsPredicates.resource().forResource("db/other.sql")).rejects(hints);
    }

    @Test
    void operatorSdkTypesKeepTheirPublicConstructorsAndMethods() {
        var hints = hintsOf(JosdkRuntimeHints.class);

        // allMatch passes only if every listed type has both public constructors and public
        // methods registered; one category missing on one type fails the whole assertion.
        assertThat(Stream.of(GenericRetry.class, LinearRateLimiter.class, ControllerConfiguration.class))
                .allMatch(type -> RuntimeHintsPredicates.reflection().onType(type)
                        .withMemberCategories(MemberCategory.INVOKE_PUBLIC_CONSTRUCTORS, MemberCategory.INVOKE_PUBLIC_METHODS)
                        .test(hints));
    }

    @Test
    void springCloudKubernetesPropertiesKeepTheirPublicConstructorsAndMethods() {
        var hints = hintsOf(SpringCloudKubernetesRuntimeHints.class);

        // Same check as for the operator types, over the four Spring Cloud Kubernetes property
        // classes.
        assertThat(Stream.of(KubernetesClientProperties.class, ConfigMapConfigProperties.class,
                SecretsConfigProperties.class, RetryProperties.class))
                .allMatch(type -> RuntimeHintsPredicates.reflection().onType(type)
                        .withMemberCategories(MemberCategory.INVOKE_PUBLIC_CONSTRUCTORS, MemberCategory.INVOKE_PUBLIC_METHODS)
                        .test(hints));
    }
}
