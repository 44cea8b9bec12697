package com.vaadin.controlcenter.app.components.wizard;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.data.binder.Binder;

/**
 * Creates a {@link WizardStep} which allows the user to select a strategy for
 * configuration.
 * <p>
 * The strategy is selected from radio buttons and each one is mapped to a
 * generated UI, which is shown below the radio buttons when the option is
 * selected.
 *
 * @param <T> The type of the target bean.
 * @see RadioButtonStepOption
 */
public abstract class RadioButtonStepPresenter<T> extends WizardStepPresenter<T> {

    /**
     * Instantiates the radio button option step.
     *
     * @param label       The user displayed step label.
     * @param title       The header of the wizard step.
     * @param description The text to be displayed under the {@code title}.
     */
    protected RadioButtonStepPresenter(String label, String title, String description) {
        super(label, title, description);
    }

    /**
     * Sets the options of the radio button group and binds it and any other
     * fields to the bean using the given binder.
     * <p>
     * The bean is read into the binder after this method has been called.
     *
     * @param optionGroup The radio option button group.
     * @param binder      The binder to bind the components.
     * @param bean        The target configuration bean.
     */
    protected abstract void bindAndSetValues(
            RadioButtonGroup<RadioButtonStepOption<T>> optionGroup,
            Binder<T> binder, T bean);

    @Override
    protected Component present(Binder<T> binder, T bean) {
        // The group starts with no items; the subclass supplies them in bindAndSetValues.
        final RadioButtonGroup<RadioButtonStepOption<T>> radioGroup = new RadioButtonGroup<>();
        radioGroup.setItemLabelGenerator(RadioButtonStepOption::getLabel);

        final Div contentContainer = new Div();
        final FlexLayout layout = new FlexLayout();
        layout.setFlexDirection(FlexLayout.FlexDirection.COLUMN);
        layout.add(radioGroup, contentContainer);

        // Runs on every selection change, including the one triggered by readBean below, so the
        // shown content always matches the selected option. The container is emptied first so only
        // one option's component is visible, and a null selection leaves it empty.
        final HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<RadioButtonStepOption<T>>, RadioButtonStepOption<T>>> changeListener = event -> {
            contentContainer.removeAll();

            RadioButtonStepOption<T> option = event.getValue();
            if (option != null) {
                // getComponent is called again on each selection, including when the user returns
                // to an earlier option.
                Component component = option.getComponent(bean);
                contentContainer.add(component);
            }
        };
        // Registered before binding and reading the bean, so the initial value also renders its
        // component.
        radioGroup.addValueChangeListener(changeListener);

        bindAndSetValues(radioGroup, binder, bean);

        // present runs again with the same binder each time the dialog shows this step, so the
        // binding for this group is removed when the layout detaches. The listener then
        // unregisters itself so it fires once.
        layout.addDetachListener(event -> {
            binder.removeBinding(radioGroup);
            event.unregisterListener();
        });

        // initial read from bean
        binder.readBean(bean);

        return layout;
    }

}
