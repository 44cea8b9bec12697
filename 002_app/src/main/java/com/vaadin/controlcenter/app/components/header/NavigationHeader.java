/*
 * Lays out a page header whose top row holds an optional prefix and a column of breadcrumb,
 * heading and details, with tabs placed below the row. The heading itself holds the title followed
 * by an actions area. Each part gets a CSS class formed from the "navigation-header" base, such as
 * "navigation-header-title". Callers fill the parts through the getters rather than adding to the
 * header directly.
 */
package com.vaadin.controlcenter.app.components.header;

import com.vaadin.controlcenter.app.components.breadcrumb.Breadcrumb;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.tabs.Tabs;

@StyleSheet("./styles/components/header/navigation-header.css")
public class NavigationHeader extends Header implements HasTheme {

    final static String HEADER_CLASS = "navigation-header";
    final static String ROW_CLASS = HEADER_CLASS + "-row";
    final static String COLUMN_CLASS = HEADER_CLASS + "-column";
    final static String BREADCRUMB_CLASS = HEADER_CLASS + "-breadcrumb";
    final static String HEADING_CLASS = HEADER_CLASS + "-heading";
    final static String TITLE_CLASS = HEADER_CLASS + "-title";
    final static String ACTIONS_CLASS = HEADER_CLASS + "-actions";
    final static String DETAILS_CLASS = HEADER_CLASS + "-details";
    final static String TABS_CLASS = HEADER_CLASS + "-tabs";

    /**
     * The fields are created by their initializers before the constructor body runs, so the
     * constructor can style them and nest them right away.
     */
    private final FlexLayout row = new FlexLayout();
    private final FlexLayout column = new FlexLayout();
    private final Breadcrumb breadcrumb = new Breadcrumb();
    private final FlexLayout heading = new FlexLayout();
    private final H2 title = new H2();
    private final FlexLayout actions = new FlexLayout();
    private final FlexLayout details = new FlexLayout();
    private final Tabs tabs = new Tabs();

    private Component prefix;

    public NavigationHeader() {
        super.addClassName(HEADER_CLASS);
        row.addClassNames(ROW_CLASS);
        column.addClassName(COLUMN_CLASS);
        breadcrumb.addClassName(BREADCRUMB_CLASS);
        heading.addClassName(HEADING_CLASS);
        title.addClassName(TITLE_CLASS);
        actions.addClassName(ACTIONS_CLASS);
        details.addClassName(DETAILS_CLASS);
        tabs.addClassNames(TABS_CLASS);

        // Only the row and the tabs are direct children of the header, so the tabs always sit
        // below the whole row.
        super.add(row, tabs);

        row.add(column);
        column.add(breadcrumb, heading, details);
        heading.add(title, actions);
    }


    public NavigationHeader(String title) {
        this();
        // getHeading is final, which keeps this call from running an overriding method before a
        // subclass's own constructor has finished.
        getHeading().setText(title);
    }

    public Component getPrefix() {
        return prefix;
    }

    /**
     * Removes any previous prefix, then inserts the new one as the row's first child so it sits
     * before the column; passing null only clears it.
     */
    public void setPrefix(Component prefix) {
        if (this.prefix != null)
            this.prefix.removeFromParent();

        if (prefix != null)
            row.addComponentAsFirst(prefix);

        this.prefix = prefix;
    }

    public Breadcrumb getBreadcrumb() {
        return breadcrumb;
    }

    public final H2 getHeading() {
        return title;
    }

    public HasComponents getDetails() {
        return details;
    }

    public HasComponents getActions() {
        return actions;
    }

    public Tabs getTabs() {
        return tabs;
    }
}
