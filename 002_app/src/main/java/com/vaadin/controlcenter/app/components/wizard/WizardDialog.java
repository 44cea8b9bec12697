/*
 * Runs a modal, multi-step wizard with a Stepper in the header and Previous, Next and Finish
 * buttons in the footer. Next validates the current step, picks the following step and pushes the
 * step just left onto a history deque; Previous pops that deque, so going back retraces the path
 * actually taken. Finish validates, then runs the finish command and closes only on success.
 */
package com.vaadin.controlcenter.app.components.wizard;

import com.vaadin.controlcenter.app.components.stepper.Stepper;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.function.SerializableSupplier;

import java.util.Deque;
import java.util.LinkedList;

@StyleSheet("./styles/components/wizard/wizard-dialog.css")
public class WizardDialog extends Dialog {

    private static final String CLASS_NAME = "wizard-dialog";

    /**
     * Steps left through Next, oldest first; when it empties, Previous is hidden.
     */
    private final Deque<WizardStep> history;

    private final Stepper stepper;

    private final Button nextButton;

    private final Button finishButton;

    private final Button previousButton;

    private SerializableSupplier<Boolean> finishCommand;

    public WizardDialog() {
        this.history = new LinkedList<>();
        this.stepper = new Stepper();
        this.nextButton = new Button("Next");
        this.finishButton = new Button("Finish");
        this.previousButton = new Button("Previous");

        super.addClassName(CLASS_NAME);
        super.setModal(true);
        // Escape and outside clicks cannot close the dialog, so closing goes through onFinish or a
        // direct close call.
        super.setCloseOnEsc(false);
        super.setCloseOnOutsideClick(false);
        super.getHeader().add(this.stepper);

        this.previousButton.setId("wizard-dialog-previous");
        this.previousButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        this.previousButton.addClickListener(this::onPreviousStep);
        this.previousButton.addClickShortcut(Key.ARROW_LEFT, KeyModifier.META);
        this.previousButton.setVisible(false);

        this.nextButton.setId("wizard-dialog-next");
        this.nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        this.nextButton.addClickListener(this::onNextStep);
        this.nextButton.addClickShortcut(Key.ENTER);
        this.nextButton.addClickShortcut(Key.ARROW_RIGHT, KeyModifier.META);
        this.nextButton.setVisible(false);

        this.finishButton.setId("wizard-dialog-finish");
        this.finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        this.finishButton.addClickListener(this::onFinish);
        // Finish disables itself on each click to block repeated submits, and onFinish re-enables
        // it on every return path.
        this.finishButton.setDisableOnClick(true);
        super.getFooter().add(this.previousButton, this.nextButton, this.finishButton);
    }

    public void addStep(WizardStep step) {
        // The first step added becomes the shown content. Each later step means more than one step
        // exists, so Next replaces Finish; with a single step, Finish stays visible and Next
        // hidden.
        if (this.stepper.getComponentCount() == 0) {
            this.setContent(step);
        } else {
            this.nextButton.setVisible(true);
            this.finishButton.setVisible(false);
        }
        this.stepper.add(step);
    }

    public void setFinishCommand(SerializableSupplier<Boolean> finishCommand) {
        this.finishCommand = finishCommand;
    }

    private void onNextStep(ClickEvent<Button> event) {
        WizardStep currentStep = (WizardStep) this.stepper.getCurrentStep();
        if (!currentStep.validator.isValid()) {
            currentStep.setComplete(false);
            currentStep.setError(true);
            return;
        }

        currentStep.setError(false);
        currentStep.setComplete(true);
        int nextStepIndex = this.stepper.indexOf(currentStep) + 1;
        // A next-step supplier overrides stepper order and allows branching; without one, the step
        // at the current index plus one is taken.
        WizardStep nextStep = currentStep.nextStepSupplier != null ? currentStep.nextStepSupplier.get() : (WizardStep) this.stepper.getStepAt(nextStepIndex);
        this.stepper.setCurrentStep(nextStep);
        this.previousButton.setVisible(true);

        // Once the current index is the stepper's last position, for example index 2 of 3 steps,
        // Finish replaces Next.
        if (this.stepper.getComponentCount() == this.stepper.getCurrentIndex() + 1) {
            this.nextButton.setVisible(false);
            this.finishButton.setVisible(true);
        }

        // Recorded so that Previous returns here even when a supplier skipped steps in between.
        this.history.add(currentStep);
        this.setContent(nextStep);
    }

    private void onPreviousStep(ClickEvent<Button> event) {
        WizardStep previousStep = this.history.pollLast();
        if (previousStep == null) {
            return;
        }

        WizardStep currentStep = (WizardStep) this.stepper.getCurrentStep();
        // Both steps lose their complete mark, so the step being returned to must pass Next again.
        currentStep.setComplete(false);
        previousStep.setComplete(false);
        this.stepper.setCurrentStep(previousStep);

        if (this.history.isEmpty()) {
            this.previousButton.setVisible(false);
        }

        // Going back always leaves a later step ahead, so Next is shown and Finish hidden.
        this.nextButton.setVisible(true);
        this.finishButton.setVisible(false);
        this.setContent(previousStep);
    }

    private void onFinish(ClickEvent<Button> event) {
        WizardStep currentStep = (WizardStep) this.stepper.getCurrentStep();
        if (!currentStep.validator.isValid()) {
            // the button disables itself on click, so allow another attempt
            this.finishButton.setEnabled(true);
            return;
        }

        // With no command set, the dialog closes at once; a command returning false keeps it open
        // for another try.
        if (this.finishCommand == null || this.finishCommand.get()) {
            this.close();
        }
        this.finishButton.setEnabled(true);
    }

    private void setContent(WizardStep step) {
        // The step's component supplier is called on each visit, so the body may be rebuilt every
        // time the step is shown.
        super.removeAll();
        if (step.title != null) {
            super.add(new H2(step.title));
        }

        if (step.description != null) {
            Paragraph p = new Paragraph(step.description);
            p.addClassName("text-justify");
            super.add(p);
        }

        super.add(step.componentSupplier.get());
    }
}
