/*
 * Registers every classpath resource under db/migration, at any depth, so Flyway migration scripts
 * remain loadable in a native image.
 */
package com.vaadin.controlcenter.aot;

import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;

public class FlywayRuntimeHints implements RuntimeHintsRegistrar {

    @Override
    public void registerHints(RuntimeHints hints, ClassLoader classLoader) {
        hints.resources().registerPattern("db/migration/**");
    }
}
