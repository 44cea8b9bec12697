/*
 * Lists the badge theme variants, each holding the theme name that HasThemeVariant appends next to
 * the base "badge" theme.
 */
package com.vaadin.controlcenter.app.components.badge;

import com.vaadin.flow.component.shared.ThemeVariant;

public enum BadgeVariant implements ThemeVariant {

    LUMO_CONTRAST("contrast"),
    LUMO_PRIMARY("primary"),
    LUMO_SUCCESS("success"),
    LUMO_ERROR("error"),
    LUMO_PILL("pill");

    private final String variant;
    BadgeVariant(String variant) {
        this.variant = variant;
    }

    @Override
    public String getVariantName() {
        // Returns the lowercase theme string, for example "pill" for LUMO_PILL.
        return variant;
    }
}
