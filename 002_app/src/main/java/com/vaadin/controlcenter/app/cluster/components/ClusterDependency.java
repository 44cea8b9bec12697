/*
 * Models one cluster resource the app needs, shown as a grid row with a status badge, a status
 * text and an Install button that runs a supplied command. The installing flag is shared between
 * the click listener and both status getters. getStatus also updates the button: it hides it once
 * the resource is ready and shows it again when the resource is neither ready nor being installed,
 * so rendering the status keeps the button in step. watch() ties a cluster watch to a UI and
 * closes that watch when the given component detaches.
 */
package com.vaadin.controlcenter.app.cluster.components;

import com.vaadin.controlcenter.app.components.badge.BadgeIcon;
import com.vaadin.controlcenter.app.components.badge.BadgeVariant;
import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.theme.lumo.LumoIcon;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.WatcherException;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.dsl.Watchable;

import java.io.Serializable;
import java.util.Objects;

public class ClusterDependency<T extends HasMetadata> implements Serializable {

	/**
	 * Transient, so it is left out of the serialized form and would be null in a deserialized
	 * copy.
	 */
	private final transient Watchable<T> resource;
	private final String description;
	private final Button button;
	/**
	 * Set by a click and cleared only by getStatus once the resource is ready.
	 */
	private boolean installing;

	public ClusterDependency(Watchable<T> resource, String description,
	        Command installCommand) {
		Objects.requireNonNull(resource, "Resource cannot be null");
		Objects.requireNonNull(description, "Description cannot be null");
		Objects.requireNonNull(installCommand,
		        "Install command cannot be null");

		this.resource = resource;
		this.description = description;

		button = new Button("Install", LumoIcon.DOWNLOAD.create());
		button.addThemeVariants(ButtonVariant.LUMO_ICON,
		        ButtonVariant.LUMO_TERTIARY_INLINE);
		// The installing flag is set before the command runs, so a refresh during the install shows
		// "being installed".
		button.addClickListener(event -> {
			installing = true;
			installCommand.execute();
		});
		// Disabling on click stops a second click from running the install command twice;
		// getStatus re-enables the button when the resource is neither ready nor installing.
		button.setDisableOnClick(true);
	}

	public String getStatus() {
		// Readiness is checked first, so a finished install wins over the installing flag.
		if (isReady()) {
			installing = false;
			button.setVisible(false);
			return description + " is installed";
		} else if (installing) {
			return description + " is being installed";
		} else {
			button.setEnabled(true);
			button.setVisible(true);
			return description + " is not installed";
		}
	}

	/**
	 * Reads the installing flag but never clears it, and builds a new badge on every call.
	 */
	public BadgeIcon getStatusBadge() {
		if (isReady()) {
			var badge = new BadgeIcon(LumoIcon.CHECKMARK.create());
			badge.addThemeVariants(BadgeVariant.LUMO_SUCCESS);
			return badge;

		} else if (installing) {
			return new BadgeIcon(LumoIcon.CLOCK.create());

		} else {
			var badge = new BadgeIcon(LumoIcon.CROSS.create());
			badge.addThemeVariants(BadgeVariant.LUMO_ERROR);
			return badge;
		}
	}

	public Button getInstallButton() {
		return button;
	}

	@SuppressWarnings("unchecked") // Kubernetes generics hell
	public boolean isReady() {
		// For a list or filtered watchable, every matched resource must be ready; an empty match
		// yields false through orElse. For example, ready states true and false reduce to false.
		if (resource instanceof FilterWatchListDeletable) {
			var r = (FilterWatchListDeletable<T, ?, Resource<T>>) resource;
			return r.resources().map(Resource::isReady)
			        .reduce(Boolean::logicalAnd).orElse(false);

		} else if (resource instanceof Resource<?> r) {
			return r.isReady();

		} else {
			// Any other kind of watchable is treated as not ready.
			return false;
		}
	}

	public void watch(UI ui, DetachNotifier detachNotifier, Command command) {
		Objects.requireNonNull(ui, "UI cannot be null");
		Objects.requireNonNull(detachNotifier,
		        "Detach notifier cannot be null");
		Objects.requireNonNull(command, "Command cannot be null");

		// Watch events arrive off the UI thread, so the command runs through ui.access under the
		// session lock; the action and the resource are ignored, and every event triggers the
		// command.
		var watch = resource.watch(new Watcher<T>() {
			@Override
			public void eventReceived(Action action, T resource) {
				ui.access(command);
			}

			@Override
			public void onClose(WatcherException cause) {
			}
		});

		// Each call opens a new watch, and that watch is closed once the notifier detaches, so it
		// stops calling into a UI that is gone.
		detachNotifier.addDetachListener(
		        event -> watch
		                .close());
	}
}
