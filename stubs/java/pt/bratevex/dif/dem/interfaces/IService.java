/* Stand-in for the web framework (not served by any registry): a service, the group of stages it holds. */
package pt.bratevex.dif.dem.interfaces;

public interface IService {

    String getID();
}
