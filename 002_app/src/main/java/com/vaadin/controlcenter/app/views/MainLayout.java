/*
 * Builds the application shell: a drawer with the app name, the signed-in user's menu, side
 * navigation and a namespace picker, plus a navbar header shared by every view. After each
 * navigation the active view drives that header: its title, its own action components, whether the
 * shared search field is shown and wired to it, and a breadcrumb built from the route's parent
 * layouts. Choosing a namespace publishes a Spring application event instead of calling views
 * directly. Per-view actions and search listeners are dropped when that view detaches, so the
 * shared header carries nothing over from one view to the next.
 */
package com.vaadin.controlcenter.app.views;

import com.vaadin.controlcenter.app.applications.views.ApplicationsMainView;
import com.vaadin.controlcenter.app.applications.views.DiscoveryView;
import com.vaadin.controlcenter.app.cluster.components.NamespaceComboBox;
import com.vaadin.controlcenter.app.cluster.data.ClusterNamespaceProvider;
import com.vaadin.controlcenter.app.cluster.events.NamespaceChangeEvent;
import com.vaadin.controlcenter.app.cluster.views.ClusterDeploymentView;
import com.vaadin.controlcenter.app.cluster.views.ClusterMainView;
import com.vaadin.controlcenter.app.cluster.views.ClusterPodView;
import com.vaadin.controlcenter.app.cluster.views.ClusterReplicaSetView;
import com.vaadin.controlcenter.app.cluster.views.ClusterSecretsView;
import com.vaadin.controlcenter.app.cluster.views.ClusterServiceView;
import com.vaadin.controlcenter.app.cluster.views.ClusterVolumeView;
import com.vaadin.controlcenter.app.components.breadcrumb.Breadcrumb;
import com.vaadin.controlcenter.app.components.breadcrumb.BreadcrumbItem;
import com.vaadin.controlcenter.app.components.header.NavigationHeader;
import com.vaadin.controlcenter.app.components.search.SearchField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasElement;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.KeyNotifier;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.avatar.Avatar;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.Location;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.RoutePrefix;
import com.vaadin.flow.router.RouterLayout;
import com.vaadin.flow.router.internal.NavigationRouteTarget;
import com.vaadin.flow.server.RouteRegistry;
import com.vaadin.flow.shared.Registration;
import com.vaadin.flow.spring.security.AuthenticationContext;

import io.fabric8.kubernetes.api.model.Namespace;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.web.util.UriComponentsBuilder;
import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * The main view is a top-level placeholder for other views.
 */
@StyleSheet("./styles/views/main-layout.css")
public class MainLayout extends AppLayout implements AfterNavigationObserver, KeyNotifier {

    /**
     * Heading text shown at the top of the drawer.
     */
    private static final String APP_NAME = "Control Center";

    private final H1 appName = new H1();
    private final Header header = new Header();
    private final Footer footer = new Footer();
    private final Scroller scroller = new Scroller();
    private final SideNav nav = new SideNav();
    private final DrawerToggle toggle = new DrawerToggle();
    private final SearchField searchField = new SearchField();
    /**
     * Created in the constructor because it needs the namespace provider; its value changes are
     * turned into a NamespaceChangeEvent.
     */
    private final NamespaceComboBox namespaceField;

    /**
     * Navbar header whose heading, actions slot and breadcrumb are rewritten on every navigation
     * by afterNavigation.
     */
    private final NavigationHeader viewHeader = new NavigationHeader();

    private final MenuBar userMenu = new MenuBar();

    /**
     * Transient so Java serialization of the layout skips these Spring-supplied collaborators.
     */
    private final transient ApplicationEventPublisher eventPublisher;
    private final transient AuthenticationContext authenticationContext;

    /**
     * Creates the main layout.
     *
     * @param eventPublisher spring eventPublisher for UI events
     */
    public MainLayout(ApplicationEventPublisher eventPublisher, AuthenticationContext authenticationContext, ClusterNamespaceProvider namespaceProvider) {
        this.eventPublisher = eventPublisher;
        this.authenticationContext = authenticationContext;

        namespaceField = new NamespaceComboBox(namespaceProvider);

        // With the drawer as the primary section, the drawer spans the full height and the navbar
        // sits beside it.
        super.setPrimarySection(Section.DRAWER);

        // The fields above must be assigned first, since addDrawerContent reads
        // authenticationContext and namespaceField.
        addNavbarContent();
        addDrawerContent();
        createNavigation();

        userMenu.setId("user-menu");
        searchField.setId("search-field");
        namespaceField.setId("namespace-field");
    }

