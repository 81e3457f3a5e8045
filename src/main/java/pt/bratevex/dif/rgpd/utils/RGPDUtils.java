/*
 * Loads the RGPD messages bundle into a map that the grid's calculated fields and other callers
 * can look up by key.
 */
package pt.bratevex.dif.rgpd.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Helpers of the RGPD module.
 */
public class RGPDUtils {

	/**
	 * @param language
	 * @return the RGPD messages in the language, or in English when they are not translated
	 */
	public static Map<String, String> getRGPDMessages(String language) {

		// A null language is replaced before building the Locale, because the Locale constructor
		// throws on null.
		ResourceBundle bundle = ResourceBundle.getBundle("pt.bratevex.dif.rgpd.RGPDMessages", new Locale(language == null ? "" : language));
		Map<String, String> messages = new HashMap<String, String>();

		// ResourceBundle.keySet includes the keys of parent bundles, so untranslated keys are
		// copied too, with the fallback text.
		for (String key : bundle.keySet()) {
			messages.put(key, bundle.getString(key));
		}

		return messages;
	}
}
