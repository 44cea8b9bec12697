/*
 * Dashboard at the root route inside MainLayout, open to any authenticated user. It shows a
 * greeting notification for the name typed into the field.
 */
package com.vaadin.controlcenter.app.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

@Route(value = "", layout = MainLayout.class)
@PermitAll
@PageTitle("Dashboard")
public class DashboardView extends VerticalLayout {

    private final TextField nameField = new TextField();
    private final Button sayHelloButton = new Button("Say hello");

    public DashboardView() {
        sayHelloButton.addClickListener(event -> {
            // Leading and trailing whitespace is stripped, so "  world " shows "Hello, world!" and
            // blank input shows "Hello, !".
            String name = nameField.getValue().strip();
            Notification.show("Hello, " + name + "!");
        });

        add(nameField, sayHelloButton);
    }
}
