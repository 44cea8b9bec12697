/*
 * Serves a Spring Boot actuator read operation that reports the Vaadin version and a live session
 * count. When the Vaadin service starts, it registers session init and destroy listeners, which
 * increment and decrement a shared counter. The read operation returns the counter's current value
 * together with the full version string.
 */
package com.vaadin.controlcenter.starter;

import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.SessionDestroyEvent;
import com.vaadin.flow.server.SessionInitEvent;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.Version;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.context.event.EventListener;

@Endpoint(id = VaadinActuatorEndpoint.ENDPOINT_ID)
public class VaadinActuatorEndpoint {
    public static final String ENDPOINT_ID = "vaadin";
    private static final Logger LOGGER = LoggerFactory.getLogger(VaadinActuatorEndpoint.class);
    /**
     * Atomic because session listeners and actuator reads can run on different threads. It starts
     * at zero and changes only through the listeners registered in serviceInit.
     */
    private final AtomicInteger counter = new AtomicInteger();

    VaadinActuatorEndpoint() {
    }

    @EventListener
    void serviceInit(ServiceInitEvent serviceInitEvent) {
        LOGGER.debug("Service initialized, registering session listeners");
        var service = serviceInitEvent.getSource();
        service.addSessionInitListener(this::sessionInit);
        service.addSessionDestroyListener(this::sessionDestroy);
    }

    void sessionInit(SessionInitEvent sessionInitEvent) {
        VaadinSession session = sessionInitEvent.getSession();
        // The session id is looked up only when debug logging is on. A null session is simply not
        // logged, and the counter still changes below.
        if (LOGGER.isDebugEnabled() && session != null) {
            String sessionId = session.getSession().getId();
            LOGGER.debug("Session initialized: {}", sessionId);
        }
        int count = counter.incrementAndGet();
        LOGGER.debug("Session counter incremented to {}", count);
    }

    void sessionDestroy(SessionDestroyEvent sessionDestroyEvent) {
        VaadinSession session = sessionDestroyEvent.getSession();
        if (LOGGER.isDebugEnabled() && session != null) {
            String sessionId = session.getSession().getId();
            LOGGER.debug("Session destroyed: {}", sessionId);
        }
        int count = counter.decrementAndGet();
        LOGGER.debug("Session counter decremented to {}", count);
    }

    @ReadOperation
    public VaadinInfo vaadinInfo() {
        // Reads a single snapshot of the counter, so the value may already be out of date if
        // sessions change at the same time.
        return new VaadinInfo(Version.getFullVersion(), counter.get());
    }

    public record VaadinInfo(String version, int sessions) {
    }
}
