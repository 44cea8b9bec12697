package com.vaadin.controlcenter.app.views;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.controlcenter.app.cluster.components.NamespaceComboBox;
import com.vaadin.controlcenter.app.cluster.views.ClusterPodView;
import com.vaadin.controlcenter.app.components.breadcrumb.BreadcrumbItem;
import com.vaadin.controlcenter.app.components.header.NavigationHeader;
import com.vaadin.controlcenter.app.components.search.SearchField;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.Test;

class MainLayoutTest extends KaribuTest {

    @Test
    void layoutShowsNavigationNamespaceFieldAndTheViewsHeader() {
        UI.getCurrent().navigate(ClusterPodView.class);

        assertThat(_get(SideNav.class).getItems()).extracting(SideNavItem::getLabel)
                .containsExactly("Dashboard", "Cluster", "Applications");
        assertThat(_get(NamespaceComboBox.class).getId()).hasValue("namespace-field");
        assertThat(_get(NavigationHeader.class).getHeading().getText()).isEqualTo("Pods");
        assertThat(_find(BreadcrumbItem.class)).extracting(item -> item.getElement().getTextRecursively())
                .containsExactly("Cluster");
        assertThat(_find(SearchField.class)).hasSize(1);

        UI.getCurrent().navigate(DashboardView.class);
        assertThat(_get(NavigationHeader.class).getHeading().getText()).isEqualTo("Dashboard");
        assertThat(_find(SearchField.class)).isEmpty();
    }

    @Test
    void dashboardSaysHelloToTheNameTyped() {
        UI.getCurrent().navigate(DashboardView.class);

        var dashboard = _get(DashboardView.class);
        _get(dashboard, TextField.class).setValue(" Ada ");
        ButtonKt._click(_get(dashboard, Button.class));

        NotificationsKt.expectNotifications("Hello, Ada!");
    }
}
