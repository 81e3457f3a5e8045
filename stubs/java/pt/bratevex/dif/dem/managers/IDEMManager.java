/* Stand-in for the web framework (not served by any registry): the registry of stages. */
package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.interfaces.IStage;

public interface IDEMManager {

    /** The stage of that ID (any case), or null. */
    IStage getStage(String stageID);
}
