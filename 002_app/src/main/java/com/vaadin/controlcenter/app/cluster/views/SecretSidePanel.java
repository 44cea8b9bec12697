/*
 * Provides a side panel for creating, editing and deleting a Kubernetes Secret. A Binder holds the
 * Secret being edited and binds its name and type fields. A separate ordered map holds the
 * key/value entries shown in the grid, and getSecretFromForm copies those entries into the bound
 * Secret whenever the Save button is refreshed or a save runs. Saving creates or updates the
 * secret through SecretService. After a successful save or a confirmed delete, the panel closes,
 * resets through clear, and then runs the registered listeners in the order they were added.
 */
package com.vaadin.controlcenter.app.cluster.views;

import com.vaadin.controlcenter.app.cluster.data.SecretDataValidator;
import com.vaadin.controlcenter.app.cluster.services.secret.SecretService;
import com.vaadin.controlcenter.app.components.notification.NotificationWithActions;
import com.vaadin.controlcenter.app.components.sidepanel.SidePanel;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.vaadin.lineawesome.LineAwesomeIcon;

final class SecretSidePanel extends SidePanel {

    /**
     * Requires an alphanumeric first character, optionally followed by up to 61 characters from
     * [a-z0-9-.] and an alphanumeric last character, so a name is at most 1 + 61 + 1 = 63
     * characters. For example, "a" and "my.secret-1" match, while "-abc" and "abc-" do not.
     */
    private static final String SECRET_REGEX = "[a-z0-9](?:[a-z0-9\\-.]{0,61}[a-z0-9])?";

    private final TextField nameField;
    private final Select<String> typeSelect;
    private final Paragraph requiredDataKeysParagraph;
    private final Grid<Map.Entry<String, String>> dataGrid;
    private final Binder<Secret> binder;
    private TextField keyField;
    private PasswordField valueField;
    private Checkbox base64Check;
    /**
     * The working copy of the secret's entries, which backs the grid; its insertion order is the
     * order of the grid rows.
     */
    private final LinkedHashMap<String, String> data;
    private final Button saveButton;
    private final Button deleteButton;
    /**
     * Chooses between update and create in saveSecret, and sets the header and Delete button
     * through setEditing.
     */
    private boolean editing;

    private final transient List<Runnable> saveListeners = new LinkedList<>();
    private final transient List<Runnable> deleteListeners = new LinkedList<>();
    private final transient SecretService secretService;

