/*
 * Renders a badge as a span carrying the "badge" theme, holding an optional icon and an optional
 * text label; variants from BadgeVariant are applied through HasThemeVariant on top of that base
 * theme.
 */
package com.vaadin.controlcenter.app.components.badge;

import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.shared.HasThemeVariant;

public class Badge extends Composite<Span> implements HasThemeVariant<BadgeVariant> {

    public Badge() {
        // Passing two nulls still goes through build, so an empty badge keeps the "badge" theme
        // but has no children.
        this(null, null);
    }

    public Badge(String text) {
        build(text, null);
    }

    public Badge(String text, Icon icon) {
        build(text, icon);
    }

    private void build(String text, Icon icon) {
        getElement().getThemeList().add("badge");

        // The icon is added before the text span, so with both given the icon always comes first.
        if (icon != null) {
            getContent().add(icon);
        }

        if (text != null) {
            getContent().add(new Span(text));
        }
    }
}
