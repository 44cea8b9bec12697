/*
 * Builds a search text field with a magnifier icon in front, a clear button and lazy value-change
 * events. The field can be focused with Meta+K. While a Vaadin session is current at construction,
 * holding the Meta key swaps the placeholder for the platform's shortcut text. Key-up or blur
 * restores "Search".
 */
package com.vaadin.controlcenter.app.components.search;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.VaadinSession;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class SearchField extends TextField {
	private static final String PLACEHOLDER = "Search";
	private static final String SHORTCUT_MAC = "⌘🅺";
	private static final String SHORTCUT_WINDOWS = "⊞🅺"; 
	
	public SearchField() {
		compose();
	}

	private void compose() {
		SvgIcon searchFieldIcon = LineAwesomeIcon.SEARCH_SOLID.create();
		searchFieldIcon.addClassName("icon-s");
		
		setPrefixComponent(searchFieldIcon);
		
		// Registers Meta+K as a shortcut that moves focus into this field.
		addFocusShortcut(Key.KEY_K, KeyModifier.META);
		
		// The session is read once, at construction. Without a current session no key or blur
		// listeners are added, and the placeholder stays "Search".
		VaadinSession session = VaadinSession.getCurrent();
		if (session != null) {
			// Show the platform's focus shortcut while the meta key is held down
			addKeyDownListener(Key.META,
				keyEvent -> {
					// The browser details come from the captured session each time Meta is
					// pressed, so the text matches the client's operating system.
					if (session.getBrowser().isMacOSX()) {
						setPlaceholder(SHORTCUT_MAC);
					} else {
						setPlaceholder(SHORTCUT_WINDOWS);
					}
				});
			
			addKeyUpListener(Key.META,
				keyEvent -> {
					setPlaceholder(PLACEHOLDER);
				});
			
			// Blur also restores the placeholder, because a key-up that happens after focus has
			// left would not reach this field's key-up listener.
			addBlurListener(
				blurEvent -> {
					setPlaceholder(PLACEHOLDER);
				});
		}
		
		setPlaceholder(PLACEHOLDER);
		setClearButtonVisible(true);
		// LAZY sends value changes after typing pauses, not on every keystroke.
		setValueChangeMode(ValueChangeMode.LAZY);
	}
}
