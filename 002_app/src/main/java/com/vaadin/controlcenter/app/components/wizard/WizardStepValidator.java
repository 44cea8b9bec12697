package com.vaadin.controlcenter.app.components.wizard;

import java.io.Serializable;

/**
 * Checks whether the value is valid.
 */
@FunctionalInterface
public interface WizardStepValidator extends Serializable {

    /**
     * Returns whether the value is valid or not.
     *
     * @return {@code true} if it's valid or {@code false} otherwise.
     */
    boolean isValid();

    /**
     * Returns a validator that always returns valid.
     *
     * @return A validator object.
     */
    static WizardStepValidator alwaysValid() {
        // Default for steps without checks, so Next and Finish always proceed.
        return () -> true;
    }

}
