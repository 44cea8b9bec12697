/*
 * Builds and creates Kubernetes networking/v1 Ingress objects through the fabric8 client, as a
 * Spring service. resources() scopes every operation to the namespace returned by getNamespace()
 * at the time of the call, and forNamespace yields a copy pinned to one fixed namespace.
 * createIngress assembles a single-host, single-path Ingress with TLS and hands it to the
 * inherited create, returning whatever that call returns.
 */
package com.vaadin.controlcenter.app.cluster.services.ingress;

import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.controlcenter.app.cluster.services.NamespaceResolver;
import com.vaadin.controlcenter.app.cluster.services.NamespacedResourceService;

import io.fabric8.kubernetes.api.model.networking.v1.Ingress;
import io.fabric8.kubernetes.api.model.networking.v1.IngressBuilder;
import io.fabric8.kubernetes.api.model.networking.v1.IngressList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;

import org.springframework.stereotype.Service;

@Service
public class IngressService extends NamespacedResourceService<Ingress, IngressList, Resource<Ingress>, MetadataFilter> {

    IngressService(KubernetesClient client, NamespaceResolver namespaceResolver) {
        super(Ingress.class, IngressList.class, null, client, namespaceResolver);
    }

    /**
     * Resolved fresh on each call, so the namespace is not captured once at construction, and a
     * service from forNamespace always targets its given namespace.
     */
    @Override
    protected NonNamespaceOperation<Ingress, IngressList, Resource<Ingress>> resources() {
        return getClient()
                .network().v1()
                .ingresses()
                .inNamespace(getNamespace());
    }

    @Override
    public IngressService forNamespace(String namespace) {
        // The lambda acts as the NamespaceResolver and returns the same string every time, so
        // forNamespace("team-a") always works in "team-a" and leaves this instance untouched.
        return new IngressService(getClient(), () -> namespace);
    }
    
    public Ingress createIngress(String name, String host, String path, String serviceName, int servicePort, String tlsSecretName, String ingressClassName) {
        // The TLS block and the rule share the same host, so the certificate in tlsSecretName
        // covers the routed host. The nginx annotations tell the controller to reach the backend
        // over HTTPS and to use an 8k proxy buffer. With the Prefix path type, path "/" matches
        // every request to the host, and "/app" matches "/app" and "/app/x" but not "/apps".
        Ingress ingress = new IngressBuilder()
            .withNewMetadata()
                .withName(name)
                .addToAnnotations("nginx.ingress.kubernetes.io/backend-protocol", "HTTPS")
                .addToAnnotations("nginx.ingress.kubernetes.io/proxy-buffer-size", "8k")
            .endMetadata()
            .withNewSpec()
                .withIngressClassName(ingressClassName)
                .addNewTl()
                    .withHosts(host)
                    .withSecretName(tlsSecretName)
                .endTl()
                .addNewRule()
                    .withHost(host)
                    .withNewHttp()
                        .addNewPath()
                            .withPath(path)
                            .withPathType("Prefix")
                            .withNewBackend()
                                .withNewService()
                                    .withName(serviceName)
                                    .withNewPort()
                                        .withNumber(servicePort)
                                    .endPort()
                                .endService()
                            .endBackend()
                        .endPath()
                    .endHttp()
                .endRule()
            .endSpec()
            .build();
        return create(ingress);
    }

    
}
