/*
 * Wires up namespace resolution as Spring beans. A cluster-level resolver comes from the
 * Kubernetes client when the app runs on Kubernetes; otherwise a resolver fixed to "default" is
 * registered, provided no other resolver bean exists. The cluster resolver's namespace is read
 * once when the primary Vaadin-aware resolver is built, and again each time a UI-scoped strategy
 * is created. Those values are snapshots: each UI and the fallback then keep their own namespace.
 */
package com.vaadin.controlcenter.app.cluster;

import com.vaadin.controlcenter.app.cluster.services.AtomicNamespaceResolverStrategy;
import com.vaadin.controlcenter.app.cluster.services.InheritableThreadLocalNamespaceResolverStrategy;
import com.vaadin.controlcenter.app.cluster.services.KubernetesNamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolverStrategy;
import com.vaadin.controlcenter.app.cluster.services.VaadinAwareNamespaceResolver;

import io.fabric8.kubernetes.client.KubernetesClient;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnCloudPlatform;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.cloud.CloudPlatform;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@AutoConfiguration
public class ClusterConfiguration {

	/**
	 * Namespace of the fallback resolver, used when no Kubernetes-backed resolver is registered.
	 */
	private static final String DEFAULT_NAMESPACE = "default";
	/**
	 * Shared qualifier of the two alternative cluster resolvers, so their consumers pick up
	 * whichever one was registered.
	 */
	private static final String CLUSTER_RESOLVER = "cluster";
	/**
	 * Serves both as the bean name of the UI-scoped strategy and as the qualifier that injects it.
	 */
	private static final String UI_STRATEGY = "uiNamespaceResolverStrategy";

	private final KubernetesClient kubernetesClient;

	public ClusterConfiguration(KubernetesClient kubernetesClient) {
		this.kubernetesClient = kubernetesClient;
	}

	@Bean
	@Qualifier(CLUSTER_RESOLVER)
	@ConditionalOnCloudPlatform(CloudPlatform.KUBERNETES)
	NamespaceResolver kubernetesNamespaceResolver() {
		// Registered only when Spring Boot detects a Kubernetes platform.
		return new KubernetesNamespaceResolver(kubernetesClient);
	}

	@Bean
	@Qualifier(CLUSTER_RESOLVER)
	@ConditionalOnMissingBean
	NamespaceResolver defaultNamespaceResolver() {
		// The strategy is reachable only through this method reference, so nothing can change its
		// namespace and this resolver always answers "default".
		return new InheritableThreadLocalNamespaceResolverStrategy(
				DEFAULT_NAMESPACE)::getNamespace;
	}

	/**
	 * The resolver the services get: each UI keeps its own namespace, starting from the one the
	 * resolver above gives, which calls made outside any UI, such as watch callbacks, keep using.
	 */
	@Bean
	@Primary
	VaadinAwareNamespaceResolver vaadinAwareNamespaceResolver(
			@Qualifier(UI_STRATEGY) NamespaceResolverStrategy uiScopedStrategy,
			@Qualifier(CLUSTER_RESOLVER) NamespaceResolver clusterResolver) {
		// The cluster namespace is read here, once, at bean creation, so later answers of the
		// cluster resolver do not reach this fallback strategy.
		return new VaadinAwareNamespaceResolver(uiScopedStrategy,
				new InheritableThreadLocalNamespaceResolverStrategy(clusterResolver.resolveNamespace()));
	}

	/**
	 * Behind a scoped proxy: outside a UI, a call raises the ScopeNotActiveException that the
	 * resolver answers with its fallback.
	 */
	@Bean(UI_STRATEGY)
	@Scope(value = "vaadin-ui", proxyMode = ScopedProxyMode.INTERFACES)
	NamespaceResolverStrategy uiNamespaceResolverStrategy(
			@Qualifier(CLUSTER_RESOLVER) NamespaceResolver clusterResolver) {
		// Each new UI gets its own atomic strategy, holding the cluster namespace as it is when
		// the UI scope creates the bean.
		return new AtomicNamespaceResolverStrategy(clusterResolver.resolveNamespace());
	}
}
