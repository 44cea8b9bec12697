/*
 * Holds one wizard page: its stepper label, an optional headline and description, a supplier for
 * the body component, a validator and an optional next-step supplier. The fields are
 * package-private because WizardDialog reads them directly when changing steps and drawing the
 * body.
 */
package com.vaadin.controlcenter.app.components.wizard;

import com.vaadin.controlcenter.app.components.stepper.Step;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.function.SerializableSupplier;

import java.util.Objects;

public class WizardStep extends Step {

    final SerializableSupplier<Component> componentSupplier;

    WizardStepValidator validator = WizardStepValidator.alwaysValid();

    /**
     * When null, Next moves to the following step in stepper order.
     */
    SerializableSupplier<WizardStep> nextStepSupplier;

    String title;

    String description;

    public WizardStep(String label, Component content) {
        // The same component instance is returned on every visit, so its field values survive
        // moving back and forth.
        this(label, () -> content, WizardStepValidator.alwaysValid());
    }

    public WizardStep(String label, SerializableSupplier<Component> contentSupplier) {
        this(label, contentSupplier, WizardStepValidator.alwaysValid());
    }

    public WizardStep(String label, SerializableSupplier<Component> contentSupplier, WizardStepValidator validator) {
        // A null title or description makes the dialog leave out the headline or paragraph.
        this(label, null, null, contentSupplier, validator);
    }

    public WizardStep(String label, String title, String description, SerializableSupplier<Component> contentSupplier, WizardStepValidator validator) {
        super(label);
        this.title = title;
        this.description = description;
        this.componentSupplier = contentSupplier;
        // The full constructor throws on a null validator, while setValidator below replaces null
        // with an always-valid one.
        this.validator = Objects.requireNonNull(validator, "Validator cannot be null");
    }

    public WizardStepValidator getValidator() {
        return validator;
    }

    public void setValidator(WizardStepValidator validator) {
        this.validator = Objects.requireNonNullElse(validator, WizardStepValidator.alwaysValid());
    }

    public SerializableSupplier<WizardStep> getNextStepSupplier() {
        return nextStepSupplier;
    }

    public void setNextStepSupplier(SerializableSupplier<WizardStep> nextStepSupplier) {
        this.nextStepSupplier = nextStepSupplier;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }
}
