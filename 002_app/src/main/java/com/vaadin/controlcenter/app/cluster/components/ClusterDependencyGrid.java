/*
 * Grid of ClusterDependency rows with badge, status and install-button columns. When attached, or
 * when its data provider is replaced while attached, it starts a cluster watch for each
 * dependency, and each watch refreshes every row.
 */
package com.vaadin.controlcenter.app.cluster.components;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;

@StyleSheet("./styles/components/cluster/dependency-grid.css")
public class ClusterDependencyGrid extends Grid<ClusterDependency<?>> {

	private static final String CLASS_NAME = "dependency-grid";

	public ClusterDependencyGrid() {
		super.addClassName(CLASS_NAME);
		super.addThemeVariants(GridVariant.LUMO_NO_BORDER);
		super.setSelectionMode(SelectionMode.NONE);
		super.setAllRowsVisible(true);
		// The status column calls getStatus, which also shows or hides the install button, so each
		// refresh keeps the buttons in step.
		super.addComponentColumn(ClusterDependency::getStatusBadge);
		super.addColumn(ClusterDependency::getStatus);
		super.addComponentColumn(ClusterDependency::getInstallButton);

		super.addAttachListener(
		        event -> {
			        watchDependencies();
		        });
	}

	@Override
	public void setDataProvider(DataProvider<ClusterDependency<?>, ?> provider) {
		super.setDataProvider(provider);
		// When not attached, the attach listener starts the watches later.
		if (isAttached()) {
			watchDependencies();
		}
	}

	public boolean allDependenciesReady() {
		// Asks the cluster for every item's readiness; an empty provider counts as all ready,
		// because allMatch returns true.
		return getDataProvider().fetch(new Query<>())
		        .allMatch(ClusterDependency::isReady);
	}

	private void watchDependencies() {
		getDataProvider().fetch(new Query<>())
		        .forEach(this::watchDependency);
	}

	private void watchDependency(ClusterDependency<?> dependency) {
		// Must run on the UI thread where a current UI is set; the UI is captured so that watch
		// callbacks on other threads can reach it.
		final UI ui = UI.getCurrent();
		// The grid acts as the detach notifier, so every watch closes when the grid detaches.
		dependency.watch(ui, this, getDataProvider()::refreshAll);
	}
}
