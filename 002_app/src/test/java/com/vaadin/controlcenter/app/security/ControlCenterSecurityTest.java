/*
 * Boots the whole application on a random port, together with the ClusterClient bean from
 * KaribuTest. Through MockMvc it checks how requests are handled in three security states set by
 * properties: not yet configured, configured with an OIDC provider, and disabled. The nested
 * classes use different properties, so Spring builds a separate application context for each.
 */
package com.vaadin.controlcenter.app.security;

import static org.hamcrest.Matchers.startsWith;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.oidcLogin;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.vaadin.controlcenter.app.ControlCenterApplication;
import com.vaadin.controlcenter.app.KaribuTest;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = { ControlCenterApplication.class, KaribuTest.ClusterClient.class }, webEnvironment = WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ControlCenterSecurityTest {

    @Nested
    class NotConfigured {

        @Autowired
        MockMvc mvc;

        @Test
        void everyPageLeadsToTheSetupWizard() throws Exception {
            // Pages requested as HTML redirect to the startup wizard, while the actuator health
            // endpoint still answers 200 before any setup.
            mvc.perform(get("/cluster/pods").accept(MediaType.TEXT_HTML)).andExpect(redirectedUrlPattern("**/startup"));
            mvc.perform(get("/actuator/health")).andExpect(status().isOk());
        }
    }

    @Nested
    @TestPropertySource(properties = {
            "vaadin.control-center.security.configured=true",
            "vaadin.control-center.security.client-id=console",
            "vaadin.control-center.security.login-route=/oauth2/authorization/oidc",
            "vaadin.control-center.security.login-success-route=/" })
    class Configured {

        @Autowired
        MockMvc mvc;

        // The discovery server starts when the class is initialised, so its URI already exists
        // when the DynamicPropertySource method supplies it to the context.
        static final String ISSUER = OidcDiscovery.serve(null);

        @DynamicPropertySource
        static void issuer(DynamicPropertyRegistry registry) {
            // The issuer URI is only known at run time because the server's port is chosen by the
            // system. That is why it is a dynamic property rather than one of the fixed properties
            // above.
            registry.add("vaadin.control-center.security.issuer-uri", () -> ISSUER);
        }

        @Test
        void pagesNeedAnOidcLoginThroughTheProviderAndTheWizardIsClosed() throws Exception {
            mvc.perform(get("/cluster/pods").accept(MediaType.TEXT_HTML))
                    .andExpect(redirectedUrlPattern("**/oauth2/authorization/oidc"));
            // The authorization route redirects to the auth endpoint named in the served document,
            // with a code response type and the configured client id.
            mvc.perform(get("/oauth2/authorization/oidc"))
                    .andExpect(header().string(HttpHeaders.LOCATION, startsWith(ISSUER + "/auth?response_type=code&client_id=console")));
            // Once security is configured, the wizard is forbidden even to a signed-in OIDC user.
            mvc.perform(get("/startup").with(oidcLogin())).andExpect(status().isForbidden());
        }
    }

    @Nested
    @TestPropertySource(properties = "vaadin.control-center.security.enabled=false")
    class Disabled {

        @Autowired
        MockMvc mvc;

        @Test
        void everythingIsOpenWithoutLogin() throws Exception {
            // With security disabled, a page request gets 200 directly, with no redirect to login
            // or to setup.
            mvc.perform(get("/cluster/pods").accept(MediaType.TEXT_HTML)).andExpect(status().isOk());
        }
    }
}
