package com.vaadin.controlcenter.app.components.wizard;

import com.vaadin.flow.component.Component;

import java.io.Serializable;

/**
 * Generates the respective component for each radio button option.
 * <p>
 * The generated component is rendered on the same wizard step. Check
 * {@link RadioButtonStepPresenter} for more information.
 *
 * @param <T> The type of the target bean.
 */
public abstract class RadioButtonStepOption<T> implements Serializable {

    /**
     * Set once at construction; getLabel is final, so subclasses cannot change the caption the
     * radio group shows.
     */
    private final String label;

    /**
     * Instantiates the radio button option step.
     *
     * @param label The caption for the option.
     */
    protected RadioButtonStepOption(String label) {
        this.label = label;
    }

    /**
     * Returns the caption for the option.
     *
     * @return The option caption.
     */
    public final String getLabel() {
        // Used as the radio group's item label generator, so this value is the text beside each
        // option.
        return label;
    }

    /**
     * Returns the component to be rendered when the user selects this option.
     *
     * @param bean The target configuration bean.
     * @return The component to render.
     */
    protected abstract Component getComponent(T bean);

    /**
     * Returns whether the related configuration element is valid.
     *
     * @param bean The target configuration bean.
     * @return {@code true} if it's valid or {@code false} otherwise.
     */
    public abstract boolean isValid(T bean);

}
