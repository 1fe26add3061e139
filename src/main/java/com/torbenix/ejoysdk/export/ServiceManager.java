/*
 * Process-wide cache of Service objects keyed by class; getService is synchronized, so each class
 * is built at most once.
 */
package com.torbenix.ejoysdk.export;

import com.torbenix.ejoysdk.export.services.Service;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

/**
 * Makes each service once, through its (ISDK) constructor, and hands back the same instance.
 */
public class ServiceManager {
    private static final ServiceManager sInstance = new ServiceManager();

    private final HashMap<Class<?>, Service> services = new HashMap<>();

    public static ServiceManager instance() {
        return sInstance;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T getService(Class<T> clazz, ISDK sdk) {
        // A cached service keeps the ISDK of its first call; later sdk arguments are ignored.
        Service service = services.get(clazz);
        if (service == null) {
            try {
                // getConstructor finds only a public (ISDK) constructor; a missing or failing
                // constructor becomes IllegalArgumentException.
                service = clazz.getConstructor(ISDK.class).newInstance(sdk);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no service " + clazz.getName(), e);
            }
            services.put(clazz, service);
        }
        return (T) service;
    }
}