    private void addNavbarContent() {
        toggle.setAriaLabel("Menu toggle");
        // The drawer toggle sits as the header prefix, so the drawer can be reopened from the
        // navbar.
        viewHeader.setPrefix(toggle);

        // Added here as a starting point only; setupSearchField removes or re-adds it for each
        // view.
        viewHeader.getActions().add(searchField);

        // The true flag marks the header as touch-optimized, so AppLayout moves it to the bottom
        // on small touch screens.
        addToNavbar(true, viewHeader);
    }

    private void addDrawerContent() {
        appName.setText(APP_NAME);
        appName.addClassNames("text-l", "m-0");

        namespaceField.addValueChangeListener(this::onNamespaceChange);

        userMenu.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE);

        // The avatar menu is added only when the principal is an OidcUser; otherwise the header
        // holds the name and an empty menu bar.
        authenticationContext.getAuthenticatedUser(OidcUser.class).ifPresent(this::addUserMenu);

        header.add(appName, userMenu);

        scroller.setContent(nav);

        footer.add(namespaceField);

        addToDrawer(header, scroller, footer);
    }

    private void addUserMenu(OidcUser user) {
        Avatar userAvatar = new Avatar(user.getFullName());

        String picture = user.getPicture();

        // A null or blank picture leaves the avatar showing initials derived from the full name.
        if (StringUtils.isNotBlank(picture)) {
            userAvatar.setImage(picture);
        }

        // The avatar is the top-level item, and Logout lives in its submenu.
        SubMenu avatarMenu = userMenu.addItem(userAvatar).getSubMenu();
        avatarMenu.addItem("Logout", this::logout);
    }

    /**
     * The click event is unused; the parameter only matches the menu item listener signature.
     */
    private void logout(ClickEvent<MenuItem> clickEvent) {
        authenticationContext.logout();
    }

    private void onNamespaceChange(HasValue.ValueChangeEvent<Namespace> event) {
        // A cleared field publishes nothing, so the UI keeps its namespace.
        if (event.getValue() == null) {
            return;
        }
        // Only the namespace's metadata name is published, not the Namespace object.
        String namespaceName = event.getValue().getMetadata().getName();

        NamespaceChangeEvent namespaceEvent = new NamespaceChangeEvent(this, namespaceName);
        // Publishing through Spring lets any listener react without this layout knowing which
        // views care.
        eventPublisher.publishEvent(namespaceEvent);
    }

    /**
     * Child items make their parent an expandable group, and the addItem order is the display
     * order.
     */
    private void createNavigation() {
        // Dashboard
        var dashboardNavItem = new SideNavItem("Dashboard", DashboardView.class, LineAwesomeIcon.HOME_SOLID.create());
        nav.addItem(dashboardNavItem);

        // Cluster + submenu items
        var clusterNavItem = new SideNavItem("Cluster", ClusterMainView.class, LineAwesomeIcon.CLOUD_SOLID.create());

        var clusterPodsNavItem = new SideNavItem("Pods", ClusterPodView.class, LineAwesomeIcon.CUBE_SOLID.create());
        var clusterServicesNavItem = new SideNavItem("Services", ClusterServiceView.class, LineAwesomeIcon.COGS_SOLID.create());
        var clusterVolumesNavItem = new SideNavItem("Volumes", ClusterVolumeView.class, LineAwesomeIcon.DATABASE_SOLID.create());
        var clusterDeploymentsNavItem = new SideNavItem("Deployments", ClusterDeploymentView.class, LineAwesomeIcon.CLOUD_UPLOAD_ALT_SOLID.create());
        var clusterReplicaSetNavItem = new SideNavItem("Replica Sets", ClusterReplicaSetView.class, LineAwesomeIcon.CUBES_SOLID.create());
        var clusterSecrets = new SideNavItem("Secrets", ClusterSecretsView.class, LineAwesomeIcon.KEY_SOLID.create());

        clusterNavItem.addItem(clusterPodsNavItem);
        clusterNavItem.addItem(clusterServicesNavItem);
        clusterNavItem.addItem(clusterVolumesNavItem);
        clusterNavItem.addItem(clusterDeploymentsNavItem);
        clusterNavItem.addItem(clusterReplicaSetNavItem);
        clusterNavItem.addItem(clusterSecrets);

        nav.addItem(clusterNavItem);

        // Applications + submenu items
        var applicationsNavItem = new SideNavItem("Applications", ApplicationsMainView.class, LineAwesomeIcon.BOXES_SOLID.create());

        var discoveryNavItem = new SideNavItem("Discovery", DiscoveryView.class, LineAwesomeIcon.SEARCH_SOLID.create());

        applicationsNavItem.addItem(discoveryNavItem);

        nav.addItem(applicationsNavItem);
    }

    private String getPageTitle(HasElement content) {
        if (content instanceof HasDynamicTitle hasDynamicTitle) {
            return hasDynamicTitle.getPageTitle();
        }

        if (content.getClass().isAnnotationPresent(PageTitle.class)) {
            return content.getClass().getAnnotation(PageTitle.class).value();
        }

        return "";
    }

    private void setupTitle(Component content) {
        String currentPageTitle = getPageTitle(content);
        viewHeader.getHeading().setText(currentPageTitle);
    }

    private void setupActions(Component content) {
        if (content instanceof HasActions hasActions) {
            Component actions = hasActions.getActions();
            // Added first so the view's actions appear before the search field in the same slot.
            viewHeader.getActions().addComponentAsFirst(actions);

            // Without this, each navigation would leave the previous view's actions in the shared
            // header.
            content.addDetachListener(event -> actions.removeFromParent());
        }
    }

    private void setupSearchField(Component content) {
        // Cleared on every navigation so text typed for one view does not carry into the next.
        searchField.clear();

        if (content instanceof SearchFieldObserver searchFieldObserver) {
            // Re-adding puts the field back after an earlier removal and keeps it last among the
            // actions.
            viewHeader.getActions().add(searchField);

            Registration registration = searchField.addValueChangeListener(searchFieldObserver::onSearchEvent);

            // Removing the registration on detach stops a departed view from receiving search
            // events.
            content.addDetachListener(event -> registration.remove());
        } else {
            // Views that do not observe search show no search field.
            searchField.removeFromParent();
        }
    }

    private void setupBreadcrumb(RouteRegistry registry, Location location) {
        Breadcrumb breadcrumb = viewHeader.getBreadcrumb();
        // The breadcrumb is rebuilt from scratch on every navigation.
        breadcrumb.removeAll();

        String path = location.getPath();

        // The current path is resolved to its route target so its parent layouts can be walked
        // from last to first.
        NavigationRouteTarget target = registry.getNavigationRouteTarget(path);
        // we'd like to build the breadcrumb in reverse order
        List<Class<? extends RouterLayout>> layouts = target.getRouteTarget().getParentLayouts();

        UriComponentsBuilder builder = UriComponentsBuilder.newInstance();

        // The builder keeps its segments across iterations, so each prefix extends the one before;
        // for prefixes "cluster" then "pods", the paths are "cluster" and then "cluster/pods".
        for (int i = layouts.size() - 1; i >= 0; i--) {
            Class<? extends RouterLayout> layout = layouts.get(i);

            // A layout without a prefix adds no path segment and no crumb.
            if (!layout.isAnnotationPresent(RoutePrefix.class)) {
                continue;
            }

            String prefix = layout.getAnnotation(RoutePrefix.class).value();
            // build() gives a path with a leading slash such as "/cluster", and substring(1) turns
            // it into "cluster" before the registry lookup.
            String layoutPath = builder.pathSegment(prefix).build().toString().substring(1);

            NavigationRouteTarget navigationTarget = registry.getNavigationRouteTarget(layoutPath);
            Class<? extends Component> targetClass = navigationTarget.getRouteTarget().getTarget();

            // The prefix is already in the builder at this point, so deeper crumbs still get the
            // full path even when this level has no titled target.
            if (!targetClass.isAnnotationPresent(PageTitle.class)) {
                continue;
            }

            String title = targetClass.getAnnotation(PageTitle.class).value();
            // The crumb links to the resolved target class with the route parameters taken from
            // its path.
            BreadcrumbItem breadcrumbItem = new BreadcrumbItem(
                    title,
                    targetClass,
                    navigationTarget.getRouteParameters());

            breadcrumb.add(breadcrumbItem);
        }
    }

    @Override
    public void afterNavigation(AfterNavigationEvent event) {
        // The first element of the active chain is the navigation target itself, so header setup
        // works from the view and not from a layout.
        Component content = (Component) event.getActiveChain().get(0);

        setupTitle(content);
        setupActions(content);
        setupSearchField(content);
        // The breadcrumb is resolved through the router's registry using the path just navigated
        // to.
        setupBreadcrumb(event.getSource().getRegistry(), event.getLocation());
    }
}
