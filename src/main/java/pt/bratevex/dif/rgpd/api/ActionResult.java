/*
 * Wraps an outcome flag with an optional message and cause, and picks from them the text to show a
 * user.
 */
package pt.bratevex.dif.rgpd.api;

import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;

/**
 * The result of an RGPD operation: success or not, with a message and the exception that caused a failure.
 */
public class ActionResult {

	private Exception	exception;

	private String		message;

	private boolean		success;

	/**
	 * The message and the exception stay null.
	 */
	public ActionResult(boolean success) {

		this.success = success;
	}

	/**
	 * The exception must not be null, because its message is read before delegating.
	 */
	public ActionResult(boolean success, Exception exception) {

		this(success, exception.getMessage(), exception);
	}

	public ActionResult(boolean success, String message) {

		this(success, message, null);
	}

	public ActionResult(boolean success, String message, Exception exception) {

		this.success = success;
		this.message = message;
		this.exception = exception;
	}

	public Exception getException() {

		return exception;
	}

	public String getMessage() {

		return message;
	}

	/**
	 * The message to show a user: the RGPD exception's own, or else the result's message.
	 * 
	 * @param language
	 * @return
	 */
	public String getUserFriendlyMessage(String language) {

		// instanceof is false for null, so a result without an exception falls back to the plain
		// message.
		if (exception instanceof RGPDException) {
			return ((RGPDException) exception).getUserFriendlyMessage(language);
		}

		return message;
	}

	public boolean isSuccess() {

		return success;
	}
}
