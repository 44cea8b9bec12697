/*
 * Contract for views that supply a component holding their actions.
 */
package com.vaadin.controlcenter.app.views;

import com.vaadin.flow.component.Component;

public interface HasActions {
    Component getActions();
}
