/* Stand-in for the web framework (not served by any registry): declares a class as a stage, registered in
 * META-INF/services/pt.bratevex.dif.dem.annotations.entities.StageDefinition. */
package pt.bratevex.dif.dem.annotations.entities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StageDefinition {

    String id();

    String name();

    String service();
}
