package com.vaadin.controlcenter.app.components.notification;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.Objects;

/**
 * An extension of the {@link Notification} component with an optional title,
 * an optional prefix component and action buttons.
 */
@StyleSheet("./styles/components/notification/notification-with-actions.css")
public class NotificationWithActions extends Notification {

    static final String NO_PADDING = "no-padding";
    static final String CONTENT_CLASS = "notification-content";
    static final String ACTIONS_CLASS = "notification-actions";
    static final String TITLE_CLASS = "notification-title";
    static final String TEXT_CLASS = "notification-text";
    static final String PREFIX_CLASS = "notification-prefix";

    private final HorizontalLayout layout = new HorizontalLayout();
    private final VerticalLayout content = new VerticalLayout();
    private final VerticalLayout actions = new VerticalLayout();

    private Component prefixComponent;
    private Span titleComponent;
    private Span textComponent;

    /**
     * Create an instance of notification with specific title and text.
     *
     * @param title the title of the notification, or null for no title
     * @param text  the contents of the notification, or null for no text
     */
    public NotificationWithActions(String title, String text) {
        // The order of these two calls does not matter, because the title is always inserted first
        // in the content.
        this();
        setTitle(title);
        setText(text);
    }

    /**
     * Create an instance of notification with a specific text.
     *
     * @param text the contents of the notification, or null for no text
     */
    public NotificationWithActions(String text) {
        this();
        setText(text);
    }

    /**
     * Private, so every public constructor runs compose() before setting the title or text.
     */
    private NotificationWithActions() {
        compose();
    }

    private void compose() {
        // The "no-padding" theme is set on the notification itself. The inner layouts also turn
        // off padding and spacing, leaving the stylesheet in charge of spacing.
        setThemeName(NO_PADDING);

        content.setPadding(false);
        content.setSpacing(false);
        content.addClassName(CONTENT_CLASS);

        // Undefined size keeps the actions column only as wide as its buttons. addAndExpand below
        // then gives the rest of the row to the content.
        actions.setSizeUndefined();
        actions.setPadding(false);
        actions.setSpacing(false);
        actions.addClassName(ACTIONS_CLASS);

        layout.setSpacing(false);
        layout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        layout.addAndExpand(content);
        layout.add(actions);

        add(layout);
    }

    /**
     * Gets an additional title of the notification.
     *
     * @return the title text of the notification, or null if no title added
     */
    public String getTitle() {
        // Returns null, not an empty string, when no title is set.
        return titleComponent != null ? titleComponent.getText() : null;
    }

    /**
     * Sets an additional title for this notification. Title is not an obligatory
     * thing and this is why it is allowed to unset it.
     *
     * @param title the title text to be set, or null to remove the title from
     *              the notification
     */
    public final void setTitle(String title) {
        // Any previous title is removed first, so at most one title span exists. The method is
        // final because the constructors call it.
        if (titleComponent != null) {
            titleComponent.removeFromParent();
            titleComponent = null;
        }

        if (title == null) {
            return;
        }

        titleComponent = new Span(title);
        titleComponent.addClassName(TITLE_CLASS);
        // Inserted first so the title stays above the text even when setTitle runs after setText.
        content.addComponentAsFirst(titleComponent);
    }

    /**
     * Gets the text of the notification.
     *
     * @return the text of the notification, or null if no text added
     */
    public String getText() {
        return textComponent != null ? textComponent.getText() : null;
    }

    /**
     * Sets the text of the notification.
     *
     * @param text a text for the notification, or null to remove the text
     */
    public final void setText(String text) {
        // Replaces any earlier text span. Null leaves the notification with no text.
        if (textComponent != null) {
            textComponent.removeFromParent();
            textComponent = null;
        }

        if (text == null) {
            return;
        }

        textComponent = new Span(text);
        textComponent.addClassName(TEXT_CLASS);
        // Appended last, so it ends up below the title.
        content.add(textComponent);
    }

    /**
     * Sets an optional component shown as prefix of the content.
     *
     * @param component the prefix component, or null to remove the prefix
     */
    public void setPrefixComponent(Component component) {
        // Only one prefix is kept; the previous one is detached before the new one is added.
        if (prefixComponent != null) {
            prefixComponent.removeFromParent();
            prefixComponent = null;
        }

        if (component == null) {
            return;
        }

        prefixComponent = component;
        prefixComponent.addClassNames(PREFIX_CLASS);
        // It goes first in the outer layout, to the left of the content and the actions.
        layout.addComponentAsFirst(component);
    }

    /**
     * Adds a button to perform a notification action with
     * {@link ButtonVariant#LUMO_SMALL} and {@link ButtonVariant#LUMO_TERTIARY}
     * theme variants.
     *
     * @param text     text of the button
     * @param listener handler clicking of the button
     */
    public void addAction(String text,
            ComponentEventListener<ClickEvent<Button>> listener) {
        // Null text or a null listener throws NullPointerException with these messages before any
        // button is created.
        Objects.requireNonNull(text, "text cannot be null");
        Objects.requireNonNull(listener, "listener cannot be null");
        Button button = new Button(text, listener);
        button.addThemeVariants(ButtonVariant.LUMO_SMALL,
                ButtonVariant.LUMO_TERTIARY);
        // Buttons stack vertically in the actions column, in the order they were added.
        actions.add(button);
    }
}