    SecretSidePanel(SecretService secretService) {
        super(
                "Create new secret",
                "Kubernetes secrets are a secure and centralized way to store sensitive information, such as API keys or passwords, within a Kubernetes cluster. These secrets can be referenced by applications running in the cluster, providing a standardized and more secure method for managing sensitive data."
        );
        this.secretService = secretService;
        // Entries typed here are only merged into the bound Secret by getSecretFromForm; the map
        // itself is what the grid and the remove buttons work on.
        this.data = new LinkedHashMap<>(2);
        this.binder = new Binder<>();
        var content = getContentSection();

        this.nameField = new TextField("Name");
        this.nameField.setWidthFull();
        this.nameField.setId("name");
        // 63 is also the longest string SECRET_REGEX accepts, so the length limit and the
        // validator agree.
        this.nameField.setMaxLength(63);
        this.binder.forField(nameField)
                .asRequired("This field is required.")
                .withValidator(
                        name -> name.matches(SECRET_REGEX),
                        "A secret name must consist of lowercase alphanumeric characters, '-' or '.', " +
                                "and must start and end with an alphanumeric character"
                )
                .bind(
                        secret -> secret.getMetadata().getName(),
                        (secret, value) -> secret.getMetadata().setName(value)
                );
        this.typeSelect = createTypeSelect();
        this.binder.forField(typeSelect)
                .asRequired("Type is a required field.")
                .bind(
                        secret -> secret.getType(),
                        (secret, value) -> secret.setType(value)
                );
        var typeAndName = new HorizontalLayout(typeSelect, nameField);
        typeAndName.setWidthFull();

        content.add(typeAndName);

        this.requiredDataKeysParagraph = new Paragraph();
        this.requiredDataKeysParagraph.setId("required-types");
        this.requiredDataKeysParagraph.addClassNames("text-warning", "text-s");
        content.add(requiredDataKeysParagraph);

        // The provider wraps the live entry set of data, so refreshAll shows additions and
        // removals without setting items again.
        var dataProvider = new ListDataProvider<>(this.data.entrySet());
        this.dataGrid = new Grid<>();
        this.dataGrid.setId("data-grid");
        this.dataGrid.setHeight(300, Unit.PIXELS);
        this.dataGrid.addColumn(Map.Entry::getKey).setHeader("Key");
        this.dataGrid.addColumn(
                new ComponentRenderer<Button, Map.Entry<String, String>>(
                        entry -> {
                            var removeButton = new Button("Remove");
                            removeButton.addThemeVariants(
                                    ButtonVariant.LUMO_TERTIARY,
                                    ButtonVariant.LUMO_ERROR
                            );
                            removeButton.addClickListener(
                                    event -> {
                                        // getSecretFromForm only adds keys to the bean, so the key
                                        // must be dropped from both of the bean's maps too.
                                        // Otherwise it would stay in the Secret that gets saved.
                                        data.remove(entry.getKey());
                                        var boundSecret = getSecretFromForm();
                                        boundSecret.getStringData().remove(entry.getKey());
                                        boundSecret.getData().remove(entry.getKey());
                                        dataProvider.refreshAll();
                                        updateRequiredDataKeysParagraph(binder.getBean().getType());
                                        refreshSaveButton();
                                    }
                            );
                            return removeButton;
                        }
                )
        ).setHeader("Actions");

        this.dataGrid.setItems(dataProvider);

        var dataSection = createDataSection();
        content.add(dataSection);

        this.saveButton = new Button("Save");
        this.saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        this.saveButton.setId("save-button");
        // Starts disabled; refreshSaveButton enables it only once the form and the data checks
        // both pass.
        this.saveButton.setEnabled(false);
        this.saveButton.addClickListener(
                event -> {
                    var secretSaved = saveSecret();
                    if (secretSaved) {
                        close();
                        clear();
                        // Listeners run after clear, so they see a reset panel.
                        this.saveListeners.forEach(Runnable::run);
                    }
                }
        );
        var cancelButton = new Button("Cancel");
        cancelButton.setId("cancel-button");
        cancelButton.addClickListener(
                event -> {
                    close();
                    clear();
                }
        );
        this.deleteButton = new Button("Delete");
        this.deleteButton.setId("delete-button");
        this.deleteButton.addThemeVariants(
                ButtonVariant.LUMO_PRIMARY,
                ButtonVariant.LUMO_ERROR
        );
        this.deleteButton.setVisible(false);
        this.deleteButton.addClickListener(
                event -> {
                    var secret = getSecretFromForm();
                    var confirmDialog = createDeleteConfirmDialog(secret);
                    confirmDialog.open();
                }
        );
        var footerButtons = new HorizontalLayout(
                new HorizontalLayout(saveButton, cancelButton),
                deleteButton
        );
        footerButtons.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        footerButtons.setSpacing(false);
        getFooterSection().add(footerButtons);

        // Every change in validation status re-evaluates the Save button, which also copies the
        // current entries into the bean.
        this.binder.addStatusChangeListener(
                statusChange -> refreshSaveButton()
        );
        // An empty metadata object is needed because the name field's getter and setter
        // dereference getMetadata().
        this.binder.setBean(new SecretBuilder().withNewMetadata().endMetadata().build());
    }

    /**
     * Both the bound fields and the data keys required for the chosen type must pass.
     * getSecretFromForm is called here for its result, but it also writes the entries into the
     * bean as a side effect.
     */
    private void refreshSaveButton() {
        var formIsValid = binder.isValid();
        var validator = new SecretDataValidator();
        var dataIsValid = validator.getMissingData(getSecretFromForm()).isEmpty();
        saveButton.setEnabled(formIsValid && dataIsValid);
    }

    private Select<String> createTypeSelect() {
        var newTypeSelect = new Select<String>();
        newTypeSelect.setId("type");
        newTypeSelect.setLabel("Type");
        newTypeSelect.setWidthFull();
        newTypeSelect.setItems(
                SecretDataValidator.TYPE_OPAQUE,
                SecretDataValidator.TYPE_SERVICE_ACCOUNT_TOKEN,
                SecretDataValidator.TYPE_DOCKER_CFG,
                SecretDataValidator.TYPE_DOCKER_CONFIG_JSON,
                SecretDataValidator.TYPE_BASIC_AUTH,
                SecretDataValidator.TYPE_SSH_AUTH,
                SecretDataValidator.TYPE_TLS,
                SecretDataValidator.TYPE_BOOTSTRAP_TOKEN
        );
        // Updates the hint as soon as the user picks a type, before any data is added.
        newTypeSelect.addValueChangeListener(
                event -> updateRequiredDataKeysParagraph(event.getValue())
        );
        return newTypeSelect;
    }

