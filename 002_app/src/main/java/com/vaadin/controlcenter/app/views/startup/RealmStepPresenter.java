/*
 * Builds the wizard step that collects the first name, last name, e-mail address and password of
 * the user the step text names as Control Center's administrator. present receives the Binder and
 * configuration from the base presenter, binds four required fields to the matching configuration
 * properties and loads the current values into them. A detach listener removes those bindings, so
 * each time the form is rebuilt only its new fields stay bound.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.components.wizard.WizardStepPresenter;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.textfield.Autocomplete;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;
import com.vaadin.flow.theme.lumo.LumoUtility;

@UIScope
@SpringComponent
class RealmStepPresenter extends WizardStepPresenter<StartupConfiguration> {
    static final String REALM_STEP_LABEL = "Realm";
    static final String REALM_STEP_TITLE = "Create a Keycloak Realm";
    static final String REALM_STEP_DESCRIPTION = """
                Now that the identity provider and the certificate are set up,
                you need to create a new realm in Keycloak. A realm is a container
                for a set of users, credentials, roles, and groups. It is
                the base unit of multi-tenancy in Keycloak and acts as a
                partition for the users and applications secured by Keycloak.
                The user created in this step will be the administrator of
                Control Center.
            """;

    static final String FIRSTNAME_FIELD_LABEL = "First Name";
    static final String LASTNAME_FIELD_LABEL = "Last Name";
    static final String EMAIL_FIELD_LABEL = "E-mail Address";
    static final String PASSWORD_FIELD_LABEL = "Password";

    RealmStepPresenter() {
        super(REALM_STEP_LABEL, REALM_STEP_TITLE, REALM_STEP_DESCRIPTION);
    }

    @Override
    protected FormLayout present(Binder<StartupConfiguration> binder, StartupConfiguration configuration) {
        // All four fields are created on each call, so every visit to the step gets new components
        // that must be bound afresh.
        final var firstNameField = new TextField();
        final var lastNameField = new TextField();
        final var emailField = new TextField();
        final var passwordField = new PasswordField();

        firstNameField.setAutofocus(true);
        firstNameField.addClassName(LumoUtility.Width.FULL);
        firstNameField.setLabel(FIRSTNAME_FIELD_LABEL);
        // The autocomplete tokens tell browsers which kind of stored personal data fits each
        // field.
        firstNameField.setAutocomplete(Autocomplete.GIVEN_NAME);
        // asRequired makes an empty field fail the binder's validation, so all four values must be
        // entered before the binder accepts the form.
        binder.forField(firstNameField).asRequired().bind(StartupConfiguration::getUserFirstName, StartupConfiguration::setUserFirstName);

        lastNameField.addClassName(LumoUtility.Width.FULL);
        lastNameField.setLabel(LASTNAME_FIELD_LABEL);
        lastNameField.setAutocomplete(Autocomplete.FAMILY_NAME);
        binder.forField(lastNameField).asRequired().bind(StartupConfiguration::getUserLastName, StartupConfiguration::setUserLastName);

        emailField.addClassName(LumoUtility.Width.FULL);
        emailField.setLabel(EMAIL_FIELD_LABEL);
        emailField.setAutocomplete(Autocomplete.EMAIL);
        binder.forField(emailField).asRequired().bind(StartupConfiguration::getUserEmailAddress, StartupConfiguration::setUserEmailAddress);

        passwordField.addClassName(LumoUtility.Width.FULL);
        passwordField.setLabel(PASSWORD_FIELD_LABEL);
        // NEW_PASSWORD asks browsers to suggest a new password instead of filling in a saved one.
        passwordField.setAutocomplete(Autocomplete.NEW_PASSWORD);
        binder.forField(passwordField).asRequired().bind(StartupConfiguration::getUserPassword, StartupConfiguration::setUserPassword);

        final var formLayout = new FormLayout();
        formLayout.add(firstNameField, lastNameField, emailField, passwordField);
        // If these bindings stayed, the shared binder would keep validating an earlier form's
        // fields after a new form is presented; unregistering stops the listener from firing
        // again.
        formLayout.addDetachListener(event -> {
            binder.removeBinding(firstNameField);
            binder.removeBinding(lastNameField);
            binder.removeBinding(emailField);
            binder.removeBinding(passwordField);
            event.unregisterListener();
        });

        // Reading after binding makes values already stored in the configuration show up in the
        // new fields when the user returns to this step.
        binder.readBean(configuration);
        return formLayout;
    }
}
