/*
 * Shows the signed-in user's principal name as a heading, then a bulleted list of that user's
 * granted authority strings.
 */
package com.vaadin.controlcenter.example;

import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.spring.security.AuthenticationContext;

import jakarta.annotation.security.PermitAll;

import org.springframework.security.core.GrantedAuthority;

/**
 * Shows who is signed in and the authorities the starter gave them.
 */
@Route("")
@PermitAll
public class UserView extends VerticalLayout {

    public UserView(AuthenticationContext authenticationContext) {
        // When the authentication context has no principal name, the heading reads "Not signed in"
        // instead.
        add(new H2(authenticationContext.getPrincipalName().orElse("Not signed in")));
        var authorities = new UnorderedList();
        // Authorities are sorted as plain strings so the list has a fixed order, because the
        // starter's mapper hands them back in a set with no kept order; for example OIDC_USER,
        // ROLE_admin, SCOPE_openid.
        authenticationContext.getGrantedAuthorities().stream().map(GrantedAuthority::getAuthority).sorted()
                .forEach(authority -> authorities.add(new ListItem(authority)));
        // The list is added even when it has no items, so the heading is then followed by an empty
        // list.
        add(authorities);
    }
}
