/*
 * Checks the two availability pieces without starting Spring Boot: the TERM signal handler and the
 * startup health indicator. Each test builds its own ApplicationAvailabilityBean, which records
 * the availability events it receives.
 */
package com.vaadin.controlcenter.starter;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.availability.ApplicationAvailabilityBean;
import org.springframework.boot.availability.AvailabilityChangeEvent;
import org.springframework.boot.availability.LivenessState;
import org.springframework.boot.availability.ReadinessState;
import org.springframework.context.support.StaticApplicationContext;

import sun.misc.Signal;
import sun.misc.SignalHandler;

class AvailabilityTest {

    @Test
    void terminationSignalRefusesTrafficThenGoesToTheHandlerBefore() {
        var availability = new ApplicationAvailabilityBean();
        var context = new StaticApplicationContext();
        // The bean is registered as a listener before refresh so that it receives the readiness
        // event the handler publishes.
        context.addApplicationListener(availability);
        context.refresh();
        List<Signal> handedOn = new ArrayList<>();
        Signal termination = new Signal("TERM");
        // A recording handler is installed first, so the handler under test captures it as the
        // previous one and passes the signal to it.
        SignalHandler original = Signal.handle(termination, handedOn::add);
        try {
            // handle is called directly, so no real signal is ever raised.
            new ReadinessStateSignalHandler(context).handle(termination);
        } finally {
            // The earlier TERM handler is put back even if the call throws, so later code in the
            // same JVM keeps it.
            Signal.handle(termination, original);
        }

        assertThat(availability.getReadinessState()).isEqualTo(ReadinessState.REFUSING_TRAFFIC);
        assertThat(handedOn).containsExactly(termination);
    }

    @Test
    void startupStateIsUpOnceTheApplicationHasStarted() {
        var availability = new ApplicationAvailabilityBean();
        var indicator = new StartupStateHealthIndicator(availability);
        // No liveness event has arrived yet, so the indicator reports DOWN.
        assertThat(indicator.health().getStatus()).isEqualTo(Status.DOWN);

        // The event is fed straight to the bean, standing in for the one Spring Boot publishes at
        // startup.
        availability.onApplicationEvent(new AvailabilityChangeEvent<>(this, LivenessState.CORRECT));
        assertThat(indicator.health().getStatus()).isEqualTo(Status.UP);
    }
}
