package com.vaadin.flow.component.board;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.dom.Element;

/**
 * Stand-in for the paid Vaadin Board component, which is not available here. It holds only what
 * the console calls and renders with plain div elements: each row lays its components out side by
 * side.
 */
@Tag(Tag.DIV)
public class Board extends Component {

    public Board() {
        getElement().getStyle().set("display", "flex").set("flex-direction", "column");
    }

    public void addRow(Component... components) {
        Element row = new Element(Tag.DIV);
        row.getStyle().set("display", "flex").set("flex-wrap", "wrap");
        for (Component component : components) {
            row.appendChild(component.getElement());
        }
        getElement().appendChild(row);
    }
}
