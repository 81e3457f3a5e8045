/* Stand-in for the web framework (not served by any registry): the IoC registry. Implementations come from java.util.ServiceLoader
 * (META-INF/services registrations), one cached instance per class. */
package pt.bratevex.dif.ioc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class DIFIoCRegistry {

    private static final DIFIoCRegistry registry = new DIFIoCRegistry();

    public static DIFIoCRegistry getRegistry() {
        return registry;
    }

    /** A ServiceLoader keeps the instances it made, so one loader per type gives one instance per class. */
    private final Map<Class<?>, ServiceLoader<?>> loaders = new HashMap<Class<?>, ServiceLoader<?>>();

    public <T> T getImplementation(Class<T> type) {
        List<T> implementations = getImplementations(type);
        return implementations.isEmpty() ? null : implementations.get(0);
    }

    public synchronized <T> List<T> getImplementations(Class<T> type) {
        if (!loaders.containsKey(type)) {
            loaders.put(type, ServiceLoader.load(type));
        }
        List<T> result = new ArrayList<T>();
        for (Object implementation : loaders.get(type)) {
            result.add(type.cast(implementation));
        }
        return result;
    }
}
