/*
 * HttpSecurity configurer that, during init, switches a Vaadin security setup to OIDC login for
 * the registration named in ControlCenterProperties. It also attaches the Kubernetes back-channel
 * logout handler when that bean exists. The properties and the handler are looked up first as
 * HttpSecurity shared objects, then as beans from the shared ApplicationContext. Without a
 * registration id it logs a warning and leaves the chain unchanged.
 */
package com.vaadin.controlcenter.starter;

import com.vaadin.flow.spring.security.VaadinSecurityConfigurer;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OidcLogoutConfigurer;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Can be used to add Control Center integration to your HttpSecurity config.
 * It will customize the {@link VaadinSecurityConfigurer} by adding the
 * proper oauth2 login page and add the kubernetes back channel logout handler.
 */
public final class ControlCenterSecurityConfigurer extends AbstractHttpConfigurer<ControlCenterSecurityConfigurer, HttpSecurity> {

    /**
     * Message for the assertion in the Vaadin customize, which repeats init's check because it
     * reads the property again.
     */
    private static final String MISSING_REGISTRATION_ID = """
            The registrationId cannot be empty. When using ControlCenterSecurityConfigurer the registrationId property
            needs to be provided setting vaadin.control-center.registration-id in the application.properties (or .yaml)
            file, or in the app's Kubernetes ConfigMap (or Secret). The property is configured automatically when the
            app is deployed to Kubernetes using with Control Center and spec.keycloak.realm is defined.
            """;

    /**
     * Raised by getSharedObjectOrBean when a lookup falls back to beans and no ApplicationContext
     * is shared on the builder.
     */
    private static final String MISSING_APPLICATION_CONTEXT = """
            No ApplicationContext available. Make sure to add the configurer to the HttpSecurity builder using the
            with(configurer, customizer) method.
            """;

    private static final Logger LOGGER = LoggerFactory.getLogger(ControlCenterSecurityConfigurer.class);

    /**
     * Private, so instances come only from controlCenter().
     */
    private ControlCenterSecurityConfigurer() {
    }

    /**
     * Returns a {@link ControlCenterSecurityConfigurer} instance.
     * @return a {@link ControlCenterSecurityConfigurer} instance.
     */
    public static ControlCenterSecurityConfigurer controlCenter() {
        return new ControlCenterSecurityConfigurer();
    }

    @Override
    public void init(HttpSecurity http) throws Exception {
        // Read in init, where the builder still accepts new configurers, so the Vaadin configurer
        // and OIDC logout added below take part in configuration.
        var registrationId = getProperties().getRegistrationId();
        if (StringUtils.hasText(registrationId)) {
            // with() applies the login-page customizer to the existing or a new
            // VaadinSecurityConfigurer, and oidcLogout adds the back-channel setup in the same
            // call chain.
            http.with(getVaadinSecurityConfigurer(), this::customize).oidcLogout(this::customize);
        } else {
            LOGGER.warn("No registrationId provided. Skipping Control Center security configuration.");
        }
    }

    private void customize(VaadinSecurityConfigurer configurer) {
        var registrationId = getProperties().getRegistrationId();
        Assert.hasText(registrationId, MISSING_REGISTRATION_ID);
        // For example, registration id app yields /oauth2/authorization/app, the path where Spring
        // Security's OAuth2 login starts authorization for that registration.
        configurer.oauth2LoginPage("/oauth2/authorization/" + registrationId);
    }

    private void customize(OidcLogoutConfigurer<HttpSecurity> configurer) {
        var logoutHandler = getSharedObjectOrBean(KubernetesBackChannelLogoutHandler.class);
        // The handler bean exists only on Kubernetes; elsewhere this configurer sets up no
        // back-channel logout handler.
        if (logoutHandler != null) {
            configurer.backChannel(backChannel -> backChannel.logoutHandler(logoutHandler));
        }
    }

    private VaadinSecurityConfigurer getVaadinSecurityConfigurer() {
        // Reusing an already applied configurer avoids registering a second
        // VaadinSecurityConfigurer when the app has already added one.
        var existingConfigurer = getBuilder().getConfigurer(VaadinSecurityConfigurer.class);
        return Objects.requireNonNullElseGet(existingConfigurer, VaadinSecurityConfigurer::vaadin);
    }

    private ControlCenterProperties getProperties() {
        return getSharedObjectOrBean(ControlCenterProperties.class);
    }

    private <T> T getSharedObjectOrBean(Class<T> type) {
        // Shared objects take precedence over beans, so a caller can set one on HttpSecurity to
        // override the context's bean; the fallback returns null when no bean of that type exists.
        var sharedObject = getBuilder().getSharedObject(type);
        return Optional.ofNullable(sharedObject).orElseGet(() -> {
            var applicationContext = getBuilder().getSharedObject(ApplicationContext.class);
            Assert.notNull(applicationContext, MISSING_APPLICATION_CONTEXT);
            return applicationContext.getBeanProvider(type).getIfAvailable();
        });
    }

}
