/* Stand-in for the web framework (not served by any registry): a contribution run when the application
 * starts. Registered in META-INF/services. */
package pt.bratevex.dif.controller.interfaces;

public interface IDIFStartup {

    void startup() throws Exception;
}
