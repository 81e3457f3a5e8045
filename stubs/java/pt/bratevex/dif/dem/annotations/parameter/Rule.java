/* Stand-in for the web framework (not served by any registry): a rule on a parameter: "dependent" requires every named
 * parameter to have a value when the annotated one has one. */
package pt.bratevex.dif.dem.annotations.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Rule {

    String parameters();

    String ruleId();
}
