package com.vaadin.controlcenter.app.cluster;

import com.vaadin.controlcenter.app.cluster.services.InheritableThreadLocalNamespaceResolverStrategy;
import com.vaadin.controlcenter.app.cluster.services.KubernetesNamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;

import io.fabric8.kubernetes.client.KubernetesClient;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnCloudPlatform;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.cloud.CloudPlatform;
import org.springframework.context.annotation.Bean;

/**
 * Registers the namespace resolver beans.
 */
@AutoConfiguration
public class ClusterConfiguration {

	private static final String DEFAULT_NAMESPACE = "default";

	private final KubernetesClient kubernetesClient;

	public ClusterConfiguration(KubernetesClient kubernetesClient) {
		this.kubernetesClient = kubernetesClient;
	}

	/**
	 * Only on Kubernetes. It is declared before the fallback so the missing-bean check on the
	 * fallback can see it.
	 */
	@Bean
	@ConditionalOnCloudPlatform(CloudPlatform.KUBERNETES)
	NamespaceResolver kubernetesNamespaceResolver() {
		return new KubernetesNamespaceResolver(kubernetesClient);
	}

	/**
	 * Fallback used only when no other NamespaceResolver bean exists. It resolves from an
	 * inheritable thread local that starts at "default".
	 */
	@Bean
	@ConditionalOnMissingBean
	NamespaceResolver defaultNamespaceResolver() {
		return new InheritableThreadLocalNamespaceResolverStrategy(
				DEFAULT_NAMESPACE)::getNamespace;
	}
}