    /**
     * A null type, as on a fresh bean, leaves the paragraph unchanged.
     */
    void updateRequiredDataKeysParagraph(String newType) {
        if (newType == null) {
            return;
        }
        var boundSecret = getSecretFromForm();
        // The type comes from the argument and is not read from the bean, so the check does not
        // depend on whether the binder has already written the new value. The metadata is copied
        // too, as service account tokens are checked against its annotations.
        var secret = new SecretBuilder()
                .withMetadata(boundSecret.getMetadata())
                .withType(newType)
                .withData(boundSecret.getData())
                .withStringData(boundSecret.getStringData())
                .build();
        var validator = new SecretDataValidator();
        var missingData = validator.getMissingData(secret);
        // For example, if the validator returns ["a", "b"] for a non-token type, the text becomes
        // "Missing required data fields: a, b".
        if (missingData.isEmpty()) {
            this.requiredDataKeysParagraph.setText("");
        } else {
            // For service account tokens, the missing items are annotation names rather than data
            // keys, so the wording differs.
            if (newType.equals(SecretDataValidator.TYPE_SERVICE_ACCOUNT_TOKEN)) {
                this.requiredDataKeysParagraph.setText("Missing required annotation fields: " + String.join(", ", missingData));
            } else {
                this.requiredDataKeysParagraph.setText("Missing required data fields: " + String.join(", ", missingData));
            }
        }
    }

