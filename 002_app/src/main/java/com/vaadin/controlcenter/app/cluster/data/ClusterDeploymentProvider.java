/*
 * A per-UI data provider of Deployments from the deployment service, with name filtering, paging
 * and namespace-change refresh inherited from its base class.
 */
package com.vaadin.controlcenter.app.cluster.data;

import com.vaadin.controlcenter.app.cluster.services.deployment.DeploymentService;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import org.springframework.stereotype.Component;

@UIScope
@Component
public class ClusterDeploymentProvider
        extends AbstractNamespaceDataProvider<Deployment> {

	public ClusterDeploymentProvider(DeploymentService service) {
		super(service);
	}
}
