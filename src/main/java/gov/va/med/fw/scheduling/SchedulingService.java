/*
 * Declares the framework's scheduling contract around a Quartz Scheduler: accessors for the
 * scheduler, a clustered flag and the future and immediate trigger keys, then operations to
 * schedule, fire immediately, unschedule, reschedule, interrupt, query and pause or resume jobs
 * and triggers. Every operation beyond the accessors may throw SchedulerException.
 */
package gov.va.med.fw.scheduling;

import gov.va.med.fw.service.trigger.TriggerEvent;

import java.util.Date;
import java.util.List;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;

/**
 * Central scheduling services.
 *
 */
public interface SchedulingService {
	
	public static final String IMMEDIATE_TRIGGER_NAME = "immediate";
	public static final String FUTURE_TRIGGER_NAME = "future";
	
	public boolean isClustered();
	public void setIsClustered(boolean isClustered);
	
	public Scheduler getScheduler();
	public void setScheduler(Scheduler scheduler);

	public String getFutureTriggerKey();
	public void setFutureTriggerKey(String triggerKey);
	
	public String getImmediateTriggerKey();
	public void setImmediateTriggerKey(String triggerKey);
	
	/**
	 * Takes a Spring JobDetailFactoryBean rather than a built JobDetail, so callers can pass the
	 * factory bean itself.
	 */
	public Date schedule(JobDetailFactoryBean jobDetailFactoryBean, Trigger trigger) throws SchedulerException;
	/**
	 * invocationArguments are passed to the job, which fires numberOfHoursDelayed hours from now
	 * under the given trigger name and group.
	 */
	public Date schedule(JobDetail jobDetail, List invocationArguments, double numberOfHoursDelayed, String triggerName, String triggerGroup) 
	    throws SchedulerException;
	/**
	 * Schedules a trigger alone, without a job detail argument.
	 */
	public Date schedule(Trigger trigger) throws SchedulerException;
	/**
	 * These three overloads fire a job right away, starting from an invocation context, a job
	 * detail or a trigger event.
	 */
	public void fireJobWithImmediateTrigger(ScheduledProcessInvocationContext invocationContext) throws SchedulerException;
	public void fireJobWithImmediateTrigger(JobDetail jobDetail) throws SchedulerException;
	public void fireJobWithImmediateTrigger(TriggerEvent triggerEvent) throws SchedulerException;
	public boolean unschedule(String triggerName, String groupName) throws SchedulerException;
	public Date reschedule(String triggerName, String groupName, Trigger trigger) throws SchedulerException;
	/**
	 * Interrupt can target a job by name and group or by its JobDetail.
	 */
	public boolean interrupt(String jobName, String groupName) throws SchedulerException;
	public boolean interrupt(JobDetail jobDetail) throws SchedulerException;
	public List<String> getJobGroupNames() throws SchedulerException;
	public List<String> getJobNames(String groupName) throws SchedulerException;
	public List<String> getTriggerGroupNames() throws SchedulerException;
	/**
	 * Unlike the job and trigger group lookups, which return List<String>, trigger names come back
	 * as a String array.
	 */
	public String[] getTriggerNames(String groupName) throws SchedulerException;
	public JobDetail getJobDetail(String jobName, String groupName) throws SchedulerException;
	public Trigger getTrigger(String triggerName, String triggerGroup) throws SchedulerException;
	/**
	 * Returns this package's TriggerStatus type, not Quartz's Trigger.TriggerState.
	 */
	public TriggerStatus getTriggerStatus(String triggerName, String triggerGroup) throws SchedulerException;
	/**
	 * Pausing works at three scopes, one job, one trigger group or all jobs, and each has a resume
	 * counterpart taking the same arguments.
	 */
	public void pauseJob(String jobName, String jobGroup) throws SchedulerException;
	public void pauseTriggerGroup(String triggerGroup) throws SchedulerException;
	public void pauseAllJobs() throws SchedulerException;
	public void resumeJob(String jobName, String jobGroup) throws SchedulerException;
	public void resumeTriggerGroup(String triggerGroup) throws SchedulerException;
	public void resumeAllJobs() throws SchedulerException;
	
}
