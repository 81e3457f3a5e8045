/* Stand-in for the web framework (not served by any registry): the REST action of a request. */
package pt.bratevex.dif.controller.objects;

public enum RESTAction {
    GET, POST, PUT, DELETE
}
