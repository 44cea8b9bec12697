/*
 * Drives the secrets view and its SecretSidePanel: creating secrets from the action menu, editing
 * and deleting a selected one, and how values split between data and stringData. addData fills the
 * key, value and base64 fields and clicks add, so each call adds one entry. Ticked values end up
 * Base64-encoded in data and unticked ones stay as text in stringData. Save is enabled only once
 * the name is valid and the type's required keys are present. Each test starts on a freshly opened
 * view whose grid holds the fixture secret web-tls.
 */
package com.vaadin.controlcenter.app.cluster.views;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.vaadin.controlcenter.app.KaribuTest;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClusterSecretsViewTest extends KaribuTest {

    private SecretSidePanel panel;

    /**
     * _get fails unless exactly one component of the type has this id.
     */
    private static <T extends Component> T byId(Class<T> type, String id) {
        return _get(type, spec -> spec.withId(id));
    }

    private static void addData(String key, String value, boolean base64) {
        byId(TextField.class, "key-field").setValue(key);
        byId(PasswordField.class, "value-field").setValue(value);
        byId(Checkbox.class, "base64-check").setValue(base64);
        ButtonKt._click(byId(Button.class, "add-data-button"));
    }

    @SuppressWarnings("unchecked")
    private static Grid<Secret> grid() {
        // _find returns every grid under the view; the first is taken as the secrets grid.
        return _find(_get(ClusterSecretsView.class), Grid.class).get(0);
    }

    private static Secret stored(String name) {
        return CLIENT.secrets().inNamespace("default").withName(name).get();
    }

    @BeforeEach
    void openSecrets() {
        UI.getCurrent().navigate(ClusterSecretsView.class);
        panel = _get(SecretSidePanel.class);
    }

    @Test
    void newSecretIsSavedOnceItsNameIsValidAndItsTypesKeysAreThere() {
        ContextMenuKt._clickItemWithCaption(byId(MenuBar.class, "action-menu"), "New secret");
        assertThat(panel.isOpen()).isTrue();

        // Choosing basic-auth lists its two required keys at once, before any name is entered.
        byId(Select.class, "type").setValue("kubernetes.io/basic-auth");
        assertThat(byId(Paragraph.class, "required-types").getText())
                .isEqualTo("Missing required data fields: username, password");
        // Bad_Name is rejected, so saving stays disabled even though both required keys are
        // present.
        byId(TextField.class, "name").setValue("Bad_Name");
        addData("username", "alice", false);
        addData("password", "ab", true);
        assertThat(byId(Paragraph.class, "required-types").getText()).isEmpty();
        assertThat(byId(Button.class, "save-button").isEnabled()).isFalse();

        byId(TextField.class, "name").setValue("api-login");
        assertThat(byId(Button.class, "save-button").isEnabled()).isTrue();
        ButtonKt._click(byId(Button.class, "save-button"));

        assertThat(panel.isOpen()).isFalse();
        // The ticked password is stored encoded in data and the unticked username as text in
        // stringData; neither map holds the other's key.
        assertThat(stored("api-login").getData()).isEqualTo(Map.of("password", "YWI="));
        assertThat(stored("api-login").getStringData()).isEqualTo(Map.of("username", "alice"));
        // The fixture secret plus the new one.
        assertThat(GridKt._size(grid())).isEqualTo(2);
    }

    @Test
    void aNewSecretHoldsNoKeysOfTheSavedOrCancelledPanelBeforeIt() {
        ContextMenuKt._clickItemWithCaption(byId(MenuBar.class, "action-menu"), "New secret");
        byId(Select.class, "type").setValue("Opaque");
        byId(TextField.class, "name").setValue("first-one");
        addData("api-key", "top secret value", true);
        ButtonKt._click(byId(Button.class, "save-button"));

        // This panel gets a key and is cancelled; the next new secret must carry neither it nor
        // the first panel's api-key.
        ContextMenuKt._clickItemWithCaption(byId(MenuBar.class, "action-menu"), "New secret");
        addData("note", "hello", false);
        ButtonKt._click(byId(Button.class, "cancel-button"));

        ContextMenuKt._clickItemWithCaption(byId(MenuBar.class, "action-menu"), "New secret");
        byId(Select.class, "type").setValue("kubernetes.io/basic-auth");
        byId(TextField.class, "name").setValue("second-one");
        addData("username", "alice", false);
        addData("password", "s3cret", false);
        ButtonKt._click(byId(Button.class, "save-button"));

        // Only the last panel's two keys remain, and data is empty because neither value was
        // ticked.
        assertThat(stored("second-one").getStringData()).isEqualTo(Map.of("username", "alice", "password", "s3cret"));
        assertThat(stored("second-one").getData()).isEmpty();
    }

    @Test
    void selectedSecretIsEditedAndDeletedAfterConfirmation() {
        Grid<Secret> grid = grid();
        // Selecting a row opens the panel in edit mode with the name locked.
        grid.select(GridKt._get(grid, 0));
        assertThat(panel.isOpen()).isTrue();
        assertThat(panel.isEditing()).isTrue();
        assertThat(byId(TextField.class, "name").isReadOnly()).isTrue();

        // The added key joins the existing tls.crt and tls.key rather than replacing them.
        addData("ca.crt", "ca", true);
        ButtonKt._click(byId(Button.class, "save-button"));
        assertThat(stored("web-tls").getData()).containsKeys("tls.crt", "tls.key", "ca.crt");

        // Selected again so the panel is open on the saved secret before deleting.
        grid.select(GridKt._get(grid, 0));
        ButtonKt._click(byId(Button.class, "delete-button"));
        // Only after confirming is the secret removed and the grid emptied.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertThat(stored("web-tls")).isNull();
        assertThat(GridKt._size(grid)).isZero();
    }

    @Test
    void serviceAccountTokenWithItsStandardAnnotationLacksNothing() {
        // Created straight in the cluster, so the grid is refreshed before the secret can be
        // found; the account name exists only as an annotation.
        CLIENT.secrets().resource(new SecretBuilder().withNewMetadata().withName("builder-token")
                .addToAnnotations("kubernetes.io/service-account.name", "builder").endMetadata()
                .withType("kubernetes.io/service-account-token").build()).create();
        Grid<Secret> grid = grid();
        grid.getDataProvider().refreshAll();
        // All rows are fetched and filtered by name, so grid order does not matter.
        grid.select(GridKt._fetch(grid, 0, GridKt._size(grid)).stream()
                .filter(secret -> secret.getMetadata().getName().equals("builder-token")).findFirst().orElseThrow());

        assertThat(byId(Paragraph.class, "required-types").getText()).isEmpty();
        assertThat(byId(Button.class, "save-button").isEnabled()).isTrue();
    }

    @Test
    void newSecretAfterClosingTheSelectedOnesPanelIsANewOne() {
        Grid<Secret> grid = grid();
        grid.select(GridKt._get(grid, 0));
        // The close button is found inside the panel by its class.
        ButtonKt._click(_get(panel, Button.class, spec -> spec.withClasses("close-button")));

        ContextMenuKt._clickItemWithCaption(byId(MenuBar.class, "action-menu"), "New secret");

        // After closing the edited secret, a new one must leave edit mode and unlock the name.
        assertThat(panel.isEditing()).isFalse();
        assertThat(byId(TextField.class, "name").isReadOnly()).isFalse();
    }

    @Test
    void valuesAreEncodedOnlyWhenTheBoxIsTicked() {
        addData("token", "test", true);
        addData("note", "plain text", false);
        addData("pin", "1234", false);

        // getSecretFromForm builds the Secret from the form without saving, so the split can be
        // checked without a cluster call.
        Secret secret = panel.getSecretFromForm();
        // Only token was ticked, so data holds it alone; pin stays text although it looks numeric.
        assertThat(secret.getData()).isEqualTo(Map.of("token", "dGVzdA=="));
        assertThat(secret.getStringData()).isEqualTo(Map.of("note", "plain text", "pin", "1234"));
    }
}
