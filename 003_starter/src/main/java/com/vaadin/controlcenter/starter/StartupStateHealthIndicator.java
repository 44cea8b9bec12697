package com.vaadin.controlcenter.starter;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.availability.ApplicationAvailability;
import org.springframework.boot.availability.LivenessState;

/**
 * Reports whether the application has started: Spring Boot publishes the first liveness state
 * once the application context has started.
 */
class StartupStateHealthIndicator extends AbstractHealthIndicator {

    private final ApplicationAvailability availability;

    StartupStateHealthIndicator(ApplicationAvailability availability) {
        this.availability = availability;
    }

    @Override
    protected void doHealthCheck(Health.Builder builder) {
        boolean started = availability.getLastChangeEvent(LivenessState.class) != null;
        builder.status(started ? "UP" : "DOWN").withDetail("started", started);
    }
}
