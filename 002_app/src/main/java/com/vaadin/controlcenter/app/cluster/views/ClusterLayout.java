/*
 * Cluster section layout nested in MainLayout; views that use it get routes under the "cluster"
 * prefix.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.views.AbstractSectionLayout;
import com.vaadin.controlcenter.app.views.MainLayout;
import com.vaadin.flow.router.ParentLayout;
import com.vaadin.flow.router.RoutePrefix;

@RoutePrefix("cluster")
@ParentLayout(MainLayout.class)
public class ClusterLayout extends AbstractSectionLayout {}
