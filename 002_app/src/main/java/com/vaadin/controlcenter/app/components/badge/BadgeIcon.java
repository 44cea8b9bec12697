/*
 * Wraps a bare icon as a badge by making the icon itself the composite's content and giving it the
 * "badge" theme, with no extra span.
 */
package com.vaadin.controlcenter.app.components.badge;

import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.shared.HasThemeVariant;

public class BadgeIcon extends Composite<Icon> implements HasThemeVariant<BadgeVariant> {

    private final Icon icon;
    public BadgeIcon(Icon icon) {
        // The field must be set before build(), because getElement() there creates the content
        // through initContent, which returns this field.
        this.icon = icon;
        build();
    }

    @Override
    protected Icon initContent() {
        return icon;
    }

    private void build() {
        getElement().getThemeList().add("badge");
    }
}
