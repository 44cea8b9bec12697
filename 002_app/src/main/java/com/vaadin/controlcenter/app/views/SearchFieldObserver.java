/*
 * Views implement this to get search field changes; MainLayout wires and unwires each one.
 */
package com.vaadin.controlcenter.app.views;

import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.HasValue;

public interface SearchFieldObserver extends DetachNotifier {

    void onSearchEvent(HasValue.ValueChangeEvent<String> event);
}
