/*
 * A per-UI data provider of PersistentVolumes from the persistent-volume service, with name
 * filtering, paging and namespace-change refresh inherited from its base class.
 */
package com.vaadin.controlcenter.app.cluster.data;

import com.vaadin.controlcenter.app.cluster.services.persistentvolume.PersistentVolumeService;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.PersistentVolume;

import org.springframework.stereotype.Component;

@UIScope
@Component
public class ClusterVolumeProvider
        extends AbstractNamespaceDataProvider<PersistentVolume> {

	public ClusterVolumeProvider(PersistentVolumeService service) {
		super(service);
	}
}
