package gov.va.med.fw.scheduling;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.springframework.core.Constants;
import org.springframework.util.Assert;

/**
 * 
 * A factory bean for a Cron Trigger that generates an immutable CronTrigger.
 * 
 * 
 */
public class DynamicCronTriggerFactoryBean extends CustomCronTriggerFactoryBean {

  /**
   * Built by afterPropertiesSet. Until that runs, getObject returns null.
   */
  private DynamicCronTriggerBean cronTrigger;
  
  private static final Constants constants = new Constants(CronTrigger.class);

  /**
   * These fields shadow the superclass state. Every setter below is overridden to write here, and
   * afterPropertiesSet builds the trigger from these values only.
   */
  private String name;

  private String group;

  private JobDetail jobDetail;

  /**
   * setJobDataMap replaces this map, while setJobDataAsMap adds to whichever map is current. If
   * setJobDataMap runs after setJobDataAsMap, the earlier entries are lost.
   */
  private JobDataMap jobDataMap = new JobDataMap();

  private Date startTime;

  private long startDelay = 0;

  private String cronExpression;

  private TimeZone timeZone;

  private String calendarName;

  /**
   * Left unset, priority is passed to the trigger as 0.
   */
  private int priority;

  /**
   * Left unset, this is 0, the Quartz smart-policy instruction.
   */
  private int misfireInstruction;

  private String description;

  private String beanName;

  private String systemParameterName;

  
  public String getSystemParameterName() {
    return systemParameterName;
  }

  public void setSystemParameterName(String systemParameterName) {
    this.systemParameterName = systemParameterName;
  }

  /**
   * Set the name of the CronTrigger.
   */
  @Override
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Set the group of the CronTrigger.
   */
  @Override
  public void setGroup(String group) {
    this.group = group;
  }

  /**
   * Set the JobDetail that should be associated with the CronTrigger.
   */
  @Override
  public void setJobDetail(JobDetail jobDetail) {
    this.jobDetail = jobDetail;
  }

  /**
   * Set the JobDataMap for the Trigger, replacing any pre-specified entries.
   * <p>Note: When using persistent Jobs whose JobDetail will be kept in the
   * database, do not put Spring-managed Objects or an ApplicationContext
   * reference into the JobDataMap but rather into the SchedulerContext.
   */
  @Override
  public void setJobDataMap(JobDataMap jobDataMap) {
    this.jobDataMap = jobDataMap;
  }

  @Override
  public JobDataMap getJobDataMap(){
    return jobDataMap;    
  }
  
  /**
   * Register objects in the JobDataMap via a given Map.
   * <p>These objects will be available to this Trigger only,
   * in contrast to objects in the SchedulerContext.
   * <p><b>Note:</b> When using persistent Jobs whose JobDetail will be kept in the
   * database, do not put Spring-managed Objects or an ApplicationContext
   * reference into the JobDataMap but rather into the SchedulerContext.
   * @see org.quartz.JobDataMap
   */
  @Override
  public void setJobDataAsMap(Map<String, ?> jobDataAsMap) {
    jobDataMap.putAll(jobDataAsMap);
  }

  /**
   * Set the start time of the Trigger as Date. Default is the current time,
   * i.e. the Trigger will immediately start as soon as it gets active.
   * @see #setStartDelay
   * @see #setCronExpression
   */
  @Override
  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  /**
   * Set the start delay for the Trigger, that is, the time period between
   * initialization of this factory and actual start of this Trigger.
   * @param startDelay the time period in <b>milliseconds</b>
   */
  @Override
  public void setStartDelay(long startDelay) {
    Assert.isTrue(startDelay >= 0, "Start delay cannot be negative");
    this.startDelay = startDelay;
  }

  /**
   * Set a cron expression for the Trigger.
   * @see org.quartz.CronTrigger
   */
  @Override
  public void setCronExpression(String cronExpression) {
    this.cronExpression = cronExpression;
  }

  /**
   * Specify the time zone for the cron expression. Defaults to the
   * system time zone else.
   * @see java.util.TimeZone#getDefault()
   */
  @Override
  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  /**
   * Set the name of the associated Quartz Calendar, if any.
   */
  @Override
  public void setCalendarName(String calendarName) {
    this.calendarName = calendarName;
  }

  /**
   * Set the priority of this trigger.
   */
  @Override
  public void setPriority(int priority) {
    this.priority = priority;
  }

  /**
   * Set the misfire instruction for this trigger.
   */
  @Override
  public void setMisfireInstruction(int misfireInstruction) {
    this.misfireInstruction = misfireInstruction;
  }

  /**
   * Set the misfire instruction via the name of the corresponding
   * constant in the {@link org.quartz.CronTrigger} class.
   * Default is {@code MISFIRE_INSTRUCTION_SMART_POLICY}.
   * @see org.quartz.CronTrigger#MISFIRE_INSTRUCTION_FIRE_ONCE_NOW
   * @see org.quartz.CronTrigger#MISFIRE_INSTRUCTION_DO_NOTHING
   */
  @Override
  public void setMisfireInstructionName(String constantName) {
    // An unknown constant name makes Constants.asNumber throw, so a misspelt name fails during
    // configuration.
    this.misfireInstruction = constants.asNumber(constantName).intValue();
  }

  /**
   * Set the description for this trigger.
   */
  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Set the bean name of this FactoryBean.
   */
  @Override
  public void setBeanName(String beanName) {
    this.beanName = beanName;
  }

  @Override
  public void afterPropertiesSet() throws ParseException {
    // Falls back to the bean name. If that is unset too, the trigger is built with a null name.
    if (this.name == null) {
      this.name = this.beanName;
    }
    if (this.group == null) {
      this.group = Scheduler.DEFAULT_GROUP;
    }
    if (this.jobDetail != null) {
      // The JobDetail is placed in the same data map that is handed to the trigger below, under
      // the key "jobDetail".
      this.jobDataMap.put("jobDetail", this.jobDetail);
    }
    // A positive delay always overrides an explicit start time. For example, startDelay 60000
    // starts one minute after this method runs. With zero delay, an explicit startTime is kept,
    // and only a missing one becomes "now".
    if (this.startDelay > 0 || this.startTime == null) {
      this.startTime = new Date(System.currentTimeMillis() + this.startDelay);
    }
    if (this.timeZone == null) {
      this.timeZone = TimeZone.getDefault();
    }
    
    // Every afterPropertiesSet call builds a fresh trigger from the current field values.
    DynamicCronTriggerBean cti = new DynamicCronTriggerBean();
    cti.setName(this.name);
    cti.setGroup(this.group);
    if (this.jobDetail != null) {
      // Without a jobDetail, the trigger carries no job key.
      cti.setJobKey(jobDetail.getKey());
    }
    cti.setJobDataMap(this.jobDataMap);
    cti.setStartTime(this.startTime);
    cti.setCronExpression(this.cronExpression);
    cti.setTimeZone(this.timeZone);
    cti.setCalendarName(this.calendarName);
    cti.setPriority(this.priority);
    cti.setMisfireInstruction(this.misfireInstruction);
    cti.setDescription(this.description);
    // Copied so the built trigger passes its own afterPropertiesSet check.
    cti.setSystemParameterName(this.systemParameterName);
    this.cronTrigger = cti;
    
  }

  
  @Override
  public CronTrigger getObject() {
	  // Null until afterPropertiesSet has run.
	  return this.cronTrigger;
  }

  @Override
  public Class<?> getObjectType() {
  	return CronTrigger.class;
  }

  @Override
  public boolean isSingleton() {
  	return true;
  }	

}
