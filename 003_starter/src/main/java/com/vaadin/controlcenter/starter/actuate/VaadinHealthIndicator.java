/*
 * Reports the application as up to the Spring Boot actuator health endpoint, with the full Vaadin
 * Flow version attached as a detail.
 */
package com.vaadin.controlcenter.starter.actuate;

import com.vaadin.flow.server.Version;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;

public class VaadinHealthIndicator extends AbstractHealthIndicator {

	@Override
	protected void doHealthCheck(Health.Builder builder) throws Exception {
		// No condition sets a down status here; only an exception thrown by the version lookup
		// would make AbstractHealthIndicator report down.
		builder.withDetail("flowVersion", Version.getFullVersion()).up();
	}
}
