package gov.va.med.fw.ui.struts;

import gov.va.med.fw.conversion.ConversionService;
import gov.va.med.fw.util.StringUtils;
import gov.va.med.fw.validation.ActionValidation;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.springframework.web.struts.LookupDispatchActionSupport;

public abstract class ServiceBrokerAction extends LookupDispatchActionSupport
  implements
  ActionValidation
{
  protected ConversionService conversionService = null;

  protected transient Logger logger = LogManager.getLogger(ServiceBrokerAction.class);

  public void setConversionService(ConversionService conversionService)
  {
    this.conversionService = conversionService;
  }

  public ConversionService getConversionService()
  {
    return conversionService;
  }

  public ServiceBrokerAction()
  {
    super();
  }

  /**
   * Return a Map that uses keys to determine which method to execute given a request.
   * This Map should include a key and method pairs where the key must render a String.
   * In most situations a key should equal a request parameter name. 
   * When a key matches a request parameter name, the method defined as the key value in the map will be executed. 
   * However, if this method returns null, the value of the request parameter (or the mapping
   * parameter itself, if the request parameter is missing) is used as the method name instead.
   */
  protected Map getKeyMethodMap()
  {
    return null;
  }

  /**
   * Perform any Action level operations prior to invoking the business method.
   * Result - ActionMessages if validation failed. Null = success.
   */
  public ActionMessages validateAction(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response) throws Exception
  {
    //currently does nothing
    return null;
  }

  /**
   * Override of failedValidationCallback(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse) from interface ActionValidation
   */
  public void failedValidationCallback(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
  {
    //currently does nothing
  }

  /**
   * Looks up and executes the method that was specified as the value of the mapping paramater.
   * Throws a ServletException if the mapping has no parameter.
   * @see #getMethodName(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse, String)
   */
  public ActionForward execute(ActionMapping            mapping, 
                               ActionForm               form, 
                               HttpServletRequest       request, 
                               HttpServletResponse      response) throws Exception 
  {
    
    String parameter = mapping.getParameter();
    if (parameter == null) 
    {
        String message = messages.getMessage("dispatch.handler", mapping.getPath());
        throw new ServletException(message);
    }

    String name = getMethodName(mapping, form, request, response, parameter);
    
    if (StringUtils.isEmpty(name)) {
      log.info("Dispatch method name is null or empty");
    }
    
    if ("execute".equals(name) || "perform".equals(name))
    {
        throw new ServletException("Method '" + name + "' of path '" + mapping.getPath()
            + "' cannot be used as a dispatch method");
    }
    
    return dispatchMethod(mapping, form, request, response, name); 
    
  }
  
  /**
   * Retrieve the resource bundle key for the method to call on the
   * current class.
   *
   * @param mapping The ActionMapping used to select this instance.
   * @param form The ActionForm for this request (if any).
   * @param request The HTTP request we are processing.
   * @param parameter Request parameter to be used to
   *  get the button name (in a concrete class)
   * @return The resource bundle key for the requested method 
   *  or the mapping parameter as the method name if there is no parameter map
   * @exception Exception if a getxxx and setxxx method throws
   *  an exception
   */
  protected String getMethodName
      (ActionMapping mapping, ActionForm form, HttpServletRequest request,
       HttpServletResponse response, String parameter) throws Exception 
  {

      String name = null;
      if (StringUtils.isNotEmpty(parameter)) {
        if (this.getKeyMethodMap() != null) 
        {
          log.info("Looking for a method whose name is specified in a map in a getKeyMethodMap method");
          name = super.getMethodName(mapping, form, request, response, parameter);
        }
        else 
        {
            name = request.getParameter(parameter);
            
            if (StringUtils.isEmpty(name)) 
            {
              log.info("A request parameter was missing. Use a mapping parameter as a method name");
              name = parameter;
            }
        }
      }
      return name;
  }
  
	protected Map getApplicationData(HttpServletRequest request)
	{
          HttpSession session = request.getSession();
          Map appData = (Map) session.getAttribute("AppData");
          if (appData == null)
          {
            appData = new HashMap();
            session.setAttribute("AppData", appData);
          }
          return appData;
	}

    protected void updateSandbox(HttpServletRequest request, Map data)
    {
        Map sandbox = this.getSandbox(request);
        if (data != null) 
        {
          sandbox.putAll(data);
        }
        else 
        {
            sandbox.clear();
        }
    }
  
	protected void putSandboxEntry(HttpServletRequest request, Object key, Object value)
	{
		if(key != null && value != null) {
			getSandbox(request).put(key, value);
		}
	}
	
	protected Object getSandboxEntry(HttpServletRequest request, Object key)
	{
		if (key!=null){
			return getSandbox(request).get(key);
		} else {
			return null;
		}
	}
	
	protected Object removeSandboxEntry(HttpServletRequest request, Object key)
	{
		if (key!=null){
			return getSandbox(request).remove(key);
		} else {
			return null;
		}		
	}
	
  protected void cleanSandbox(HttpServletRequest request)
  {
    getSandbox(request).clear();
  }
  
	protected Map getSandbox(HttpServletRequest request) 
  {
  	return getApplicationData(request);
  }
  
  protected void setSandbox(HttpServletRequest request, Map newSandbox) 
  {
  	updateSandbox(request, newSandbox);
  } 

}
