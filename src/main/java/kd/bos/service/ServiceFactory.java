package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds service implementations with java.util.ServiceLoader (META-INF/services); the first one
 * found is created once and kept.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /** The implementation of a service interface; IllegalStateException when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        // computeIfAbsent loads each type once. If load throws, nothing is stored, and the next
        // call tries again.
        return (T) SERVICES.computeIfAbsent(type, ServiceFactory::load);
    }

    private static Object load(Class<?> type) {
        // ServiceFactory's class loader, not the thread context loader, decides which providers
        // are found.
        Iterator<?> it = ServiceLoader.load(type, ServiceFactory.class.getClassLoader()).iterator();
        if (!it.hasNext()) {
            throw new IllegalStateException("No implementation of " + type.getName()
                    + " registered in META-INF/services");
        }
        // With several providers, the first in ServiceLoader order wins and the others are never
        // created.
        return it.next();
    }
}
