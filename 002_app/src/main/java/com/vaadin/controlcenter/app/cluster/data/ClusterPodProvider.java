/*
 * A per-UI data provider of Pods from the pod service, with name filtering, paging and
 * namespace-change refresh inherited from its base class.
 */
package com.vaadin.controlcenter.app.cluster.data;

import com.vaadin.controlcenter.app.cluster.services.pod.PodService;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.Pod;

import org.springframework.stereotype.Component;

@UIScope
@Component
public class ClusterPodProvider extends AbstractNamespaceDataProvider<Pod> {

	public ClusterPodProvider(PodService service) {
		super(service);
	}
}
