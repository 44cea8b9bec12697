package com.vaadin.controlcenter.app.cluster.services;

/**
 * Thrown when an operation on the cluster fails.
 */
public class ClusterException extends RuntimeException {

  public ClusterException(String message) {
    super(message);
  }

  public ClusterException(String message, Throwable cause) {
    super(message, cause);
  }
}
