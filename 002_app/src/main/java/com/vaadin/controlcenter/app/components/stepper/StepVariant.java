package com.vaadin.controlcenter.app.components.stepper;

import com.vaadin.flow.component.shared.ThemeVariant;

/**
 * The public theme variants for the {@link Step} component.
 */
public enum StepVariant implements ThemeVariant {

    /**
     * The complete step variant.
     */
    COMPLETE("complete"),

    /**
     * The error step variant.
     */
    ERROR("error"),

    /**
     * The skipped step variant.
     */
    SKIPPED("skipped");

    /**
     * This is the theme name written to the element. Step tests membership by this string, so
     * renaming it changes isComplete, isError and isSkipped.
     */
    private final String variant;

    StepVariant(String variant) {
        this.variant = variant;
    }

    @Override
    public String getVariantName() {
        return variant;
    }

}
