package gov.va.med.fw.validation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Validation that an action performs before it invokes its business method.
 */
public interface ActionValidation {

	/**
	 * Validates the request before the business method runs.
	 *
	 * @return the messages when validation failed, null on success
	 * @throws Exception if the validation cannot be done
	 */
	ActionMessages validateAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	/**
	 * Called when validation failed.
	 */
	void failedValidationCallback(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response);
}
