/*
 * Base lazy data provider for namespaced cluster resources, with the resource name as the text
 * filter. Every fetch and every count loads all resources through the service and filters them by
 * name in memory; paging is then applied to the matches. A NamespaceChangeEvent makes bound
 * components query again.
 */
package com.vaadin.controlcenter.app.cluster.data;

import com.vaadin.controlcenter.app.cluster.events.NamespaceChangeEvent;
import com.vaadin.controlcenter.app.cluster.services.ClusterResourceService;
import com.vaadin.controlcenter.app.cluster.services.MetadataFilter;
import com.vaadin.flow.data.provider.AbstractBackEndDataProvider;
import com.vaadin.flow.data.provider.Query;

import io.fabric8.kubernetes.api.model.HasMetadata;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;

public abstract class AbstractNamespaceDataProvider<T extends HasMetadata>
        extends AbstractBackEndDataProvider<T, String> {

	/**
	 * Transient, so it is left out of the serialized form of the provider.
	 */
	private final transient ClusterResourceService<T, ?, ?, MetadataFilter> service;

	protected AbstractNamespaceDataProvider(
	        ClusterResourceService<T, ?, ?, MetadataFilter> service) {
		this.service = service;
	}

	@EventListener
	public void onNamespaceChange(NamespaceChangeEvent event) {
		// refreshAll makes every bound component fetch and count again through the service.
		refreshAll();
	}

	@Override
	protected Stream<T> fetchFromBackEnd(Query<T, String> query) {
		var limit = query.getLimit();
		var offset = query.getOffset();
		var predicate = matchFilter(query, r -> r.getMetadata().getName());

		// The whole list is loaded for each page, and offset and limit apply after filtering. For
		// example, filter "web" with offset 10 and limit 5 yields matches 11 to 15.
		return service.find(MetadataFilter.all()) //
		        .filter(predicate) //
		        .skip(offset) //
		        .limit(limit);
	}

	@Override
	protected int sizeInBackEnd(Query<T, String> query) {
		var predicate = matchFilter(query, r -> r.getMetadata().getName());

		// Uses the same predicate as fetchFromBackEnd, so counts match pages, though each call
		// queries the service separately.
		return (int) service.find(MetadataFilter.all()) //
		        .filter(predicate) //
		        .count();
	}

	private Predicate<T> matchFilter(Query<T, String> query,
	        Function<T, String> mapper) {
		// A null, empty or whitespace-only filter matches everything; any other filter is stripped
		// and compared as a substring, ignoring case. For example, " Web " matches "my-webapp".
		Optional<String> filter = query.getFilter()
		        .filter(StringUtils::isNotBlank);
		return r -> filter.isEmpty() || filter.map(String::strip)
		        .filter(f -> StringUtils.containsIgnoreCase(mapper.apply(r), f))
		        .isPresent();
	}
}
