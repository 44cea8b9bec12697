/*
 * Supplies the label selector used to list or watch resources; all() builds an empty selector,
 * which matches every resource.
 */
package com.vaadin.controlcenter.app.cluster.services;

import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.LabelSelectorBuilder;

import java.io.Serializable;

@FunctionalInterface
public interface MetadataFilter extends Serializable {

  static MetadataFilter all() {
    var builder = new LabelSelectorBuilder();
    return builder::build;
  }

  LabelSelector getLabelSelector();
}
