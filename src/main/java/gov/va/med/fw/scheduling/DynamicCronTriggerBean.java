package gov.va.med.fw.scheduling;

import java.text.ParseException;

import org.apache.commons.lang.Validate;

/**
 * 
 * A CronTrigger that carries the name of the system parameter holding its cron expression.
 * 
 */
public class DynamicCronTriggerBean extends CustomCronTriggerBean implements ImmutableInitTrigger {

  private static final long serialVersionUID = -8833859523012999631L;

  /**
   * Only stored and returned here. Nothing in this class reads the parameter.
   */
  private String systemParameterName;

  public String getSystemParameterName() {
    return systemParameterName;
  }

  public void setSystemParameterName(String systemParameterName) {
    this.systemParameterName = systemParameterName;
  }

  /**
   * Requires the system parameter name to be set.
   */
  public void afterPropertiesSet() throws ParseException {
    // Only the parameter name is checked. The cron expression and other trigger settings are not
    // validated here.
    Validate.notNull(systemParameterName, "systemParameterName is null");
  }
  
}
