/*
 * Starts a Spring Boot app whose single security filter chain is built from two configurers
 * applied in order: first Vaadin's, then the Control Center starter's.
 */
package com.vaadin.controlcenter.example;

import com.vaadin.controlcenter.starter.ControlCenterSecurityConfigurer;
import com.vaadin.flow.spring.security.VaadinSecurityConfigurer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * An app that adds the Control Center starter: it secures itself with Vaadin's configurer, and the
 * starter adds login to it.
 */
@SpringBootApplication
@EnableWebSecurity
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // Both configurers are applied to the same HttpSecurity before build, so their rules end
        // up in one chain. Customizer.withDefaults applies each configurer without extra
        // customisation.
        return http.with(VaadinSecurityConfigurer.vaadin(), Customizer.withDefaults())
                .with(ControlCenterSecurityConfigurer.controlCenter(), Customizer.withDefaults()).build();
    }
}
