package com.vaadin.controlcenter.app;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.theme.Theme;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

/**
 * Push lets server-side threads, such as the Kubernetes watch callbacks in DiscoveryView, update
 * open browser pages.
 */
@Push
@Theme(value = "control-center-app")
@SpringBootApplication
@EnableConfigurationProperties({ ControlCenterProperties.class })
public class ControlCenterApplication implements AppShellConfigurator {

    public static void main(String... args) {
        SpringApplication.run(ControlCenterApplication.class, args);
    }

    // Built only under the "local" profile, from the builder's default configuration. Other
    // profiles get no KubernetesClient from this class. Primary over the client that Spring Cloud
    // Kubernetes registers for reading the ConfigMap.
    @Bean
    @Primary
    @Profile("local")
    KubernetesClient kubernetesClient() {
        return new KubernetesClientBuilder().build();
    }
}
