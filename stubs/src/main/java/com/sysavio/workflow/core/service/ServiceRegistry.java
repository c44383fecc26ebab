package com.sysavio.workflow.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the content platform's service registry: services registered by name, looked up by
 * name or by type.
 */
public class ServiceRegistry {
    private static final ServiceRegistry DEFAULT = new ServiceRegistry();

    private final Map<String, Service> services = new ConcurrentHashMap<>();

    public static ServiceRegistry getDefault() {
        return DEFAULT;
    }

    public void register(String name, Service service) {
        services.put(name, service);
    }

    public Service lookup(String name) {
        return services.get(name);
    }

    /**
     * Returns the registered service of that type, or null when none is.
     */
    public <T> T lookup(Class<T> type) {
        for (Service service : services.values()) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }
}
