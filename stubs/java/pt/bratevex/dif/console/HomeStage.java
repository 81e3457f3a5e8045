/* Stand-in for the web framework (not served by any registry): the framework's home stage. */
package pt.bratevex.dif.console;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.stage.View;

@StageDefinition(id = "difhomestage", name = "Home", service = "difservice")
@View(target = "home.jsp")
public class HomeStage {
}
