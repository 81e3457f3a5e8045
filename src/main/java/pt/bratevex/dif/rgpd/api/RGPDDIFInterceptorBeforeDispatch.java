/*
 * Hooks the shared check of AbstractRGPDDIFInterceptor into the point before a request is
 * dispatched. All of the behaviour lives in commonRGPDRedirectInterceptorLogic, called here with
 * its flag set to true.
 */
package pt.bratevex.dif.rgpd.api;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFInterceptorBeforeDispatch;
import pt.bratevex.dif.exception.controller.BusinessFlowException;

/**
 * Before a request is dispatched, sends a logged user without valid consents to the "myconsents" stage.
 */
public class RGPDDIFInterceptorBeforeDispatch extends AbstractRGPDDIFInterceptor implements IDIFInterceptorBeforeDispatch {

	public void process(IDIFContext context) throws BusinessFlowException {

		commonRGPDRedirectInterceptorLogic(context, true);
	}
}
