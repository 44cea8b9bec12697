/*
 * Contributes Spring AOT reflection hints for the Fabric8 Kubernetes client. The client
 * implementation class gets public-constructor access. Model classes are found by scanning the
 * classpath while hints are registered, and each gets binding hints.
 */
package com.vaadin.controlcenter.aot;

import io.fabric8.kubernetes.api.model.KubernetesResource;
import io.fabric8.kubernetes.client.impl.KubernetesClientImpl;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import org.springframework.aot.hint.BindingReflectionHintsRegistrar;
import org.springframework.aot.hint.MemberCategory;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.aot.hint.TypeHint;
import org.springframework.aot.hint.TypeReference;

public class Fabric8RuntimeHints implements RuntimeHintsRegistrar {

    private final BindingReflectionHintsRegistrar hintsRegistrar = new BindingReflectionHintsRegistrar();

    /**
     * Package-private, so only code in this package can create the registrar directly, even though
     * the class is public.
     */
    Fabric8RuntimeHints() {
    }

    @Override
    public void registerHints(RuntimeHints hints, ClassLoader classLoader) {
        // This call registers only public-constructor invocation for the client implementation,
        // with no method or field access.
        hints.reflection().registerTypes(TypeReference.listOf(
                        KubernetesClientImpl.class
                ),
                TypeHint.builtWith(MemberCategory.INVOKE_PUBLIC_CONSTRUCTORS));
        // acceptPackages also covers subpackages, so model classes nested deeper in the package
        // tree are scanned too.
        ClassGraph graph = new ClassGraph()
                .acceptPackages("io.fabric8.kubernetes.api.model");
        // Register binding hints for every Kubernetes model resource type
        try (ScanResult scan = graph.scan()) {
            Class<?>[] types = scan.getClassesImplementing(KubernetesResource.class)
                    .stream().map(ClassInfo::loadClass)
                    .toArray(Class<?>[]::new);
            // Binding hints cover each type and the property types reachable from it.
            hintsRegistrar.registerReflectionHints(hints.reflection(), types);
        }
    }

}
