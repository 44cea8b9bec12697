/*
 * Opens the log view for container app of pod web-1 and checks its heading, its line count and how
 * search terms are highlighted. marked flattens what highlightMatches returns, writing text nodes
 * as they are and each highlighted element in brackets, so one string can be compared.
 * ClusterLogProvider is also asked directly for the first line matching a query.
 */
package com.vaadin.controlcenter.app.cluster.views;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.controlcenter.app.cluster.data.ClusterLogProvider;
import com.vaadin.controlcenter.app.cluster.services.pod.PodService;
import com.vaadin.controlcenter.app.components.header.NavigationHeader;
import com.vaadin.controlcenter.app.components.search.SearchField;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.virtuallist.VirtualList;
import com.vaadin.flow.router.RouteParameters;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ClusterLogViewTest extends KaribuTest {

    @Autowired
    private PodService podService;

    private ClusterLogView open() {
        UI.getCurrent().navigate(ClusterLogView.class, new RouteParameters(Map.of("pod", "web-1", "container", "app")));
        return _get(ClusterLogView.class);
    }

    private static String marked(ClusterLogView view, String line) {
        return view.highlightMatches(line).getElement().getChildren()
                .map(child -> child.isTextNode() ? child.getText() : "[" + child.getText() + "]")
                .reduce("", String::concat);
    }

    @Test
    void showsTheContainersLogAndHighlightsWhatIsSearched() {
        var view = open();
        assertThat(_get(NavigationHeader.class).getHeading().getText()).isEqualTo("Logs for web-1 [app]");
        // Four lines are read for this container from the logs directory KaribuTest supplies.
        assertThat(GridKt._size(_get(VirtualList.class).getDataCommunicator())).isEqualTo(4);

        _get(SearchField.class).setValue("payment");
        assertThat(marked(view, "ERROR payment failed")).isEqualTo("ERROR [payment] failed");

        // A blank search highlights nothing, so the line comes back as plain text.
        _get(SearchField.class).setValue("   ");
        assertThat(marked(view, "ERROR payment failed")).isEqualTo("ERROR payment failed");
    }

    @Test
    void highlightingIsCaseInsensitiveAndTakesTheQueryLiterally() {
        var view = open();
        _get(SearchField.class).setValue("a.b");

        // The dot is matched literally, so aXb stays plain, and A.B is marked despite its case.
        assertThat(marked(view, "xa.b A.B aXb")).isEqualTo("x[a.b] [A.B] aXb");

        _get(SearchField.class).setValue("C:\\Each");
        // The backslash is also taken literally, and the letters' case is ignored.
        assertThat(marked(view, "dir c:\\each")).isEqualTo("dir [c:\\each]");
        // An empty line yields no children at all.
        assertThat(view.highlightMatches("").getElement().getChildCount()).isZero();
    }

    @Test
    void matchingRowIsTheFirstLineContainingTheQuery() {
        var logProvider = new ClusterLogProvider(podService);
        // Matching ignores case; no match gives -1, and a blank query counts as no match.
        assertThat(logProvider.getMatchingRowIndex("web-1", "app", "PAYMENT")).isEqualTo(2);
        assertThat(logProvider.getMatchingRowIndex("web-1", "app", "timeout")).isEqualTo(-1);
        assertThat(logProvider.getMatchingRowIndex("web-1", "app", " ")).isEqualTo(-1);
    }
}
