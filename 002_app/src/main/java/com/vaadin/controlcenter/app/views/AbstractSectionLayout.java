/*
 * Full-size router layout without padding that hosts nested section views.
 */
package com.vaadin.controlcenter.app.views;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.RouterLayout;

public abstract class AbstractSectionLayout extends VerticalLayout
        implements RouterLayout {

    protected AbstractSectionLayout() {
        setPadding(false);
        setSizeFull();
    }
}
