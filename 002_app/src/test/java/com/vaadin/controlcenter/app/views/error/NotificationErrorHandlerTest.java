/*
 * Raises an error through the session's error handler as if it came from a dashboard button. It
 * then checks that the handler shows a NotificationWithActions with a fixed title, the exception
 * message as text, and a Dismiss button that closes it.
 */
package com.vaadin.controlcenter.app.views.error;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.controlcenter.app.components.notification.NotificationWithActions;
import com.vaadin.controlcenter.app.views.DashboardView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.server.ErrorEvent;
import com.vaadin.flow.server.VaadinSession;

import org.junit.jupiter.api.Test;

class NotificationErrorHandlerTest extends KaribuTest {

    @Test
    void uncaughtErrorShowsANotificationWithADismissAction() {
        UI.getCurrent().navigate(DashboardView.class);
        var source = _get(_get(DashboardView.class), Button.class);

        // The event carries the button's state node, which ties the error to a component in the
        // current UI.
        VaadinSession.getCurrent().getErrorHandler()
                .error(new ErrorEvent(new IllegalStateException("cluster unreachable"), source.getElement().getNode()));
        // A client roundtrip is simulated so that UI changes made by the handler are processed
        // before the notifications are read.
        MockVaadin.clientRoundtrip();

        // The first notification is cast to NotificationWithActions, so a notification of any
        // other type fails the test here.
        var notification = (NotificationWithActions) NotificationsKt.getNotifications().get(0);
        assertThat(notification.getTitle()).isEqualTo("An error occurred");
        assertThat(notification.getText()).isEqualTo("cluster unreachable");
        ButtonKt._click(_get(notification, Button.class, spec -> spec.withText("Dismiss")));
        assertThat(notification.isOpened()).isFalse();
    }
}
