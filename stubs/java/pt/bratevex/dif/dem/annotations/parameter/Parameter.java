/* Stand-in for the web framework (not served by any registry): injects a request parameter, checked against its constraints
 * ("required", "maxsize=N"); one linked to a form is checked only when that form is submitted. */
package pt.bratevex.dif.dem.annotations.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {

    String constraints() default "";

    String linkToForm() default "";
}
