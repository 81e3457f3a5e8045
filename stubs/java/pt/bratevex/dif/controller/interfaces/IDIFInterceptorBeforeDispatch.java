/* Stand-in for the web framework (not served by any registry): an interceptor the host runs before it dispatches a request to
 * its stage; it may change the stage. Registered in META-INF/services. */
package pt.bratevex.dif.controller.interfaces;

import pt.bratevex.dif.exception.controller.BusinessFlowException;

public interface IDIFInterceptorBeforeDispatch {

    void process(IDIFContext context) throws BusinessFlowException;
}
