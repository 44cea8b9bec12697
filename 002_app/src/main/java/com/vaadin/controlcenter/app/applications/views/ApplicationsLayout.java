/*
 * Section layout for the "apps" route prefix, nested inside MainLayout, so child views resolve
 * under apps/ paths.
 */
package com.vaadin.controlcenter.app.applications.views;

import com.vaadin.controlcenter.app.views.AbstractSectionLayout;
import com.vaadin.controlcenter.app.views.MainLayout;
import com.vaadin.flow.router.ParentLayout;
import com.vaadin.flow.router.RoutePrefix;

@RoutePrefix("apps")
@ParentLayout(MainLayout.class)
public class ApplicationsLayout extends AbstractSectionLayout {

}
