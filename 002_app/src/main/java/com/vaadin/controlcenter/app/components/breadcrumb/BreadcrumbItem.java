/*
 * Builds one breadcrumb entry as a list item wrapping a router link, and marks the link as the
 * current page after each navigation when it matches the new location.
 */
package com.vaadin.controlcenter.app.components.breadcrumb;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.RouteParameters;
import com.vaadin.flow.router.RouterLink;

public class BreadcrumbItem extends ListItem implements AfterNavigationObserver {

    private final RouterLink link;

    public BreadcrumbItem(String text,
            Class<? extends Component> navigationTarget) {
        this(new RouterLink(text, navigationTarget));
    }

    public BreadcrumbItem(String text,
            Class<? extends Component> navigationTarget,
            RouteParameters parameters) {
        this(new RouterLink(text, navigationTarget, parameters));
    }

    public BreadcrumbItem(RouterLink link) {
        this.link = link;
        super.add(link);
    }

    @Override
    public void afterNavigation(AfterNavigationEvent event) {
        // Only the first path segment is compared, so a link with href "users" is marked on
        // "users/5", while a link with href "users/5" never matches, since its first segment is
        // just "users".
        if (link.getHref().equals(event.getLocation().getFirstSegment())) {
            link.getElement().setAttribute("aria-current", "page");
        } else {
            link.getElement().removeAttribute("aria-current");
        }
    }
}
