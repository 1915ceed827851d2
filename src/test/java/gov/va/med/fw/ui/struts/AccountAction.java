/*
 * A SecurityAction subclass for the tests: its constructor supplies the map that getKeyMethodMap
 * returns, and save and list are dispatch targets whose forwards name different pages, so a test
 * can tell which one ran.
 */
package gov.va.med.fw.ui.struts;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** A concrete action as an application writes it. */
public class AccountAction extends SecurityAction {
	private final Map keyMethodMap;

	/**
	 * The tests pass null here when no label lookup is wanted.
	 */
	public AccountAction(Map keyMethodMap) {
		this.keyMethodMap = keyMethodMap;
	}

	protected Map getKeyMethodMap() {
		return keyMethodMap;
	}

	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		return new ActionForward("/save.jsp");
	}

	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		return new ActionForward("/list.jsp");
	}
}
