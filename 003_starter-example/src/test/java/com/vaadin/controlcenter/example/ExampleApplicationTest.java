/*
 * Starts the example application with the starter and checks the result in three setups: with the
 * registration configured, with the registration id blanked out, and with the cloud platform
 * forced to Kubernetes. Each nested class gets the outer annotations, and because their property
 * overrides differ, Spring builds a separate application context for each. The tests look at which
 * starter beans exist, where a browser's unauthenticated request is sent, and what the actuator
 * and health endpoints report.
 */
package com.vaadin.controlcenter.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.vaadin.controlcenter.starter.KeycloakUserMapper;
import com.vaadin.controlcenter.starter.VaadinActuatorEndpoint;
import com.vaadin.controlcenter.starter.actuate.VaadinHealthIndicator;
import com.vaadin.flow.server.Version;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * RANDOM_PORT starts the embedded server on a free port, and MockMvc drives requests through the
 * same security and servlet setup.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ExampleApplicationTest {

    @Nested
    class WithRegistration {

        @Autowired
        ApplicationContext context;

        @Autowired
        MockMvc mvc;

        @Test
        void starterConfiguresTheApp() {
            // Exactly one of each of the starter's actuator beans must be registered. A duplicate
            // registration would fail this check just as a missing one would.
            assertThat(context.getBeansOfType(VaadinActuatorEndpoint.class)).hasSize(1);
            assertThat(context.getBeansOfType(VaadinHealthIndicator.class)).hasSize(1);
            // The mapper sits in a field of OidcUserService, so it is read by reflection to prove
            // the starter's KeycloakUserMapper was plugged in.
            assertThat(ReflectionTestUtils.getField(context.getBean(OidcUserService.class), "oidcUserMapper"))
                    .isInstanceOf(KeycloakUserMapper.class);
            // In this setup the identity management configuration must not be registered.
            assertThat(context.containsBean("com.vaadin.controlcenter.starter.idm.IdentityManagementConfiguration"))
                    .isFalse();
        }

        @Test
        void loginGoesThroughTheRegistrationsAuthorizationPath() throws Exception {
            // Accepting HTML makes this look like a browser navigation. The redirect path ends in
            // the registration id, so the app's properties must keep "control-center".
            mvc.perform(get("/").accept(MediaType.TEXT_HTML))
                    .andExpect(redirectedUrlPattern("**/oauth2/authorization/control-center"));
        }

        @Test
        void actuatorAnswersWithoutLoginWithTheFlowVersionAndSessions() throws Exception {
            // No login is attempted, so a 200 shows the endpoint is open. The version must equal
            // Flow's full version string, and the session count only has to be a number.
            mvc.perform(get("/actuator/vaadin")).andExpect(status().isOk())
                    .andExpect(jsonPath("$.version").value(Version.getFullVersion()))
                    .andExpect(jsonPath("$.sessions").isNumber());
            // The Vaadin health indicator shows up under components.vaadin with the same Flow
            // version in its details.
            mvc.perform(get("/actuator/health")).andExpect(status().isOk())
                    .andExpect(jsonPath("$.components.vaadin.details.flowVersion").value(Version.getFullVersion()));
        }
    }

    /**
     * Output capture lets the test read the warning that is logged while the starter skips its
     * security setup.
     */
    @Nested
    @ExtendWith(OutputCaptureExtension.class)
    @TestPropertySource(properties = "vaadin.control-center.registration-id=")
    class WithoutRegistration {

        @Autowired
        MockMvc mvc;

        @Test
        void starterSecuritySetupIsSkippedWithAWarning(CapturedOutput output) throws Exception {
            // No login page is set, so a page that needs a user is refused instead of leading to the provider.
            mvc.perform(get("/").accept(MediaType.TEXT_HTML)).andExpect(status().isUnauthorized());
            // This exact log text is matched, so rewording the warning breaks the test.
            assertThat(output).contains("No registrationId provided. Skipping Control Center security configuration.");
            // The UI's own requests carry no CSRF token; the app's Vaadin security lets them through.
            mvc.perform(post("/").param("v-r", "uidl").param("v-uiId", "0")).andExpect(status().isOk());
        }
    }

    /**
     * Forcing the Kubernetes cloud platform turns on the starter's Kubernetes-only beans without
     * running in a cluster.
     */
    @Nested
    @TestPropertySource(properties = "spring.main.cloud-platform=kubernetes")
    class OnKubernetes {

        @Autowired
        ApplicationContext context;

        @Autowired
        MockMvc mvc;

        @Test
        void backChannelLogoutReadinessAndStartupStateAreSetUp() throws Exception {
            // Both beans are looked up by name, so renaming either bean breaks these checks.
            assertThat(context.containsBean("backChannelLogoutHandler")).isTrue();
            assertThat(context.containsBean("readinessStateSignalHandler")).isTrue();
            // The startupState health component reports UP once the context has started and the
            // first liveness state has been published.
            mvc.perform(get("/actuator/health/startupState")).andExpect(status().isOk())
                    .andExpect(jsonPath("$.status").value("UP"));
        }
    }
}
