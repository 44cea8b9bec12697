/*
 * Verifies that SpringCloudEnvironmentPostProcessor rewrites the environment only while the
 * spring.aot.processing system property is true. postProcess builds a MockEnvironment with a local
 * profile and management port 9000, loads every EnvironmentPostProcessor from spring.factories and
 * runs only this class against it. The system property is JVM-wide state, so clearAotProcessing
 * removes it after each test to keep later tests out of AOT mode.
 */
package com.vaadin.controlcenter.aot;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.core.io.support.SpringFactoriesLoader.FailureHandler;
import org.springframework.mock.env.MockEnvironment;

/**
 * The post-processor as Spring Boot loads it, from META-INF/spring.factories.
 */
class SpringCloudEnvironmentPostProcessorTest {

    private MockEnvironment postProcess() {
        // These starting values exist to be overridden: under AOT the profile must become
        // kubernetes and the port 8081.
        var environment = new MockEnvironment().withProperty("management.server.port", "9000");
        environment.setActiveProfiles("local");
        // Other post-processors need arguments that only Spring Boot hands them: they are skipped.
        SpringFactoriesLoader.forDefaultResourceLocation()
                .load(EnvironmentPostProcessor.class, FailureHandler.handleMessage((message, failure) -> { })).stream()
                .filter(SpringCloudEnvironmentPostProcessor.class::isInstance).findFirst().orElseThrow()
                .postProcessEnvironment(environment, new SpringApplication());
        return environment;
    }

    @AfterEach
    void clearAotProcessing() {
        System.clearProperty("spring.aot.processing");
    }

    @Test
    void onlyAotProcessingRunsOnKubernetesWithTheseSettingsFirst() {
        var normal = postProcess();
        assertThat(normal.getActiveProfiles()).containsExactly("local");
        assertThat(normal.getProperty("spring.main.cloud-platform")).isNull();

        // Set only after the first run, so one helper yields both outcomes in order.
        System.setProperty("spring.aot.processing", "true");
        var aot = postProcess();
        // containsExactly shows the local profile is replaced rather than joined by kubernetes.
        assertThat(aot.getActiveProfiles()).containsExactly("kubernetes");
        assertThat(aot.getProperty("spring.main.cloud-platform")).isEqualTo("kubernetes");
        assertThat(aot.getProperty("management.server.port")).isEqualTo("8081");
        assertThat(aot.getProperty("management.endpoints.web.exposure.include"))
                .isEqualTo("beans,flyway,health,info,metrics,vaadin");
    }
}
