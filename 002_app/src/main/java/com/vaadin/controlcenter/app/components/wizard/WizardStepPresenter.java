package com.vaadin.controlcenter.app.components.wizard;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.data.binder.Binder;

/**
 * Creates a new {@link WizardStep}.
 * <p>
 * Every step has a captioned item in the stepper and a dialog body with
 * headline, small description and the component to render for configuring the
 * step.
 * <p>
 * The component returned from {@link WizardStepPresenter#present(Binder, Object)}
 * should be bound to the given binder, which reads from and writes to the
 * target bean.
 *
 * @param <T> The type of the target bean.
 */
public abstract class WizardStepPresenter<T> {

    private final String label;

    private final String title;

    private final String description;

    /**
     * Instantiates the wizard step.
     *
     * @param label       The item label displayed in the stepper.
     * @param title       The dialog headline for the step.
     * @param description A small description for the step.
     */
    protected WizardStepPresenter(String label, String title, String description) {
        this.label = label;
        this.title = title;
        this.description = description;
    }

    /**
     * Returns the component for this step.
     *
     * @param binder The binder for the target bean.
     * @param bean   The target configuration bean.
     * @return The component to render.
     */
    protected abstract Component present(Binder<T> binder, T bean);

    /**
     * Validates all the fields bound with the binder and, if they are valid,
     * writes their values to the bean.
     * <p>
     * This method is left open to override to add custom validation.
     *
     * @param binder The binder for the target bean.
     * @param bean   The target configuration bean.
     * @return {@code true} if the fields are valid. Otherwise, {@code false}.
     */
    protected boolean validate(Binder<T> binder, T bean) {
        // writeBeanIfValid leaves the bean untouched when any binding fails, so a rejected step
        // never partly writes the bean.
        return binder.writeBeanIfValid(bean);
    }

    /**
     * Creates a new step whose content is created by
     * {@link #present(Binder, Object)} and which is validated by
     * {@link #validate(Binder, Object)}, both using a shared binder for the
     * given bean.
     *
     * @param bean The target configuration bean.
     * @return The new wizard step.
     */
    public WizardStep createStepFor(T bean) {
        // One binder per created step, shared by present and validate, so validation checks
        // exactly the fields present bound. present runs again with this binder each time the
        // dialog shows the step.
        Binder<T> binder = new Binder<>();
        // Calling createStepFor twice gives two steps with separate binders over the same bean.
        return new WizardStep(label, title, description, () -> present(binder, bean), () -> validate(binder, bean));
    }

}
