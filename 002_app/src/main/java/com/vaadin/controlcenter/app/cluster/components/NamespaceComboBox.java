/*
 * Combo box for choosing a Kubernetes namespace. Its items come from the namespace data provider,
 * and each is labelled by its metadata name. While attached, it registers a meta+J focus shortcut.
 * It also shows a platform-specific shortcut hint as the placeholder while the meta key is held,
 * and restores the normal placeholder on key up or blur. All four registrations are created in
 * onAttach and removed in onDetach, so re-attaching does not stack listeners.
 */
package com.vaadin.controlcenter.app.cluster.components;

import com.vaadin.controlcenter.app.cluster.data.ClusterNamespaceProvider;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyDownEvent;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.KeyNotifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.shared.Registration;

import io.fabric8.kubernetes.api.model.Namespace;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class NamespaceComboBox extends ComboBox<Namespace>
        implements KeyNotifier {

	/**
	 * Restored on meta key up and on blur after the shortcut hint has been shown.
	 */
	private static final String PLACEHOLDER = "Select namespace";
	/**
	 * Shortcut hint shown when the session's browser reports macOS.
	 */
	private static final String SHORTCUT_MAC = "\u2318\ud83c\udd39";
	/**
	 * Shortcut hint shown for every other browser.
	 */
	private static final String SHORTCUT_WINDOWS = "\u229e\ud83c\udd39";

	/**
	 * These stay null until the first attach, and onDetach relies on onAttach having set them.
	 */
	private Registration shortcutRegistration;
	private Registration keyDownRegistration;
	private Registration keyUpRegistration;
	private Registration blurRegistration;

	public NamespaceComboBox(ClusterNamespaceProvider namespaceProvider) {
		SvgIcon namespaceFieldIcon = LineAwesomeIcon.GLOBE_SOLID.create();
		namespaceFieldIcon.addClassName("icon-s");
		super.setPrefixComponent(namespaceFieldIcon);
		super.setPlaceholder(PLACEHOLDER);
		// Text typed into the combo reaches the provider as its String filter, which matches names
		// case-insensitively.
		super.setItems(namespaceProvider);
		super.setItemLabelGenerator(
		        namespace -> getNamespaceName(namespace));
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// short-cut for Mac: ⌘ (command) + J
		// short-cut for Windows: Windows + J
		shortcutRegistration = addFocusShortcut(Key.KEY_J, KeyModifier.META);

		// hint to user about possibility of `metaKey` + `J` shortcut
		keyDownRegistration = addKeyDownListener(Key.META,
		        event -> showShortcuts(event));
		keyUpRegistration = addKeyUpListener(Key.META,
		        event -> showPlaceholder(event));
		blurRegistration = addBlurListener(
		        event -> showPlaceholder(event));
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// Listeners are removed before the superclass detach logic runs.
		shortcutRegistration.remove();
		keyDownRegistration.remove();
		keyUpRegistration.remove();
		blurRegistration.remove();
		super.onDetach(detachEvent);
	}

	private void showShortcuts(KeyDownEvent event) {
		// If the component is no longer attached to a UI, the optional is empty and the
		// placeholder stays as it is.
		event.getSource().getUI().map(UI::getSession).ifPresent(session -> {
			if (session.getBrowser().isMacOSX()) {
				setPlaceholder(NamespaceComboBox.SHORTCUT_MAC);
			} else {
				setPlaceholder(NamespaceComboBox.SHORTCUT_WINDOWS);
			}
		});
	}

	private void showPlaceholder(ComponentEvent<?> event) {
		setPlaceholder(PLACEHOLDER);
	}

	private String getNamespaceName(Namespace namespace) {
		return namespace.getMetadata().getName();
	}
}
