/*
 * Gives namespaced access to ConfigMaps and adds no operations beyond those the base class offers.
 * It overrides resources() so that operations go through the client's typed configMaps() accessor.
 * The namespace used is whichever one getNamespace() reports.
 */
package com.vaadin.controlcenter.app.cluster.services.configmap;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.springframework.stereotype.Service;

@Service
public class ConfigMapService extends
        NamespacedResourceService<ConfigMap, ConfigMapList, Resource<ConfigMap>, MetadataFilter> {


    ConfigMapService(KubernetesClient kubernetesClient,
                     NamespaceResolver namespaceResolver) {
        // The concrete ConfigMapList class matches the list type parameter.
        super(ConfigMap.class, ConfigMapList.class, null, kubernetesClient,
                namespaceResolver);
    }

    @Override
    protected NonNamespaceOperation<ConfigMap, ConfigMapList, Resource<ConfigMap>> resources() {
        // The operation is built afresh on each call rather than cached, so every call uses the
        // namespace that getNamespace() reports at that moment.
        return getClient().configMaps().inNamespace(getNamespace());
    }

    @Override
    public ConfigMapService forNamespace(String namespace) {
        return new ConfigMapService(getClient(), () -> namespace);
    }
}
