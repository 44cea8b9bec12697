package com.vaadin.controlcenter.starter;

import org.springframework.boot.availability.AvailabilityChangeEvent;
import org.springframework.boot.availability.ReadinessState;
import org.springframework.context.ApplicationContext;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * On the termination signal that Kubernetes sends a pod, marks the application as refusing
 * traffic, then hands the signal on to the handler that was there before.
 */
class ReadinessStateSignalHandler implements SignalHandler {

    private static final Signal TERMINATION = new Signal("TERM");

    private final ApplicationContext applicationContext;
    private final SignalHandler previousHandler;

    ReadinessStateSignalHandler(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.previousHandler = Signal.handle(TERMINATION, this);
    }

    @Override
    public void handle(Signal signal) {
        AvailabilityChangeEvent.publish(applicationContext, ReadinessState.REFUSING_TRAFFIC);
        previousHandler.handle(signal);
    }
}
