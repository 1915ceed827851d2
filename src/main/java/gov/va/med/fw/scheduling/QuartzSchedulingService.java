package gov.va.med.fw.scheduling;

import gov.va.med.fw.service.AbstractComponent;
import gov.va.med.fw.service.trigger.TriggerEvent;
import gov.va.med.fw.util.InvalidConfigurationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;

/**
 * Manages the scheduling of and management of scheduled jobs.  A scheduled object consists of a single {@link JobDetail},
 * which defines the executable code to run and a {@link Trigger} which defines when to run the executable code.
 * Note also that the scheduler service is capable of scheduling a stored {@link JobDetail} as well.
 * The scheduler service is a wrapper around the {@link Scheduler} interface defined in the quartz API.
 * 
 */
public class QuartzSchedulingService extends AbstractComponent implements Serializable, SchedulingService {

  private static final long serialVersionUID =  3171280925841379597L;
  
  
  /**
   * Longer trigger names are cut to this length, keeping the end of the name (see scheduleJob).
   */
  static final int TRIGGER_NAME_MAX_LENGTH = 200;
  private Scheduler scheduler = null;
  
  /**
   * Bean names looked up through getComponent for every new trigger. Both must be set (see
   * afterPropertiesSet).
   */
  private String immediateTriggerKey;
  private String futureTriggerKey;
  
  
  /**
   * Only stored and reported. No scheduling path in this class reads it.
   */
  private boolean isClustered = false;
  
  /*
   * (non-Javadoc)
   * @see gov.va.med.fw.service.AbstractComponent#afterPropertiesSet()
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    
     // The superclass checks run first. A missing scheduler or trigger key then fails startup
     // rather than the first schedule call.
     super.afterPropertiesSet();
     
     Validate.notNull(scheduler, "A scheduler must be configured");
     Validate.notNull(immediateTriggerKey, "A immediateTriggerKey must be configured");
     Validate.notNull(futureTriggerKey, "A futureTriggerKey must be configured");
  }
  
  
  /**
   * Return the flag indicating if this scheduler is configured in a cluster.
   * 
   *
   * @see SchedulingService#isClustered()
   */
  @Override
  public boolean isClustered() {
    return isClustered;
  }

  /**
   * Set the value indicating whether or not this scheduling service instance is configured to
   * participate in a cluster of other services.
   */
  @Override
  public void setIsClustered(boolean flag) {
    isClustered = flag;
  }

  /**
   * The templatized scheduler.
   * @return the scheduler to which all jobs are scheduled.
   */
  @Override
  public Scheduler getScheduler() {
    return scheduler;
  }
  
