package com.vaadin.controlcenter.app.components.stepper;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.shared.HasThemeVariant;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * The item component for the stepper component.
 */
public class Step extends ListItem implements HasThemeVariant<StepVariant> {

    /**
     * "current" is an element attribute, while complete, error and skipped are theme variants. A
     * step can therefore be current and in any of those states at the same time.
     */
    private static final String CURRENT = "current";

    private final Div container;
    private final Div icon;
    private final Div text;
    private final Span label;
    private final Span description;

    /**
     * Default constructor.
     */
    public Step() {
        // The icon comes before the text, and the label comes before the description, so this add
        // order fixes the order in the DOM.
        container = new Div();
        container.addClassName("stepper-step-container");

        icon = new Div();
        icon.addClassName("stepper-step-icon");
        container.add(icon);

        text = new Div();
        text.addClassName("stepper-step-text");
        container.add(text);

        label = new Span();
        label.addClassName("stepper-step-label");
        text.add(label);

        description = new Span();
        description.addClassName("stepper-step-description");
        text.add(description);

        add(container);
    }

    /**
     * Creates a new instance with the step label.
     *
     * @param label the step label
     */
    public Step(String label) {
        this();
        // setText is final, so a subclass cannot override a method that this constructor calls.
        setText(label);
    }

    /**
     * Creates a new instance with the step label and description.
     *
     * @param label the step label
     * @param description the step description
     */
    public Step(String label, String description) {
        this(label);
        setDescription(description);
    }

    /**
     * Returns the text of the label.
     *
     * @return the label's text
     */
    public final String getText() {
        return label.getText();
    }

    /**
     * Sets the text of the label.
     *
     * @param text the label's text
     */
    public final void setText(String text) {
        label.setText(text);
    }

    /**
     * Returns the description of the label.
     *
     * @return the label's description
     */
    public String getDescription() {
        return description.getText();
    }

    /**
     * Sets the description of the label.
     *
     * @param description the label's description
     */
    public void setDescription(String description) {
        this.description.setText(description);
    }

    /**
     * Sets the icon, replacing any previous one.
     *
     * @param icon the icon component; text nodes are not allowed
     */
    public void setIcon(Component icon) {
        // Text nodes are rejected before the old icon is cleared, so a failing call leaves the
        // previous icon in place.
        if (icon != null && icon.getElement().isTextNode()) {
            throw new IllegalArgumentException(
                    "Text node can't be used as an icon.");
        }
        // Clearing first keeps at most one icon in the icon container.
        this.icon.removeAll();
        this.icon.add(icon);
    }

    /**
     * Removes the icon.
     */
    public void removeIcon() {
        icon.removeAll();
    }

    /**
     * Returns {@code true} if the step is a current step, {@code false} otherwise.
     *
     * @return {@code true} if the step is a current step
     */
    public boolean isCurrent() {
        return getElement().hasAttribute(CURRENT);
    }

    /**
     * Sets the step as a current step based on the given argument.
     *
     * @param current {@code true} to make a current step, {@code false} otherwise
     */
    public void setCurrent(boolean current) {
        if (current) {
            getElement().setAttribute(CURRENT, true);
        } else {
            getElement().removeAttribute(CURRENT);
        }
    }

    /**
     * Returns {@code true} if the step is complete, {@code false} otherwise.
     *
     * @return {@code true} if the step is complete
     */
    public boolean isComplete() {
        return getThemeNames().contains(StepVariant.COMPLETE.getVariantName());
    }

    /**
     * Sets the step complete based on the given argument.
     *
     * @param complete {@code true} to make the step complete
     */
    public void setComplete(boolean complete) {
        if (complete) {
            // All variants are removed first, so complete, error and skipped never coexist. The
            // icon is replaced to match the new state.
            removeThemeVariants(StepVariant.values());
            addThemeVariants(StepVariant.COMPLETE);
            setIcon(LineAwesomeIcon.CHECK_SOLID.create());
        } else {
            // The icon is removed unconditionally. This includes an icon shown for another variant
            // or one set through setIcon.
            removeThemeVariants(StepVariant.COMPLETE);
            removeIcon();
        }
    }

    /**
     * Returns {@code true} if the step is error, {@code false} otherwise.
     *
     * @return {@code true} if the step is error
     */
    public boolean isError() {
        return getThemeNames().contains(StepVariant.ERROR.getVariantName());
    }

    /**
     * Sets the step error based on the given argument.
     *
     * @param error {@code true} to make the step error
     */
    public void setError(boolean error) {
        if (error) {
            // As in setComplete, the other state variants are cleared before ERROR is added.
            removeThemeVariants(StepVariant.values());
            addThemeVariants(StepVariant.ERROR);
            setIcon(LineAwesomeIcon.EXCLAMATION_SOLID.create());
        } else {
            removeThemeVariants(StepVariant.ERROR);
            removeIcon();
        }
    }

    /**
     * Returns {@code true} if the step is skipped, {@code false} otherwise.
     *
     * @return {@code true} if the step is skipped
     */
    public boolean isSkipped() {
        return getThemeNames().contains(StepVariant.SKIPPED.getVariantName());
    }

    /**
     * Sets the step skipped based on the given argument.
     *
     * @param skipped {@code true} to make the step skipped
     */
    public void setSkipped(boolean skipped) {
        if (skipped) {
            removeThemeVariants(StepVariant.values());
            addThemeVariants(StepVariant.SKIPPED);
            setIcon(LineAwesomeIcon.SLASH_SOLID.create());
        } else {
            removeThemeVariants(StepVariant.SKIPPED);
            removeIcon();
        }
    }

}
