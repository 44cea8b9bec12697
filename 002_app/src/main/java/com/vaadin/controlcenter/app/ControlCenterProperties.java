package com.vaadin.controlcenter.app;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from vaadin.control-center.*.
 */
@ConfigurationProperties(prefix = "vaadin.control-center")
public class ControlCenterProperties {
}
