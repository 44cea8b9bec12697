/*
 * Checks filtering and paging of a namespace data provider through ClusterPodProvider. It runs
 * over the pods of the default namespace, which the assertions show to be two.
 */
package com.vaadin.controlcenter.app.cluster.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.controlcenter.app.cluster.services.pod.PodService;
import com.vaadin.flow.data.provider.Query;

import io.fabric8.kubernetes.api.model.Pod;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AbstractNamespaceDataProviderTest extends KaribuTest {

    @Autowired
    private PodService podService;

    /**
     * Only offset, limit and filter are set; the sort orders and in-memory comparator are null.
     */
    private static Query<Pod, String> query(int offset, int limit, String filter) {
        return new Query<>(offset, limit, null, null, filter);
    }

    @Test
    void filterIsAStrippedCaseInsensitivePartOfTheName() {
        var provider = new ClusterPodProvider(podService);

        // ' ORK ' matches one pod after trimming and ignoring case, while blank or null filters
        // keep both.
        assertThat(provider.size(query(0, 50, " ORK "))).isEqualTo(1);
        assertThat(provider.size(query(0, 50, "-1"))).isEqualTo(2);
        assertThat(provider.size(query(0, 50, "shop"))).isZero();
        assertThat(provider.size(query(0, 50, "  "))).isEqualTo(2);
        assertThat(provider.size(query(0, 50, null))).isEqualTo(2);
    }

    @Test
    void pagesIndexIntoTheFilteredList() {
        var provider = new ClusterPodProvider(podService);

        // Offset 1 and limit 1 over the two names containing -1 return the second, worker-1; an
        // offset past the filtered size gives an empty page.
        assertThat(provider.fetch(query(1, 1, "-1"))).extracting(pod -> pod.getMetadata().getName())
                .containsExactly("worker-1");
        assertThat(provider.fetch(query(1, 5, "web"))).isEmpty();
    }
}
