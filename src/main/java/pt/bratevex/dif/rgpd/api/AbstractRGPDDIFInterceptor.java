package pt.bratevex.dif.rgpd.api;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.exception.controller.BusinessFlowException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rgpd.utils.RGPDUtils;

/**
 * DIF default implementation for RGPD interception
 *
 */
public class AbstractRGPDDIFInterceptor {

    /**
     * Stage-results key marking that the consents alert is already there, so a second pass over
     * the same request does not add a duplicate message.
     */
    private static final String HAS_ADDED_CONSENTS_ALERT = "HasAddedConsentsAlert";

    /**
     * Performs the redirection to the "myconsents" stage if the logged user does not have valid consents.
     *
     * @param context
     * @param beforeDispatch
     * @throws BusinessFlowException
     */
    protected void commonRGPDRedirectInterceptorLogic(IDIFContext context, boolean beforeDispatch) throws BusinessFlowException {

        try {
            //If it is a component, template or ajax request, a logout request or the user is not logged, do nothing.
            if (!context.getRequest().isComponentMode() && !context.getRequest().isTemplateMode() && !context.getRequest().isAjaxMode()
                    && context.getSession().isLogged() && !"true".equals(context.getRequest().getParameter("logoutparam"))) {

                // The stage can be unknown. Then serviceId stays null, and consents are still
                // checked rather than skipped.
                IStage stage = DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class).getStage(context.getStage());

                String serviceId = stage == null ? null : stage.getService().getID();

                //Do not validate consents if it is the rgpdservice being requested so we do not get stuck in the myconsents stage.
                if (!RGPDManager.getInstance().hasUserValidConsents(context.getSession()) && !"rgpdservice".equals(serviceId)) {
                    Map<String, String> messages = RGPDUtils.getRGPDMessages(context.getLanguage());

                    // Before dispatch the requested stage is swapped for "myconsents" so it runs
                    // in its place. After dispatch the stage has already run, so a redirect is
                    // issued instead.
                    if (beforeDispatch) {
                        context.setStage("myconsents");
                    } else {
                        context.redirectTo("myconsents");
                    }

                    //Make sure the consents alert is only added once.
                    if (!context.getStageResults().containsKey(HAS_ADDED_CONSENTS_ALERT)) {
                        context.addResultMessage("info", messages.get("mustReviewConsents"), messages.get("mustReviewConsentsBody"), true, true);
                        context.getStageResults().put(HAS_ADDED_CONSENTS_ALERT, true);
                    }
                }
            }
        } catch (RGPDException | DataSetException | IdentityManagerException e) {
            // The three checked exceptions are wrapped in one BusinessFlowException carrying the
            // context, so callers handle a single failure type.
            throw new BusinessFlowException("Error validating the RGPD consents for the given session", e, context);
        }
    }
}
