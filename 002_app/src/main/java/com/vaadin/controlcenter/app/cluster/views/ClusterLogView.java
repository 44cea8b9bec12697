/*
 * Shows one container's log in a virtual list and highlights search matches. The route parameters
 * pod and container are read in beforeEnter and set as the ClusterLogProvider filter. A search
 * stores the query, refreshes the list so each line is re-rendered through highlightMatches, then
 * asks the provider for a matching row index and scrolls there. The page title is built from the
 * same pod and container fields.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.cluster.data.ClusterLogProvider;
import com.vaadin.controlcenter.app.views.SearchFieldObserver;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.virtuallist.VirtualList;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.NotFoundException;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

@Route(layout = ClusterLayout.class, value = "logs/:pod/:container")
@PermitAll
public class ClusterLogView
        extends VerticalLayout
        implements SearchFieldObserver, BeforeEnterObserver, HasDynamicTitle {

    /**
     * Filter-wrapped view of logProvider that the list reads through. logProvider itself is kept
     * for getMatchingRowIndex, which the wrapper does not offer.
     */
    private final ConfigurableFilterDataProvider<String, Void, ClusterLogProvider.LogFilter> dataProvider;
    private final ClusterLogProvider logProvider;
    private final VirtualList<String> logLines;
    /**
     * Current search text. It is null until the first search, which highlightMatches treats as no
     * highlighting.
     */
    private String query = null;
    /**
     * Set from the route in beforeEnter; used by the search lookup and the page title.
     */
    private String pod;
    private String container;


    public ClusterLogView(ClusterLogProvider dataProvider) {
        super.setPadding(false);
        super.setSpacing(false);
        this.logProvider = dataProvider;
        this.dataProvider = dataProvider.withConfigurableFilter();

        // Prepare components
        logLines = new VirtualList<>();
        // Each line is rendered as its own component so matches can be wrapped in mark elements.
        // Rendering reads the query field at that moment.
        logLines.setRenderer(new ComponentRenderer<>(
                this::highlightMatches));
        logLines.setDataProvider(this.dataProvider);
        logLines.addClassNames("logs");

        super.addAndExpand(logLines);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        var params = event.getRouteParameters();
        // A missing parameter raises NotFoundException, so navigation fails instead of opening a
        // view with no filter.
        pod = params.get("pod").orElseThrow(NotFoundException::new);
        container = params.get("container").orElseThrow(NotFoundException::new);
        dataProvider.setFilter(new ClusterLogProvider.LogFilter(pod, container));
    }

    @Override
    public void onSearchEvent(HasValue.ValueChangeEvent<String> searchEvent) {
        query = searchEvent.getValue();
        // Refresh first so visible lines re-render with the new query; the index lookup then runs
        // against the same pod and container.
        dataProvider.refreshAll();

        int index = logProvider.getMatchingRowIndex(pod, container, query);
        // Only a non-negative index scrolls; anything below zero leaves the scroll position as it
        // is.
        if (index >= 0) {
            logLines.scrollToIndex(index);
        }
    }

    @Override
    public String getPageTitle() {
        // Built from fields set in beforeEnter; if asked before that, pod and container print as
        // null.
        return "Logs for " + pod + " [" + container + "]";
    }

    /**
     * Splits the line into plain text and mark elements around every case-insensitive match.
     * Example: query "err" on "Error: err" gives mark "Err", text "or: ", mark "err", with no tail
     * because the last match ends the line. The pattern is rebuilt for every rendered line from
     * the current query.
     */
    Component highlightMatches(String line) {
        var root = new Div();

        int lastPos = 0;
        // Pattern.quote quotes the query, so regex characters in it, \E too, match literally.
        if (StringUtils.hasText(query)) {
            // Look for case-insensitive matches of query:
            Pattern p = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
            var m = p.matcher(line);
            while (m.find()) {
                // Add text preceding this match:
                if (m.start() > 0) {
                    // Adds the text from the previous match end up to this match. This is skipped
                    // only when the match starts the line.
                    root.add(line.substring(lastPos, m.start()));
                }
                // Wrap match with HTML-mark:
                var mark = new Element("mark");
                mark.setText(line.substring(m.start(), m.end()));
                root.getElement().appendChild(mark);
                // The next segment starts after this match, and find also continues from here, so
                // matches never overlap.
                lastPos = m.end();
            }
        }
        // An empty line adds nothing, leaving an empty Div.
        if (lastPos < line.length()) {
            // Add remaining text (or all text if there were no matches):
            root.add(line.substring(lastPos));
        }
        return root;
    }

}