  /**
   * set the scheduler that will be used to schedule all jobs.
   */
  @Override
  public void setScheduler(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public String getFutureTriggerKey() {
    return futureTriggerKey;
  }

  @Override
  public void setFutureTriggerKey(String futureTriggerKey) {
    this.futureTriggerKey = futureTriggerKey;
  }
  
  @Override
  public String getImmediateTriggerKey() {
    return immediateTriggerKey;
  }

  @Override
  public void setImmediateTriggerKey(String immediateTriggerKey) {
    this.immediateTriggerKey = immediateTriggerKey;
  }

  
  /**
   * Schedules a job, represented by a {@link JobDetail} to be executed by a {@link Trigger}.  If a trigger with
   * the same name already exists in the same group, the error is logged and {@code null} is returned.
   * @param jobDetail the job to schedule.
   * @param trigger the trigger used to instantiate the job, cannot be {@code null}.
   * 
   * @return a {@code Date} indicating the first time to fire the trigger
   *         or {@code null} if the job was not scheduled (see the above note)
   */
   public Date schedule(JobDetail jobDetail, Trigger trigger) throws SchedulerException
   {
       return  scheduleJob(jobDetail, trigger);
   }
   
   
   
   /**
    * Schedules a trigger whose job is already known to the scheduler.
    * @param trigger 
    * 
    * @return a {@code Date} indicating the first time to fire the trigger
    *         or {@code null} if the job was not scheduled
    */
   private Date scheduleJob(Trigger trigger) throws SchedulerException {
     return scheduleJob(null,trigger);
   }
   
   
   /**
    * Schedules the trigger, storing the job with it when job is non-null and not yet stored.
    * Returns null when a trigger with the same key already exists.
    */
   private Date scheduleJob(JobDetail job, Trigger trigger) throws SchedulerException {
     
     // Any trigger not extending AbstractTrigger fails with ClassCastException before anything is
     // stored.
     AbstractTrigger abstractTrigger = (AbstractTrigger) trigger;
     Date date = null;
     String baseTriggerName = abstractTrigger.getKey().getName();
     try {
       // Keep only the last TRIGGER_NAME_MAX_LENGTH characters of the trigger name.
       if (baseTriggerName.length() > TRIGGER_NAME_MAX_LENGTH) {
         // Keeps the tail so a generated "-<millis>" suffix survives. For example, a 250-character
         // name keeps characters 50 to 249.
         abstractTrigger.setName(StringUtils.substring(baseTriggerName, baseTriggerName.length() - TRIGGER_NAME_MAX_LENGTH, baseTriggerName.length()));
       }
       // With a job not yet stored, Quartz stores job and trigger together. Otherwise the job named
       // by the trigger must already be stored.
       if (job != null && !getScheduler().checkExists(job.getKey())) {
         date = getScheduler().scheduleJob(job, abstractTrigger);
       } else {
       
       date = getScheduler().scheduleJob(abstractTrigger);
       }
     } catch (JobPersistenceException e) {
       if (logger.isErrorEnabled())
         logger.error("Error while Scheduling Trigger[ TriggerName[" + abstractTrigger.getName() + "]" + " in group [" + 
           abstractTrigger.getGroup() +"]}", e);
       // Only ObjectAlreadyExistsException is swallowed. It is logged, and the method returns null
       // instead of a fire time.
       if (!(e instanceof ObjectAlreadyExistsException)) {
         //Rethrow if it is some other kind of exception.
         throw e;
       }
       //If the exception derived from ObjectAlreadyExistsException
       //Then we can assume the trigger already exists and no need
       //to create it again.
       if (logger.isErrorEnabled())
         logger.error("Error while Scheduling Trigger[ TriggerName[" + abstractTrigger.getName() + "]" + " in group [" + 
             abstractTrigger.getKey().getGroup() +"]  But failed with Object Already Exists Exception, NO Need to create the trigger!");        
     }
     
     return date;
   }
   
  /**
   * Schedule the job of the parameter to run once in a specified number of hours.
   * @param jobDetail the job to be executed.
   * @param contextDataForThisTrigger the arguments passed into the {@link ScheduledExecutable} objects 
   * Executable method.
   * @param numberOfHoursDelayed the number of hours from now to schedule the task.
   * Fractions work as well.
   * @param triggerName the name of the trigger.
   * @param triggerGroup the group of the trigger.
   * 
   * @return a {@code Date} indicating the first time to fire the trigger
   *         or {@code null} if the job was not scheduled
   */
  @Override
  public Date schedule(JobDetail jobDetail, List contextDataForThisTrigger, double numberOfHoursDelayed, 
      String triggerName, String triggerGroup) throws SchedulerException {
  
    String jobName = jobDetail.getKey().getName();
    String jobGroup = jobDetail.getKey().getGroup();
    // addJob is false because the job is stored together with the trigger by schedule(jobDetail,
    // trigger), or is already stored.
    SimpleTriggerImpl trigger = (SimpleTriggerImpl) getSimpleTrigger(futureTriggerKey, jobDetail, triggerName, triggerGroup, false);
    trigger.setJobName(jobName);
    trigger.setJobGroup(jobGroup);
    
    // The caller's name and group replace the generated ones. Reusing a name that is still
    // scheduled therefore ends in the already-exists path.
    trigger.setName(triggerName);
    trigger.setGroup(triggerGroup);

    //Delay the time at which the job fires.
    //First calc how many minutes are in "numberOfHoursDelayed" (rounded, since the
    //parameter is not limited to integers), then multiply that number by 60 
    //to obtain seconds and then again by 1000 to obtain milliseconds.
    long executionStartDelay = Math.round(numberOfHoursDelayed * 60) * 60 * 1000;
    // Hours are rounded to whole minutes, then turned into milliseconds. For example, 1.5 h
    // becomes 90 min, which is 5,400,000 ms. 0.01 h becomes 1 min. A negative value puts the start
    // time in the past.
    trigger.setStartTime(new Date(System.currentTimeMillis() + executionStartDelay));
    // Null and empty lists both drop the key. An array is stored, matching what the
    // invocation-context path puts there.
    if (contextDataForThisTrigger != null && !contextDataForThisTrigger.isEmpty()) {
      trigger.getJobDataMap().put(StatelessScheduledService.ARGUMENTS_METHOD, contextDataForThisTrigger.toArray());
    } else {
      trigger.getJobDataMap().remove(StatelessScheduledService.ARGUMENTS_METHOD);
    }
    return  schedule(jobDetail, trigger);
  } 
  
  
  /* (non-Javadoc)
   * @see gov.va.med.fw.scheduling.SchedulingService#schedule(org.quartz.Trigger)
   */
  @Override
  public Date schedule(Trigger trigger) throws SchedulerException
  {
     return scheduleJob(trigger);
  }

  /* (non-Javadoc)
   * @see gov.va.med.fw.scheduling.SchedulingService#fireJobWithImmediateTrigger(gov.va.med.fw.scheduling.ScheduledProcessInvocationContext)
   */
  @Override
  public void fireJobWithImmediateTrigger(ScheduledProcessInvocationContext invocationContext) throws SchedulerException {
    
    if (logger.isInfoEnabled())
      logger.info("Scheduling job[" + invocationContext.getJobName() + "]" + 
          " in group [" + invocationContext.getJobGroup() +"] for immediate execution");
    // Builds the trigger from the context's job bean, renamed to the context's job name and group.
    Trigger simpleTrigger = getSimpleTrigger(immediateTriggerKey, invocationContext);
    schedule(simpleTrigger);
      
  }
  
  @Override
  public void fireJobWithImmediateTrigger(JobDetail job) throws SchedulerException{
    
    Validate.notNull(job,"A job must not be null");
    
    if (logger.isInfoEnabled())
      logger.info("Scheduling job[" + job.getKey().getName() + "]" + 
          " in group [" + job.getKey().getGroup() +"] for immediate execution");
    // addJob is true, so the job is stored, replacing any with the same key, before the trigger is
    // scheduled on its own.
    SimpleTrigger simpleTrigger = getSimpleTrigger(immediateTriggerKey,job, null, null, true);
    schedule(simpleTrigger);
  }

  /* (non-Javadoc)
   * @see gov.va.med.fw.scheduling.SchedulingService#fireJobWithImmediateTrigger(gov.va.med.fw.service.trigger.TriggerEvent)
   */
  @Override
  public void fireJobWithImmediateTrigger(TriggerEvent event) throws SchedulerException {
    fireJobWithImmediateTrigger( (ScheduledProcessInvocationContext)event.getPayload() );
  }

  /* (non-Javadoc)
   * @see gov.va.med.fw.scheduling.SchedulingService#unschedule(java.lang.String, java.lang.String)
   */
  @Override
  public boolean unschedule(String triggerName, String groupName) throws SchedulerException {
    
       Trigger trigger = getTrigger(triggerName, groupName);
       // Returns false without calling the scheduler when no such trigger exists.
       return (trigger != null) && getScheduler().unscheduleJob(new TriggerKey(triggerName, groupName));
  }
  
  
  /* (non-Javadoc)
   * @see gov.va.med.fw.scheduling.SchedulingService#reschedule(java.lang.String, java.lang.String, org.quartz.Trigger)
   */
  @Override
  public Date reschedule(String triggerName, String groupName, Trigger newTrigger) throws SchedulerException{
    
    // Quartz returns null when no trigger has the given key.
    return getScheduler().rescheduleJob(new TriggerKey(triggerName, groupName), newTrigger);
    
  }
  
  /* (non-Javadoc)
   * @see gov.va.med.fw.scheduling.SchedulingService#interrupt(java.lang.String, java.lang.String)
   */
  @Override
  public boolean interrupt(String jobName, String jobGroup) throws SchedulerException {
    Validate.notNull(jobName, "JobName must not be null.");
    if (logger.isInfoEnabled())
      logger.info("Interrupting a job[" + jobName + "]" + " in group [" + jobGroup +"] .");
    // A null jobGroup makes JobKey use the Quartz default group.
    return getScheduler().interrupt(new JobKey(jobName, jobGroup));
  }
  
  /* (non-Javadoc)
   * @see gov.va.med.fw.scheduling.SchedulingService#interrupt(org.quartz.JobDetail)
   */
  @Override
  public boolean interrupt(JobDetail jobDetail) throws SchedulerException {
    Validate.notNull(jobDetail, "JobDetail must not be null.");
    return interrupt(jobDetail.getKey().getName(), jobDetail.getKey().getGroup());
  }

  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#getJobGroupNames()
 */
  @Override
  public List<String> getJobGroupNames() throws SchedulerException{
    return scheduler.getJobGroupNames();
  }
  
  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#getJobNames(java.lang.String)
 */
  @Override
  public List<String> getJobNames(String groupName) throws SchedulerException{
    
    List<String> jobNames = new ArrayList<String>();
    // An unknown group gives an empty list.
    for ( JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))){
      jobNames.add(jobKey.getName());
    }
    return jobNames;
  }
  
  
  
  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#getTriggerGroupNames()
 */
  @Override
  public List<String> getTriggerGroupNames() throws SchedulerException{
    return scheduler.getTriggerGroupNames();
  }
  
  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#getTriggerNames(java.lang.String)
 */
  @Override
  public String[] getTriggerNames(String groupName) throws SchedulerException{
    ArrayList<String> triggerList = new ArrayList<String>();
    for ( TriggerKey triggerKey : scheduler.getTriggerKeys( (GroupMatcher.triggerGroupEquals(groupName)) )){      
      triggerList.add(triggerKey.getName());
    }
    return triggerList.toArray(new String[triggerList.size()]);
  }
  
  
  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#getJobDetail(java.lang.String, java.lang.String)
 */
  @Override
  public JobDetail getJobDetail(String jobName, String jobGroup) throws SchedulerException {
    return scheduler.getJobDetail(new JobKey(jobName, jobGroup));
  }
 
  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#getTrigger(java.lang.String, java.lang.String)
 */
  @Override
  public Trigger getTrigger(String triggerName, String triggerGroup) throws SchedulerException {    
    return scheduler.getTrigger(new TriggerKey(triggerName, triggerGroup));
  }

  
  
  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#getTriggerStatus(java.lang.String, java.lang.String)
 */
  @Override
  public TriggerStatus getTriggerStatus(String triggerName, String triggerGroup) throws SchedulerException {
    Trigger trigger = getTrigger(triggerName, triggerGroup);
    TriggerStatus status = new TriggerStatus();
    // For an unknown trigger the status comes back unfilled, with no next fire time.
    if (trigger != null) {
      status.setNextFireTime(trigger.getNextFireTime());
      Trigger.TriggerState quartzStatus = scheduler.getTriggerState(new TriggerKey(triggerName, triggerGroup));
      // Any state not listed, such as NONE, is reported by its enum name.
      if (quartzStatus  == Trigger.TriggerState.NORMAL)
        status.setStatus(TriggerStatus.NORMAL_STATUS);
      else if (quartzStatus  == Trigger.TriggerState.ERROR)
        status.setStatus("ERROR");
      else if (quartzStatus  == Trigger.TriggerState.COMPLETE)
        status.setStatus("COMPLETE");
      else if (quartzStatus  == Trigger.TriggerState.PAUSED)
        status.setStatus(TriggerStatus.PAUSED_STATUS);
      else if (quartzStatus  == Trigger.TriggerState.BLOCKED)
        status.setStatus("BLOCKED");
      else
        status.setStatus(""+quartzStatus);
      
    }
    return status;
  }
   
   /**
    * Builds an immediate trigger for a copy of the job bean, renamed from the context. Any failure
    * surfaces as a SchedulerException.
    */
   private SimpleTrigger getSimpleTrigger(String triggerBeanName, ScheduledProcessInvocationContext context)
   throws SchedulerException {
     Throwable cause = null;
     try {
       //Give the job the name and group taken from the invocation context.
       Object component = getComponent(context.getJobDetailBeanName(), JobDetail.class);
       // A missing or non-JobDetail bean leaves job null, and the call below then fails inside the
       // catch.
       JobDetail job = component instanceof JobDetail ? (JobDetail) component : null;
       // The builder produces a new JobDetail carrying the context identity.
       job = job.getJobBuilder().withIdentity(context.getJobName(), context.getJobGroup()).build();
       
       SimpleTrigger trigger = getSimpleTrigger(triggerBeanName, job,null, null, true);
       
       //Use an Array for Method Arguments.  An array with a null argument in it CAN be serialized. However
       //a List with a null value in it is NOT allowed in the JDBCJobStore environment.
       //If null, simply remove the methodArguments field from the JOB_DATA blob.
       //A single argument, given as itself, is put as a one-element array.
       if (context.getInvocationArguments() != null) {
         Object arguments = context.getInvocationArguments();
         trigger.getJobDataMap().put(StatelessScheduledService.ARGUMENTS_METHOD, 
             arguments instanceof Object[] ? arguments : new Object[] { arguments });
       } else {
         trigger.getJobDataMap().remove(StatelessScheduledService.ARGUMENTS_METHOD);
       }           
       // Always put, even when the execution context is null.
       trigger.getJobDataMap().put("executionContext", 
           context.getExecutionContext());
       return trigger;
     } catch(Throwable t) {
       cause = new InvalidConfigurationException("Unable to get a SimpleTrigger for job", t);
     }
     // Reached only after the catch block has recorded the cause.
     throw new SchedulerException("Unable to trigger task immediately", cause);
   }
 
   /**
    * Creates a trigger from the named bean with a name not currently in use, then makes it fire
    * the job. When addJob is true, the job is also stored.
    */
   private SimpleTrigger getSimpleTrigger(String triggerBeanName, JobDetail job, String triggerName, String triggerGroup, boolean addJob)
   throws SchedulerException {
    try {
      SimpleTrigger newTrigger = (SimpleTrigger)getComponent(triggerBeanName, SimpleTrigger.class);  
      
      //Get your new trigger.  This will have the current time in milliseconds appended to the name.
      String baseName = null;
      //Trigger a job with a familiar name.
      if (triggerName !=null) {
        baseName = triggerName;
      } else {//create a trigger with a generated name.
        // With no triggerName, the base name is "<bean trigger name>-<job name>".
        baseName = newTrigger.getKey().getName()+"-"+job.getKey().getName();
      }
      
      // Appends the current time, as in "base-<millis>". The group stays the bean's group unless
      // triggerGroup is given.
      newTrigger = newTrigger.getTriggerBuilder().withIdentity(baseName+"-"+System.currentTimeMillis()).build();
      
      
      if (triggerGroup != null) {
        newTrigger = newTrigger.getTriggerBuilder().withIdentity(newTrigger.getKey().getName(), triggerGroup).build();
      }
      
      Trigger currentTrigger = this.scheduler.getTrigger(new TriggerKey(newTrigger.getKey().getName(), newTrigger.getKey().getGroup()));
      // Within the same millisecond the same name is produced again, so the loop repeats until the
      // clock advances.
      while (currentTrigger != null) {
        //Keep generating names until one is not already in use.
        newTrigger = newTrigger.getTriggerBuilder().withIdentity(baseName+"-"+System.currentTimeMillis()).build();
        
       currentTrigger = scheduler.getTrigger(new TriggerKey(newTrigger.getKey().getName(), newTrigger.getKey().getGroup())); 
       }
      
      //Make the trigger, under its unique name, fire the job.
      newTrigger = newTrigger.getTriggerBuilder().forJob(job).build();

      // Triggers that are InitializingBeans are initialised after their final identity is set.
      if (newTrigger instanceof InitializingBean) {
        ( (InitializingBean) newTrigger).afterPropertiesSet();
      }
      
      if (addJob) {
        // replace=true overwrites a stored job with the same key; a non-durable job is kept
        // until its trigger is scheduled.
        scheduler.addJob(job, true, true);
      }
      
      return newTrigger;
    } catch(Exception e) {
      InvalidConfigurationException configException = new InvalidConfigurationException("Unable to get a SimpleTrigger for job", e);
      throw new SchedulerException("Unable to trigger task immediately", configException);
    }
  }



  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#pauseJob(java.lang.String, java.lang.String)
 */
  @Override
  public void pauseJob(String jobName, String jobGroup) throws SchedulerException
  {
    scheduler.pauseJob(new JobKey(jobName, jobGroup));
  }

  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#pauseAllJobs()
 */
  @Override
  public void pauseAllJobs() throws SchedulerException
  {
    scheduler.pauseAll();
  }

  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#resumeJob(java.lang.String, java.lang.String)
 */
  @Override
  public void resumeJob(String jobName, String jobGroup) throws SchedulerException
  {
    scheduler.resumeJob(new JobKey(jobName, jobGroup));
  }

  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#resumeAllJobs()
 */
  @Override
  public void resumeAllJobs() throws SchedulerException
  {
    scheduler.resumeAll();
  }

  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#pauseTriggerGroup(java.lang.String)
 */
  @Override
  public void pauseTriggerGroup(String groupName) throws SchedulerException
  {
    scheduler.pauseTriggers(GroupMatcher.triggerGroupEquals(groupName)); 
  }

  /* (non-Javadoc)
 * @see gov.va.med.fw.scheduling.SchedulingService#resumeTriggerGroup(java.lang.String)
 */
  @Override
  public void resumeTriggerGroup(String groupName) throws SchedulerException
  {
    scheduler.resumeTriggers(GroupMatcher.triggerGroupEquals(groupName));
  }


@Override
public Date schedule(JobDetailFactoryBean jobDetailFactoryBean, Trigger trigger) throws SchedulerException {
	return schedule(jobDetailFactoryBean.getObject(), trigger);
}

}
