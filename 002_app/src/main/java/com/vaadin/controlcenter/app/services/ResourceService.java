/*
 * Generic contract for finding by filter, fetching by id, creating, updating and deleting
 * resources of type T.
 */
package com.vaadin.controlcenter.app.services;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

public interface ResourceService<T, I, F> {

    Stream<T> find(F filter);

    Optional<T> get(I id);

    T create(T obj);

    T update(I id, Consumer<T> setup);

    T update(I id, UnaryOperator<T> modify);

    void delete(T obj);
}
