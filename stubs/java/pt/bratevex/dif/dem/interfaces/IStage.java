/* Stand-in for the web framework (not served by any registry): a registered stage. */
package pt.bratevex.dif.dem.interfaces;

public interface IStage {

    String getID();

    IService getService();

    Class<?> getStageClass();
}
