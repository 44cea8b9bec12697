package com.vaadin.controlcenter.app.components.stepper;

import com.vaadin.flow.component.shared.ThemeVariant;

/**
 * The public theme variants for the {@link Stepper} component.
 */
public enum StepperVariant implements ThemeVariant {

    /**
     * The smaller stepper variant.
     */
    SMALL("small");

    /**
     * This is the theme name that Stepper.setSmall adds or removes.
     */
    private final String variant;

    private StepperVariant(String variant) {
        this.variant = variant;
    }

    @Override
    public String getVariantName() {
        return variant;
    }

}
