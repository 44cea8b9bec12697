/*
 * First wizard step, where the user picks the namespace Control Center runs in. present builds a
 * namespace combo box fed by the cluster namespace provider and binds it as required to the
 * configuration's namespace. It then loads the current value and drops the binding when the box
 * detaches. Each selection change is also published as an application event carrying the namespace
 * name, so other beans can react before the step completes.
 */
package com.vaadin.controlcenter.app.views.startup;

import com.vaadin.controlcenter.app.cluster.components.NamespaceComboBox;
import com.vaadin.controlcenter.app.cluster.data.ClusterNamespaceProvider;
import com.vaadin.controlcenter.app.cluster.events.NamespaceChangeEvent;
import com.vaadin.controlcenter.app.components.wizard.WizardStepPresenter;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

import io.fabric8.kubernetes.api.model.Namespace;

import org.springframework.context.ApplicationEventPublisher;

@UIScope
@SpringComponent
class NamespaceStepPresenter extends WizardStepPresenter<StartupConfiguration> {

    static final String NAMESPACE_STEP_LABEL = "Welcome";
    static final String NAMESPACE_STEP_TITLE = "Welcome to Control Center!";
    static final String NAMESPACE_STEP_DESCRIPTION = """
            This wizard will guide you through the process of setting up Control Center.
            To begin, select the namespace where Control Center has been deployed: all
            resources will be created in this namespace.
        """;

    static final String NAMESPACE_SELECTOR_LABEL = "Namespace";
    static final String NAMESPACE_SELECTOR_HELPER = "The namespace where Control Center has been deployed";

    private final ApplicationEventPublisher eventPublisher;
    private final ClusterNamespaceProvider namespaceProvider;

    NamespaceStepPresenter(
            ApplicationEventPublisher eventPublisher,
            ClusterNamespaceProvider namespaceProvider
    ) {
        super(NAMESPACE_STEP_LABEL, NAMESPACE_STEP_TITLE, NAMESPACE_STEP_DESCRIPTION);
        this.eventPublisher = eventPublisher;
        this.namespaceProvider = namespaceProvider;
    }

    @Override
    protected NamespaceComboBox present(Binder<StartupConfiguration> binder, StartupConfiguration configuration) {
        // A new combo box is built on every present call; the provider supplies its namespace
        // items.
        NamespaceComboBox namespaceSelector = new NamespaceComboBox(namespaceProvider);
        namespaceSelector.setLabel(NAMESPACE_SELECTOR_LABEL);
        namespaceSelector.setHelperText(NAMESPACE_SELECTOR_HELPER);
        namespaceSelector.setWidthFull();
        namespaceSelector.setAutofocus(true);
        // The listener is added before readBean. If the configuration already holds a namespace,
        // loading it changes the box's value, which fires the listener and publishes an event.
        namespaceSelector.addValueChangeListener(this::onNamespaceChange);

        // asRequired makes an empty selection fail validation when the wizard writes the bean.
        binder.forField(namespaceSelector)
                .asRequired()
                .bind(StartupConfiguration::getNamespace, StartupConfiguration::setNamespace);
        binder.readBean(configuration);

        // The binder outlives this combo box, so the binding is removed on detach. Without this, a
        // later present call would leave the detached box bound as well. The listener unregisters
        // itself so it runs once.
        namespaceSelector.addDetachListener(event -> {
            binder.removeBinding(namespaceSelector);
            event.unregisterListener();
        });

        return namespaceSelector;
    }

    /**
     * Publishes only the namespace name, taken from the selected object's metadata. A cleared
     * selection publishes nothing.
     */
    private void onNamespaceChange(HasValue.ValueChangeEvent<Namespace> event) {
        if (event.getValue() == null) {
            return;
        }
        String namespaceName = event.getValue().getMetadata().getName();
        NamespaceChangeEvent namespaceEvent = new NamespaceChangeEvent(this, namespaceName);
        // The event's source is this presenter; listeners get the namespace name as a string.
        eventPublisher.publishEvent(namespaceEvent);
    }
}
