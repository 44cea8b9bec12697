/*
 * A per-UI data provider of Secrets from the secret service, with name filtering, paging and
 * namespace-change refresh inherited from its base class.
 */
package com.vaadin.controlcenter.app.cluster.data;

import com.vaadin.controlcenter.app.cluster.services.secret.SecretService;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.Secret;

import org.springframework.stereotype.Component;

@UIScope
@Component
public class ClusterSecretProvider extends AbstractNamespaceDataProvider<Secret> {

	public ClusterSecretProvider(SecretService service) {
		super(service);
	}

}
