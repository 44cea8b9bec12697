/*
 * Checks the layout shared by the views: its navigation entries and namespace selector, and a
 * header and breadcrumbs that follow the current view. It also checks that a search field appears
 * only on views that have one, that the user menu is built from the signed-in OIDC user, and the
 * dashboard's greeting.
 */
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
import com.vaadin.flow.component.avatar.Avatar;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.component.textfield.TextField;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;

class MainLayoutTest extends KaribuTest {

    @Test
    void layoutShowsNavigationNamespaceFieldAndTheViewsHeader() {
        UI.getCurrent().navigate(ClusterPodView.class);

        assertThat(_get(SideNav.class).getItems()).extracting(SideNavItem::getLabel)
                .containsExactly("Dashboard", "Cluster", "Applications");
        assertThat(_get(NamespaceComboBox.class).getId()).hasValue("namespace-field");
        assertThat(_get(NavigationHeader.class).getHeading().getText()).isEqualTo("Pods");
        // On the pods view the breadcrumb trail holds only the Cluster parent. Its text is read
        // from the item's whole element tree.
        assertThat(_find(BreadcrumbItem.class)).extracting(item -> item.getElement().getTextRecursively())
                .containsExactly("Cluster");
        // The pods view shows exactly one search field, and none is left once the dashboard is
        // shown.
        assertThat(_find(SearchField.class)).hasSize(1);

        UI.getCurrent().navigate(DashboardView.class);
        assertThat(_get(NavigationHeader.class).getHeading().getText()).isEqualTo("Dashboard");
        assertThat(_find(SearchField.class)).isEmpty();
    }

    @Test
    void signedInUserGetsAMenuWithTheirNameAndPictureAndLogout() {
        // Builds an ID token carrying the name and picture claims the user menu should show.
        var idToken = OidcIdToken.withTokenValue("token").subject("ada")
                .claim("name", "Ada Lovelace").claim("picture", "https://example.com/ada.png").build();
        // The authentication is set only around the reload, so the layout built during the reload
        // sees this user. The finally block clears it so no later test inherits it.
        SecurityContextHolder.getContext().setAuthentication(
                new OAuth2AuthenticationToken(new DefaultOidcUser(List.of(), idToken), List.of(), "oidc"));
        try {
            UI.getCurrent().getPage().reload();
        } finally {
            SecurityContextHolder.clearContext();
        }

        // The first item of the user-menu bar has the avatar as its first child and a sub-menu
        // with only Logout.
        MenuItem userItem = _get(MenuBar.class, spec -> spec.withId("user-menu")).getItems().get(0);
        var avatar = (Avatar) userItem.getChildren().findFirst().orElseThrow();
        assertThat(avatar.getName()).isEqualTo("Ada Lovelace");
        assertThat(avatar.getImage()).isEqualTo("https://example.com/ada.png");
        assertThat(userItem.getSubMenu().getItems()).extracting(MenuItem::getText).containsExactly("Logout");
    }

    @Test
    void dashboardSaysHelloToTheNameTyped() {
        UI.getCurrent().navigate(DashboardView.class);

        var dashboard = _get(DashboardView.class);
        // The name is typed with surrounding spaces, and the expected greeting has them trimmed.
        _get(dashboard, TextField.class).setValue(" Ada ");
        ButtonKt._click(_get(dashboard, Button.class));

        NotificationsKt.expectNotifications("Hello, Ada!");
    }
}
