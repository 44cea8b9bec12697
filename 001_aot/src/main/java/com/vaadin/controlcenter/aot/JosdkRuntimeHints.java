/*
 * Registers reflection hints for three Java Operator SDK types: the generic retry, the linear rate
 * limiter and the controller configuration type. Each gets public-constructor and public-method
 * invocation.
 */
package com.vaadin.controlcenter.aot;

import io.javaoperatorsdk.operator.api.reconciler.ControllerConfiguration;
import io.javaoperatorsdk.operator.processing.event.rate.LinearRateLimiter;
import io.javaoperatorsdk.operator.processing.retry.GenericRetry;

import org.springframework.aot.hint.MemberCategory;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.aot.hint.TypeHint;
import org.springframework.aot.hint.TypeReference;

class JosdkRuntimeHints implements RuntimeHintsRegistrar {
    @Override
    public void registerHints(RuntimeHints hints, ClassLoader classLoader) {
        // All three types share one TypeHint, so a type added to this list gets both member
        // categories but no field or non-public access.
        hints.reflection().registerTypes(TypeReference.listOf(
                        GenericRetry.class,
                        LinearRateLimiter.class,
                        ControllerConfiguration.class
                ),
                TypeHint.builtWith(MemberCategory.INVOKE_PUBLIC_CONSTRUCTORS, MemberCategory.INVOKE_PUBLIC_METHODS));
    }
}
