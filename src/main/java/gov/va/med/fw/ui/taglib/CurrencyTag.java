/*
 * Renders a bean value as a currency string in a JSP: it finds the value from the name, property
 * and scope attributes, formats it for the default locale, and writes the unformatted text if it
 * is not numeric. A null value writes nothing, and the tag never evaluates its body.
 */
package gov.va.med.fw.ui.taglib;

import java.text.NumberFormat;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.taglib.TagUtils;

/**
 *
 * Render currency for a tag.
 *
 */
public class CurrencyTag
  extends TagSupport
{
  private static final long serialVersionUID = -8627908513541553815L;

  private String name = null;
  private String property = null;
  private String scope = null;

  public CurrencyTag()
  {
    super();
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getProperty()
  {
    return property;
  }

  public void setProperty(String property)
  {
    this.property = property;
  }

  public String getScope()
  {
    return scope;
  }

  public void setScope(String scope)
  {
    this.scope = scope;
  }


  public int doStartTag()
    throws JspException
  {
    TagUtils utils = TagUtils.getInstance();

    // Struts resolves the bean named by name in scope, then reads property from it if one is set.
    Object value = utils.lookup(this.pageContext, getName(), getProperty(), getScope());

    if (value == null)
      return SKIP_BODY;

    String toWrite = value.toString();

    // Parsing goes through the value's text, so "12.5" becomes "$12.50" under a US default locale,
    // while "abc" throws NumberFormatException and is written as "abc".
    try
    {
      NumberFormat format = NumberFormat.getCurrencyInstance();
      Double  val = Double.valueOf(toWrite);
      if(val != null)
  		  toWrite = format.format(val.doubleValue());
    }
    catch (Throwable e) 
    {
      // just write the unformatted version
	}

    utils.write(this.pageContext, toWrite);

    return SKIP_BODY;
  }

  public void release()
  {
    super.release();
    // Cleared so that a reused tag instance does not keep these attributes.
    this.name = null;
    this.property = null;
    this.scope = null;
  }
}
