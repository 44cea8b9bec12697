/*
 * Turns uncaught errors into a log entry and an error-themed notification in the UI that holds the
 * failing component. error logs every throwable first. Only when the event carries a component
 * attached to a UI does it build the notification through createErrorNotification and open it via
 * ui.access.
 */
package com.vaadin.controlcenter.app.views.error;

import com.vaadin.controlcenter.app.components.notification.NotificationWithActions;
import com.vaadin.controlcenter.app.mixin.HasLogger;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.server.ErrorEvent;
import com.vaadin.flow.server.ErrorHandler;

public class NotificationErrorHandler implements ErrorHandler, HasLogger {

    private static final String TITLE = "An error occurred";
    private static final String DISMISS_ACTION = "Dismiss";

    /**
     * Package-private and static, so a notification can be built without a handler instance. The
     * Dismiss action closes the same notification it is added to.
     */
    static Notification createErrorNotification(String message) {
        NotificationWithActions notification = new NotificationWithActions(TITLE, message);
        notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
        notification.addAction(DISMISS_ACTION, e -> notification.close());
        return notification;
    }

    @Override
    public void error(ErrorEvent event) {
        var error = event.getThrowable();
        getLogger().error(TITLE, error);
        // An error with no component, or whose component has no UI, is only logged.
        event.getComponent().flatMap(Component::getUI).ifPresent(ui -> {
            String message = error.getMessage();
            Notification notification = createErrorNotification(message);
            // Opening goes through ui.access so the UI's session lock is held while the
            // notification is attached.
            ui.access(notification::open);
        });
    }
}
