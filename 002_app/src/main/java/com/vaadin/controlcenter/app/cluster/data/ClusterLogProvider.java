/*
 * Lazy data provider of one container's log lines, selected through a pod and container filter.
 * Without a filter, or with a blank pod or container, it has no rows. Every fetch, count and
 * search reads the log again from the pod service, and getMatchingRowIndex locates the first line
 * containing some text, ignoring case.
 */
package com.vaadin.controlcenter.app.cluster.data;

import com.vaadin.controlcenter.app.cluster.services.pod.PodService;
import com.vaadin.flow.data.provider.AbstractBackEndDataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.spring.annotation.UIScope;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@UIScope
@Component
public class ClusterLogProvider extends AbstractBackEndDataProvider<String, ClusterLogProvider.LogFilter> {

	private final transient PodService service;

	public ClusterLogProvider(PodService service) {
		this.service = service;
	}

	/**
	 * @return the index of the first log line containing the query, or -1
	 *         if there is none
	 */
	public int getMatchingRowIndex(String pod, String container, String query) {
		// A blank pod, container or query gives -1 without reading the log.
		if (StringUtils.isAnyBlank(pod, container, query)) {
			return -1;
		}

		// try-with-resources closes the log stream once counting ends.
		try(var lines = service.getContainerLog(pod, container)) {
			var match = new AtomicBoolean();
			// getAndSet stores whether a match has been seen, including this line, and returns the
			// previous value, so the matching line is kept and the line after it stops the stream.
			// For example, with lines a, b, xq, c and query "q", three lines are kept, giving
			// index 2; if nothing matches, match stays false and -1 is returned.
			long index = lines
				.takeWhile(line -> !match.getAndSet(match.get() || StringUtils.containsIgnoreCase(line, query)))
				.count() - 1;
			return match.get() ? (int) index : -1;
		}
	}

	@Override
	protected Stream<String> fetchFromBackEnd(Query<String, LogFilter> query) {
		return getStream(query);
	}

	@Override
	protected int sizeInBackEnd(Query<String, LogFilter> query) {
		// Counting reads the entire log again.
		return (int) getStream(query).count();
	}

	private Stream<String> getStream(Query<String, LogFilter> query) {
		// With no filter the list is empty.
		if (query.getFilter().isEmpty()) {
			return Stream.empty();
		}

		int skip = query.getOffset();
		int limit = query.getLimit();

		LogFilter filter = query.getFilter().orElseThrow();
		String pod = filter.pod();
		String container = filter.container();

		if (StringUtils.isAnyBlank(pod, container)) {
			return Stream.empty();
		}

		// Offset and limit page through the freshly read log.
		return service.getContainerLog(pod, container)
		        .skip(skip).limit(limit);
	}

	public record LogFilter(String pod, String container) {
	}
}