    private Div createDataSection() {
        var dataSection = new Div();
        dataSection.add(new H3("Secret data"));
        dataSection.addClassNames("border", "p-m");
        this.keyField = new TextField("Key");
        this.keyField.setId("key-field");
        this.valueField = new PasswordField("Value");
        this.valueField.setId("value-field");
        this.base64Check = new Checkbox("Encode in Base64");
        this.base64Check.setId("base64-check");
        this.base64Check.addClassName("self-center");
        var dataFieldsLayout = new HorizontalLayout(keyField, valueField);
        dataSection.add(dataFieldsLayout);

        var addDataButton = new Button("Add data", LineAwesomeIcon.PLUS_SOLID.create());
        addDataButton.setId("add-data-button");
        addDataButton.addClickListener(
                event -> {
                    final var key = keyField.getValue();
                    final var value = valueField.getValue();
                    final boolean encodeInBase64 = base64Check.getValue();
                    // Keys already in data, including those loaded from an edited secret, count as
                    // existing. A duplicate key is ignored without any message, and nothing is
                    // cleared.
                    final boolean existingKey = data.containsKey(key);
                    if (!key.isBlank() && !existingKey && !value.isBlank()) {
                        if (encodeInBase64) {
                            // The value is encoded as UTF-8 bytes, so "ab" is stored as "YWI=". It
                            // also goes to the bean's data map, which marks it as encoded.
                            data.put(key, Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
                            binder.getBean().getData().put(key, data.get(key));
                        } else {
                            // Plain values stay only in data; getSecretFromForm later routes them
                            // to stringData because their key is absent from the bean's data map.
                            data.put(key, value);
                        }
                        dataGrid.getDataProvider().refreshAll();
                        keyField.clear();
                        valueField.clear();
                        // The hint and the Save state depend on which keys are present, so both
                        // are recomputed after each addition.
                        updateRequiredDataKeysParagraph(binder.getBean().getType());
                        refreshSaveButton();
                    }
                }
        );
        dataSection.add(new HorizontalLayout(addDataButton, base64Check));
        dataSection.add(dataGrid);
        return dataSection;
    }

    /**
     * Captures the Secret at the moment Delete is clicked. Only confirming deletes the secret;
     * cancelling just closes the dialog and leaves the panel open.
     */
    private ConfirmDialog createDeleteConfirmDialog(Secret secret) {
        var confirmDelete = new ConfirmDialog();
        confirmDelete.setHeader("Confirm deletion of Secret");
        var content = new Paragraph();
        content.add("Are you sure you want to delete secret ");
        var secretName = new Span(secret.getMetadata().getName());
        secretName.addClassName("font-bold");
        content.add(secretName);
        content.add("?");
        confirmDelete.setText(content);
        confirmDelete.setConfirmButtonTheme("primary error");
        confirmDelete.setCancelable(true);
        confirmDelete.addConfirmListener(
                event -> {
                    secretService.delete(secret);
                    close();
                    clear();
                    // Delete listeners run after the panel is closed and cleared, in the same
                    // order as for save.
                    this.deleteListeners.forEach(Runnable::run);
                }
        );
        return confirmDelete;
    }

    /**
     * Returns the bound bean itself, modified in place, not a copy. Entries removed from data are
     * not removed here; the remove button handles that.
     */
    Secret getSecretFromForm() {
        var secret = this.binder.getBean();
        // Values encoded when added or loaded from the secret's data go to data, everything else
        // to stringData
        this.data.forEach(
                (k, v) -> {
                    // A key counts as encoded only if the bean's data map already holds it. That
                    // happens when it was added with the Base64 box ticked or loaded through
                    // editBean.
                    if (secret.getData().containsKey(k)) {
                        secret.getData().put(k, v);
                    } else {
                        secret.getStringData().put(k, v);
                    }
                }
        );
        return secret;
    }


    /**
     * Only the bound fields are validated here. The data requirement is applied through the Save
     * button's enabled state.
     */
    boolean saveSecret() {
        if (!binder.isValid()) {
            return false;
        }
        var secret = getSecretFromForm();
        try {
            if (isEditing()) {
                // The existing secret is looked up by name, and only its data and stringData are
                // replaced. Name and type are read-only while editing, so the form cannot change
                // them.
                secretService.update(
                        secret.getMetadata().getName(),
                        s -> {
                            s.setData(secret.getData());
                            s.setStringData(secret.getStringData());
                        }
                );
            } else {
                secretService.create(secret);
            }
            return true;
        } catch (Exception e) {
            var errorNotification = new NotificationWithActions(e.getMessage());
            errorNotification.addThemeVariants(NotificationVariant.LUMO_ERROR);
            errorNotification.addAction(
                    "Dismiss",
                    event -> errorNotification.close()
            );
            errorNotification.open();
            return false;
        }
    }

    boolean isEditing() {
        return editing;
    }

    /**
     * Switches the header title and the Delete button's visibility between edit mode and create
     * mode.
     */
    void setEditing(boolean editing) {
        this.editing = editing;
        if (this.editing) {
            setHeaderTitle("Edit secret");
            deleteButton.setVisible(true);
        } else {
            setHeaderTitle("Create new secret");
            deleteButton.setVisible(false);
        }
    }

    void clear() {
        // The entries go first: setting the bean refreshes the Save button, which copies them into it.
        this.data.clear();
        this.binder.setBean(new SecretBuilder().withNewMetadata().endMetadata().build());
        this.typeSelect.setReadOnly(false);
        this.nameField.setReadOnly(false);
        this.keyField.clear();
        this.valueField.clear();
        // The Base64 box is reset along with the text fields, so the next entry starts unencoded.
        this.base64Check.clear();
        this.dataGrid.getDataProvider().refreshAll();
        // Restores the create title and hides Delete, so the next use of the panel starts in
        // create mode.
        setEditing(false);
    }

    /**
     * Binds a new Secret built from the given one instead of the argument itself, so form edits
     * are made on that built object.
     */
    void editBean(Secret secret) {
        var copy = new SecretBuilder(secret).build();
        this.binder.setBean(copy);
        this.nameField.setReadOnly(true);
        this.typeSelect.setReadOnly(true);
        // The data entries are loaded before the stringData entries, so a key present in both
        // shows its stringData value. Keys from data stay in the bean's data map and are therefore
        // written back there. This method does not clear data, so entries left from an earlier use
        // would stay in the grid.
        this.data.putAll(copy.getData());
        this.data.putAll(copy.getStringData());
        this.dataGrid.getDataProvider().refreshAll();
        setEditing(true);
    }

    /**
     * Save listeners run only after a save that succeeds; a failed save does not trigger them.
     */
    void addSaveListener(Runnable listener) {
        this.saveListeners.add(listener);
    }

    void addDeleteListener(Runnable listener) {
        this.deleteListeners.add(listener);
    }
}
