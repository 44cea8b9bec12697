/*
 * Gives namespaced access to apps/v1 Deployments through the client's typed apps().deployments()
 * accessor and adds a scale operation. The handle type RollableScalableResource is what exposes
 * scale, so resources() and the generic parameter must keep that type.
 */
package com.vaadin.controlcenter.app.cluster.services.deployment;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;

import org.springframework.stereotype.Service;

@Service
public class DeploymentService extends
        NamespacedResourceService<Deployment, DeploymentList, RollableScalableResource<Deployment>, MetadataFilter> {

    DeploymentService(KubernetesClient kubernetesClient,
                      NamespaceResolver namespaceResolver) {
        super(Deployment.class, DeploymentList.class, null, kubernetesClient,
                namespaceResolver);
    }

    @Override
    protected NonNamespaceOperation<Deployment, DeploymentList, RollableScalableResource<Deployment>> resources() {
        // The operation is rebuilt on every call, so it follows the namespace that getNamespace()
        // returns at that moment.
        return getClient().apps().deployments().inNamespace(getNamespace());
    }

    @Override
    public DeploymentService forNamespace(String namespace) {
        return new DeploymentService(getClient(), () -> namespace);
    }

    /**
     * Finds the deployment's handle through the inherited resource(...) and asks the API to set
     * its replica count. For example, replicas 0 removes all pods but keeps the Deployment.
     * Returns the Deployment that fabric8 hands back from scale.
     */
    public Deployment scale(Deployment deployment, int replicas) {
        return resource(deployment).scale(replicas);
    }
}
