package com.vaadin.controlcenter.app.components.stepper;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.OrderedList;
import com.vaadin.flow.component.shared.HasThemeVariant;

import java.util.Locale;
import java.util.Objects;

@Tag("cc-stepper")
@StyleSheet("./styles/components/stepper/stepper.css")
public class Stepper extends Component implements HasThemeVariant<StepperVariant> {

	private final OrderedList list;

	/**
	 * The orientation for {@link Stepper}.
	 */
	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	/**
	 * Default constructor.
	 */
	public Stepper() {
		list = new OrderedList();

		// -1 means no current step. With no children this call does nothing, and the first add()
		// later makes index 0 current.
		setCurrentIndex(-1);
		setOrientation(Orientation.HORIZONTAL);

		getElement().appendChild(list.getElement());
	}

	/**
	 * Creates a stepper with the given steps.
	 * 
	 * @param steps steps to be added to the stepper
	 */
	public Stepper(Step... steps) {
		this();
		add(steps);
	}

	/**
	 * Adds the given steps.
	 *
	 * @param steps steps to be added
	 */
	public void add(Step... steps) {
		Objects.requireNonNull(steps, "Steps should not be null");

		// getComponentCount counts the list's children, so the check must run before list.add.
		boolean wasEmpty = getComponentCount() == 0;
		list.add(steps);

		// Only the first add into an empty stepper picks a current step. Later adds keep the
		// existing one.
		if (wasEmpty) {
			assert getCurrentIndex() == -1;
			setCurrentIndex(0);
		}
	}

	/**
	 * Removes the given steps.
	 *
	 * @param steps steps to be removed
	 */
	public void remove(Step... steps) {
		// Removing the current step leaves no step current, because nothing picks a replacement.
		list.remove(steps);
	}

	/**
	 * Returns the index of the current step.
	 *
	 * @return the current index or {@code -1} if none of them are set to be the
	 *         current
	 */
	public int getCurrentIndex() {
		// The current flag lives on each Step, so the index is recomputed by scanning the
		// children. Steps can also be marked through Step.setCurrent directly, and in that case
		// the first marked one wins.
		return list.getChildren().sequential()
				.map(Step.class::cast)
				.filter(Step::isCurrent)
				.map(this::indexOf)
				.findFirst()
				.orElse(-1);
	}

	/**
	 * Sets the current step based on the given index.
	 *
	 * @param currentIndex the index of the current step
	 */
	public void setCurrentIndex(int currentIndex) {
		// Passing the same index does nothing. Otherwise every flag is cleared first, so at most
		// one step stays current. Example: with steps 0 to 2 and 1 current, setCurrentIndex(2)
		// clears 1 and then marks 2.
		if (currentIndex != getCurrentIndex()) {
			list.getChildren().map(Step.class::cast).forEach(step -> step.setCurrent(false));
			// A negative index only clears the current step
			if (currentIndex >= 0) {
				getStepAt(currentIndex).setCurrent(true);
			}
		}
	}

	/**
	 * Returns the current step.
	 *
	 * @return the current step or {@code null} if no step is set to be the current
	 */
	public Step getCurrentStep() {
		int currentIndex = getCurrentIndex();
		if (currentIndex < 0) {
			return null;
		}
		return getStepAt(currentIndex);
	}

	/**
	 * Sets the current step based on the given argument.
	 *
	 * @param currentStep the step to become the current step
	 */
	public void setCurrentStep(Step currentStep) {
		if (currentStep == null) {
			setCurrentIndex(-1);
			return;
		}

		// A step that is not a child gives -1 here, which is rejected below instead of clearing
		// the current step.
		int currentIndex = indexOf(currentStep);
		if (currentIndex >= 0) {
			setCurrentIndex(currentIndex);
		} else {
			throw new IllegalArgumentException("Step to make current must be a child: " + currentStep);
		}
	}

	/**
	 * Returns the index of the child.
	 *
	 * @param step the child to look up
	 * @return the index of the child
	 */
	public int indexOf(Step step) {
		Objects.requireNonNull(step, "The 'step' parameter cannot be null");

		return list.getElement().indexOfChild(step.getElement());
	}

	/**
	 * Returns the step at the given index.
	 * 
	 * @param index the index of the step to return
	 * 
	 * @return the step at the given index
	 */
	public Step getStepAt(int index) {
		if (index < 0) {
			throw new IllegalArgumentException(
					"The 'index' argument should be greater than or equal to 0. It was: " + index);
		}

		return list.getElement().getChild(index).getComponent().map(Step.class::cast)
				.orElseThrow(() -> new IllegalArgumentException(
						"The 'index' argument should not be greater than or equal to the number of children. It was: "
								+ index));
	}

	/**
	 * Returns the number of steps in the stepper.
	 *
	 * @return the number of steps in the stepper
	 */
	public int getComponentCount() {
		return (int) list.getChildren().count();
	}

	/**
	 * Returns the orientation of the stepper.
	 * 
	 * @return the orientation of the stepper
	 */
	public Orientation getOrientation() {
		String orientation = getElement().getAttribute("orientation");
		if (orientation != null) {
			// The value is stored in lower case, so it is upper-cased back for valueOf. For
			// example, "vertical" becomes VERTICAL, and a value that matches no constant throws
			// IllegalArgumentException.
			return Orientation.valueOf(orientation.toUpperCase(Locale.ROOT));
		}
		// The constructor always sets the attribute, so this fallback applies only if the
		// attribute is removed elsewhere.
		return Orientation.HORIZONTAL;
	}

	/**
	 * Sets the orientation for the stepper.
	 * 
	 * @param orientation the given orientation
	 */
	public void setOrientation(Orientation orientation) {
		Objects.requireNonNull(orientation, "Orientation cannot be null");

		getElement().setAttribute("orientation", orientation.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Sets a smaller size for the stepper based on the given argument.
	 *
	 * @param small {@code true} to make the stepper small
	 */
	public void setSmall(boolean small) {
		if (small) {
			addThemeVariants(StepperVariant.SMALL);
		} else {
			removeThemeVariants(StepperVariant.SMALL);
		}
	}

}
