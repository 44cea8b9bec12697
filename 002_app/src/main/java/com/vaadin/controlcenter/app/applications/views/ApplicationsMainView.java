/*
 * Empty Board shown at the bare apps route, titled Applications, and open to any authenticated
 * user.
 */
package com.vaadin.controlcenter.app.applications.views;

import com.vaadin.flow.component.board.Board;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

@Route(layout = ApplicationsLayout.class, value = "")
@PermitAll
@PageTitle("Applications")
public class ApplicationsMainView extends Board {

}
