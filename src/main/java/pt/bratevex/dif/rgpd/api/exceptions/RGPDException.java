/*
 * Base of the RGPD exceptions. Subclasses put named values into parameters in their constructors,
 * and getUserFriendlyMessage fills them into the message template keyed by the subclass's simple
 * name.
 */
package pt.bratevex.dif.rgpd.api.exceptions;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.rgpd.utils.RGPDUtils;
import pt.bratevex.dif.utils.templates.TemplateUtils;

/**
 * A failure of the RGPD module. Its user-friendly message is the RGPD message named after the exception's class, with
 * the exception's parameters.
 */
public class RGPDException extends Exception {

	private static final long		serialVersionUID	= 1L;

	/**
	 * Stays empty when only these constructors run; subclasses add their own entries.
	 */
	protected Map<String, String>	parameters			= new HashMap<String, String>();

	public RGPDException(String message) {

		super(message);
	}

	public RGPDException(String message, Throwable cause) {

		super(message, cause);
	}

	public RGPDException(Throwable cause) {

		super(cause);
	}

	/**
	 * @param language
	 * @return the message to show a user, in his language
	 */
	public String getUserFriendlyMessage(String language) {

		// The template is looked up by getSimpleName, for example "RGPDInvalidConsentException",
		// so renaming a subclass changes which message it finds.
		return TemplateUtils.parseTemplateLine(RGPDUtils.getRGPDMessages(language).get(getClass().getSimpleName()), parameters);
	}
}
