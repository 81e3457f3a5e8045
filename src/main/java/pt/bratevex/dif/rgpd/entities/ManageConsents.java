/*
 * Serves the consents grid through one AJAX endpoint backed by the RGPD data consent data set,
 * limited to the current configuration. Grid rows carry two calculated fields, and create, update
 * and delete requests arrive on the same endpoint as REST actions. Before the grid handles them,
 * the request attributes are adjusted for each action: a new consent always gets isProtected set
 * to false, an update cannot change isProtected, and deleting a protected consent gets a failure
 * response.
 */
package pt.bratevex.dif.rgpd.entities;

import com.google.inject.Inject;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.managers.impl.model.IRGPDService;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.rgpd.api.RGPDConfiguration;
import pt.bratevex.dif.rgpd.entities.calcfields.DataConsentActionsCalc;
import pt.bratevex.dif.rgpd.entities.calcfields.DataConsentDescCalc;

/**
 * Manage the definition of consents that can be requested by the application.
 */
@StageDefinition(id = "manageconsents", name = "Manage consents", service = "rgpdservice")
@View(target = "rgpd/manageConsents.jsp")
@Callback
public class ManageConsents {

    @Context
    protected IDIFContext           context;

    @Inject
    protected IRGPDService          rgpd;

    /**
     * Labels for the actions column and the message for a refused delete.
     */
    @InjectMessages
    protected Map<String, String>   stageMessages;

    /**
     * Default constructor
     */
    public ManageConsents() {

    }

    /**
     * Answers both the grid's data reads and its POST, PUT and DELETE requests.
     */
    @OnAJAX(value = "consents")
    public IJSONResponse getConsents() {

        JSONResponseDataSetGrid<DataConsent> response = new JSONResponseDataSetGrid<DataConsent>(rgpd.getDataConsentDataSet());
        // Rows are limited to consents whose configId equals the current configuration ID.
        response.addFilter(new Filter(DataConsent.FK().CONFIGID(), FilterType.EQUALS, RGPDConfiguration.getInstance().getConfigurationID()));
        response.addCalculatedField("descCalc", new DataConsentDescCalc());
        response.addCalculatedField("actions", new DataConsentActionsCalc(stageMessages));
        // Attributes of the submitted bean, read from the JSON request body; the branches below
        // adjust them according to the REST action.
        Map<String, String> params = response.getBeanAttributesFromJSONRequestBody(context);

        //Do not allow the user to edit the isProtected field.
        if (context.getRequest().getRestAction() == RESTAction.POST) {
            // A POST gets the current configuration ID, and isProtected forced to "false", so a
            // consent created from the grid is never protected.
            params.put("configId", RGPDConfiguration.getInstance().getConfigurationID());
            params.put("isProtected", "false");
        } else if (context.getRequest().getRestAction() == RESTAction.PUT) {
            // Dropping the attribute on update means the request carries no new value for
            // isProtected.
            params.remove("isProtected");
        } else if (context.getRequest().getRestAction() == RESTAction.DELETE) {
            // The stored record is fetched through the grid's REST executor using the id from the
            // request body.
            DataConsent record = response.getRESTfulExecutor().get(params.get("id")).getData();
            // For a protected consent, the action response is set to an unsuccessful result
            // carrying the cannotDeleteProtectedConsent message.
            if (record.isIsProtected())
                response.setActionResponse(new RESTfullResponse(stageMessages.get("cannotDeleteProtectedConsent"), false, null));
        }

        //Let the grid handle all REST actions.
        response.setHandleRESTActions(true, true, true, true, null);

        // The response carries the filter, calculated fields and REST handling settings configured
        // above.
        return response;
    }
}
