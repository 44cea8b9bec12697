/*
 * Renders a custom cc-highlight element with a prefix slot, a central content block and a suffix
 * slot, where the content block stacks a heading, a value and a details area. Callers set the
 * heading and value as text and add their own components to prefix, details and suffix through the
 * HasComponents getters.
 */
package com.vaadin.controlcenter.app.components.highlight;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;

@Tag("cc-highlight")
@StyleSheet("./styles/components/highlight/highlight.css")
public class Highlight extends Component {

    private final Div prefix;
    private final Div content;
    private final H3 heading;
    private final Span value;
    private final Div details;
    private final Div suffix;

    public Highlight() {
        prefix = new Div();
        prefix.addClassName("highlight-prefix");

        content = new Div();
        content.addClassName("highlight-content");
        heading = new H3();
        heading.addClassName("highlight-heading");
        value = new Span();
        value.addClassName("highlight-value");
        details = new Div();
        details.addClassName("highlight-details");
        content.add(heading, value, details);

        suffix = new Div();
        suffix.addClassName("highlight-suffix");

        // Component has no add method of its own, so the three parts are attached as child
        // elements in this fixed order: prefix, content, suffix.
        getElement().appendChild(prefix.getElement(), content.getElement(), suffix.getElement());
    }

    public Highlight(String value) {
        this();
        setValue(value);
    }

    public Highlight(String heading, String value) {
        // The constructors chain from two arguments to one to none, so the layout is always built
        // before any text is set.
        this(value);
        setHeading(heading);
    }

    public HasComponents getPrefix() {
        return prefix;
    }

    public HasComponents getDetails() {
        return details;
    }

    public HasComponents getSuffix() {
        return suffix;
    }

    public void setHeading(String heading) {
        // Setting text replaces the heading's existing children, so repeated calls do not stack
        // headings.
        this.heading.setText(heading);
    }

    public String getHeading() {
        return heading.getText();
    }

    public void setValue(String value) {
        // Setting text replaces the value span's existing children in the same way.
        this.value.setText(value);
    }

    public String getValue() {
        return value.getText();
    }
}
