/* The example application (stubs/): an application that uses the RGPD module. It tells the module about its
 * users (business IDs, business names and e-mails) and declares its consents; its users and groups are the
 * seed of the identity server stand-in (identity-seed.properties). */
package pt.bratevex.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.rgpd.api.ActionResult;
import pt.bratevex.dif.rgpd.api.ConsentDefinition;
import pt.bratevex.dif.rgpd.api.IRGPDApplicationBehaviour;
import pt.bratevex.dif.rgpd.api.IRGPDApplicationSpecific;
import pt.bratevex.dif.rgpd.api.RGPDManager;
import pt.bratevex.dif.rgpd.api.TranslationData;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDCannotDetermineUserEmail;

public class ExampleRGPDApplication implements IRGPDApplicationBehaviour, IRGPDApplicationSpecific {

    private static GenericBeanAttributes businessUser(String businessID, String name) {
        GenericBeanAttributes businessUser = new GenericBeanAttributes();
        businessUser.put("businessId", businessID);
        businessUser.put("name", name);
        return businessUser;
    }

    /** The business ID of each user that is a business user. */
    private static final Map<String, String> businessIDs = new HashMap<String, String>();

    private final ListDataSet<GenericBeanAttributes> businessUsers = new ListDataSet<GenericBeanAttributes>(GenericBeanAttributes.class, "businessId",
            Arrays.asList(businessUser("C100", "Ana Silva, Lda."), businessUser("C200", "Carla Dias Consulting"), businessUser("C300", "Sem Utilizador, S.A.")));

    public ExampleRGPDApplication() {
        businessIDs.put("ana", "C100");
        businessIDs.put("carla", "C200");
    }

    public void declareConsents(RGPDManager manager) throws Exception {
        ConsentDefinition terms = new ConsentDefinition("terms", "Terms of use", "I accept the terms of use of the application.");
        terms.setMandatory(true);
        terms.addTranslation("pt", new TranslationData("Termos de utilização", "Aceito os termos de utilização da aplicação."));
        manager.addConsentDefinition(terms);

        ConsentDefinition newsletter = new ConsentDefinition("newsletter", "Newsletter", "Send me the monthly newsletter by e-mail.");
        newsletter.setMustConfirmBymail(true);
        manager.addConsentDefinition(newsletter);

        ConsentDefinition photos = new ConsentDefinition("photos", "Use of photographs", "My photographs may be published. Sign the document.");
        photos.setMustUploadProof(true);
        photos.setTemplatePath("templates/exampleConsentTemplate.pdf");
        manager.addConsentDefinition(photos);

        ConsentDefinition directory = new ConsentDefinition("staffdirectory", "Staff directory", "Show my contacts in the staff directory.");
        directory.setProfileId("staff");
        manager.addConsentDefinition(directory);
    }

    public ActionResult deletePersonalData(String userID) {
        businessIDs.remove(userID);
        return new ActionResult(true, "The example application deleted the business binding of '" + userID + "'");
    }

    public IDataSet<GenericBeanAttributes> getBusinessUsersDataSet() {
        return businessUsers;
    }

    public String getBusinessUsersNameField() {
        return "name";
    }

    public String getConfigurationsDefaultID() {
        return "example";
    }

    public String getUserBusinessID(String userID) {
        return businessIDs.get(userID);
    }

    public String getUserEMail(DataConsentUser dataConsentUser) throws RGPDCannotDetermineUserEmail {
        IDIFUser user = null;
        try {
            user = DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class).getUser(dataConsentUser.getUserId());
        } catch (Exception e) {
            // An unknown user has no e-mail
        }
        if (user == null) {
            throw new RGPDCannotDetermineUserEmail(dataConsentUser.getUserId());
        }
        return user.getEmail();
    }
}
