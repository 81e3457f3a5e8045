/* Stand-in for the web framework (not served by any registry): a group of the identity server. */
package pt.bratevex.dif.controller.security.objects;

public interface IDIFGroup {

    String getID();

    String getName();
}
