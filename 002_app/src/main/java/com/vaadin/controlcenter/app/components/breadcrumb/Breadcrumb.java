/*
 * Renders a breadcrumb as a labelled nav element around a single ordered list; items are added to
 * and removed from that list rather than the nav itself.
 */
package com.vaadin.controlcenter.app.components.breadcrumb;

import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.Nav;
import com.vaadin.flow.component.html.OrderedList;

@StyleSheet("./styles/components/breadcrumb/breadcrumb.css")
public class Breadcrumb extends Nav {

    private final OrderedList list;

    public Breadcrumb() {
        addClassName("breadcrumb");
        setAriaLabel("Breadcrumb");
        list = new OrderedList();
        list.addClassNames("flex", "text-s", "list-none", "m-0", "p-0");
        // super.add is used because this class's add takes only BreadcrumbItem and sends items to
        // the list, not the nav.
        super.add(list);
    }

    public Breadcrumb(BreadcrumbItem... items) {
        this();
        list.add(items);
    }

    public void add(BreadcrumbItem... items) {
        list.add(items);
    }

    public void remove(BreadcrumbItem... items) {
        list.remove(items);
    }

    public void removeAll() {
        list.removeAll();
    }
}
