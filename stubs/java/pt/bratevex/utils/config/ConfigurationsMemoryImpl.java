/* Stand-in for the web framework (not served by any registry): the configurations store, kept in memory: an object is kept as written and
 * returned on read; a class never written is read as a new instance, which is kept from then on. */
package pt.bratevex.utils.config;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationsMemoryImpl implements IConfigurations {

    private final Map<Class<?>, Object> configurations = new HashMap<Class<?>, Object>();

    public synchronized <T> T readConfiguration(Class<T> configurationClass) throws Exception {
        if (!configurations.containsKey(configurationClass)) {
            configurations.put(configurationClass, configurationClass.newInstance());
        }
        return configurationClass.cast(configurations.get(configurationClass));
    }

    public synchronized void writeConfiguration(Object configuration) {
        configurations.put(configuration.getClass(), configuration);
    }
}
