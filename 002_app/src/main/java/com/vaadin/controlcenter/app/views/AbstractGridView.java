/*
 * Vertical layout filled by a borderless grid whose data provider is wrapped to accept a String
 * filter. Subclasses define columns in setupGrid and change the filter through getDataProvider.
 */
package com.vaadin.controlcenter.app.views;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;

public abstract class AbstractGridView<T> extends VerticalLayout {

    private final Grid<T> grid;
    private final ConfigurableFilterDataProvider<T, Void, String> dataProvider;

    protected AbstractGridView(DataProvider<T, String> dataProvider) {
        setPadding(false);
        setSpacing(false);

        this.dataProvider = dataProvider.withConfigurableFilter();

        grid = new Grid<>(this.dataProvider);
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);

        // Runs from this constructor before subclass field initializers, so implementations must
        // not rely on their own instance fields.
        setupGrid(grid);

        addAndExpand(grid);
    }

    protected ConfigurableFilterDataProvider<T, Void, String> getDataProvider() {
        return dataProvider;
    }

    protected abstract void setupGrid(Grid<T> grid);
}
