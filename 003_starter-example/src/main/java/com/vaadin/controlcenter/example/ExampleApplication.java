package com.vaadin.controlcenter.example;

import com.vaadin.controlcenter.starter.ControlCenterSecurityConfigurer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * An app that adds the Control Center starter and lets it set up login.
 */
@SpringBootApplication
@EnableWebSecurity
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        return http.with(ControlCenterSecurityConfigurer.controlCenter(), Customizer.withDefaults()).build();
    }
}
