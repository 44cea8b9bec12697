/*
 * Forwards lookups by id and iteration unchanged to an InMemoryClientRegistrationRepository, so
 * callers can hold it as a ClientRegistrationRepository and an Iterable instead of the concrete
 * class.
 */
package com.vaadin.controlcenter.app.security;

import java.util.Iterator;

import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;

/**
 * Looks up and lists the registrations of the repository it wraps.
 */
class DelegatingClientRegistrationRepository
        implements ClientRegistrationRepository, Iterable<ClientRegistration> {

    /**
     * Final, so every lookup and iteration sees this one delegate's registrations.
     */
    private final InMemoryClientRegistrationRepository delegate;

    DelegatingClientRegistrationRepository(InMemoryClientRegistrationRepository delegate) {
        this.delegate = delegate;
    }

    @Override
    public ClientRegistration findByRegistrationId(String registrationId) {
        return delegate.findByRegistrationId(registrationId);
    }

    @Override
    public Iterator<ClientRegistration> iterator() {
        return delegate.iterator();
    }
}
