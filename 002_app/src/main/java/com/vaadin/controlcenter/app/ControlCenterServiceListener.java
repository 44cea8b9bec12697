/*
 * Installs one shared NotificationErrorHandler as the error handler of every Vaadin session. When
 * the service starts, serviceInit registers a session-init listener, and each new session then
 * receives that same handler instance.
 */
package com.vaadin.controlcenter.app;

import com.vaadin.controlcenter.app.views.error.NotificationErrorHandler;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.SessionInitEvent;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServiceInitListener;

import org.springframework.stereotype.Component;

@Component
public class ControlCenterServiceListener implements VaadinServiceInitListener {

    /**
     * One instance, built in the constructor, is handed to every session.
     */
    private final NotificationErrorHandler errorHandler;

    public ControlCenterServiceListener() {
        this.errorHandler = new NotificationErrorHandler();
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        VaadinService service = event.getSource();
        service.addSessionInitListener(this::configureErrorHandler);
    }

    private void configureErrorHandler(SessionInitEvent sessionInitEvent) {
        sessionInitEvent.getSession().setErrorHandler(errorHandler);
    }
}
