/* Stand-in for the web framework (not served by any registry): the configurations store. */
package pt.bratevex.utils.config;

public interface IConfigurations {

    <T> T readConfiguration(Class<T> configurationClass) throws Exception;

    void writeConfiguration(Object configuration) throws Exception;
}
