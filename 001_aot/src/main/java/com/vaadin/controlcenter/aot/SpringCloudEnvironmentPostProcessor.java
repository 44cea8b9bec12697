/*
 * Only during Spring AOT processing, activates the kubernetes profile and injects the cloud
 * platform and management endpoint settings. The build-time bean analysis then sees the
 * Kubernetes-conditional configuration.
 */
package com.vaadin.controlcenter.aot;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

class SpringCloudEnvironmentPostProcessor implements EnvironmentPostProcessor {

    private static final Map<String, Object> PROPERTIES = Map.of(
            "spring.main.cloud-platform", "kubernetes",
            "management.endpoints.web.exposure.include", "beans,flyway,health,info,metrics,vaadin",
            "management.server.port", "8081"
    );

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // Boolean.getBoolean reads a JVM system property and returns false when it is absent or
        // not "true", so ordinary runs are left unchanged.
        if (Boolean.getBoolean("spring.aot.processing")) {
            // setActiveProfiles replaces any profiles already active instead of adding to them.
            environment.setActiveProfiles("kubernetes");
            // addFirst gives these values precedence over all other property sources.
            environment.getPropertySources().addFirst(new MapPropertySource("enableKubernetes", PROPERTIES));
        }
    }
}
