/* Stand-in for the web framework (not served by any registry): a stage object of one request, as the host builds it. */
package pt.bratevex.dif.dem.interfaces;

import java.util.Map;

public interface IStageInstance {

    String getID();

    Map<String, String> getStageMessages();
}
