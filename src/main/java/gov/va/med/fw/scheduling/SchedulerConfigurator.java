package gov.va.med.fw.scheduling;

import gov.va.med.fw.service.AbstractComponent;

import org.apache.commons.lang.Validate;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Registers the given list of Triggers and JobDetails to the Quartz scheduler.
 * Destructive registration operations are controlled by configuration parameters so
 * they can be applied selectively across clustered and non-clustered environments.    
 *
 */
public class SchedulerConfigurator extends AbstractComponent {
	
	private Scheduler scheduler = null;
	private Trigger[] triggers = null;
	private JobDetail[] jobDetails = null;
	private boolean overwriteExistingJobs = true;
	private PlatformTransactionManager transactionManager;
	
	/**
	 * Indicates whether to destructively overwrite any existing triggers or job details
	 * which happen to match an existing trigger or job details with the same name or group name.
	 * defaults to true.
	 * @return true to overwrite
	 */
	public boolean isOverwriteExistingJobs() {
		return overwriteExistingJobs;
	}
	/**
	 * Indicates whether to destructively overwrite any existing triggers or job details
	 * which happen to match an existing trigger or job details with the same name or group name.
	 * defaults to true.
	 * 
	 * @param overwriteExistingJobs true to overwrite
	 */
	public void setOverwriteExistingJobs(boolean overwriteExistingJobs) {
		this.overwriteExistingJobs = overwriteExistingJobs;
	}
	/**
	 * Required attribute to register triggers and job details to.
	 * @param scheduler
	 */
	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}
	/**
	 * Triggers to register with the scheduler.
	 * @param triggers
	 */
	public void setTriggers(Trigger[] triggers) {
		this.triggers = triggers;
	}
	/**
	 * Job Details to register with the scheduler.
	 * @param jobDetails
	 */
	public void setJobDetails(JobDetail[] jobDetails) {
		this.jobDetails = jobDetails;
	}
	/**
	 * The transaction manager used for database transactions, to which the jobstore
	 * is suppose to participate in. Defaults to null.
	 */
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * The transaction manager used for database transactions, to which the jobstore
	 * is suppose to participate in. Defaults to null. If the transaction manager is set,
	 * registration will occur within a single transaction.
	 * @param transactionManager
	 */
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * Ensures required scheduler exists and registers any triggers and job details.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// The scheduler must be present before any registration is attempted, otherwise every
		// later call would fail on a null reference.
		super.afterPropertiesSet();
		Validate.notNull(this.scheduler, "A scheduler is required");
		
		TransactionStatus transactionStatus = null;
		
		// With no transaction manager, registration runs outside any transaction and partial
		// registration is left in place on failure.
		if (transactionManager != null) {
			transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition());
		}
		
		try {
			if (this.jobDetails != null && this.jobDetails.length > 0) {
				scheduleJobDetails(this.jobDetails);
			}
			
			if (this.triggers != null && this.triggers.length > 0) {
				scheduleTriggers(this.triggers);
			}
		} catch (Throwable ex) {
			if (transactionStatus != null) {
				try {
					transactionManager.rollback(transactionStatus);
				}
				catch (TransactionException tex) {
					// The original registration failure is logged here because the rollback
					// exception thrown next replaces it.
					logger.error("Job registration exception overridden by rollback exception", ex);
					throw tex;
				}
			}
			
			// Whatever fails, callers only ever see a SchedulerException; an Error is wrapped
			// without a cause because the constructor used here takes an Exception.
			if (ex instanceof SchedulerException) {
				throw (SchedulerException) ex;
			}
			if (ex instanceof Exception) {
				throw new SchedulerException("Registration of jobs and triggers failed: " + ex.getMessage(), (Exception) ex);
			}
			throw new SchedulerException("Registration of jobs and triggers failed: " + ex.getMessage());
		}
		// Commit happens only after both triggers and job details registered without error, so a
		// failure in either rolls back both.
		if (transactionStatus != null) {
			transactionManager.commit(transactionStatus);
		}
	}
	
	/**
	 * Registers triggers with the scheduler. Triggers not yet known to the scheduler are scheduled.
	 * Existing triggers are only rescheduled when overwriting is enabled, the trigger is not an
	 * ImmutableInitTrigger and the existing trigger is not paused.
	 * @throws SchedulerException 
	 */
	protected void scheduleTriggers(Trigger[] triggers) throws SchedulerException {
		Trigger trigger = null;
		JobDetail jobDetail = null;
		for (int i = 0; i < triggers.length; i++) {
			trigger = triggers[i];
			// Spring's trigger factory beans hand the trigger's job detail on in its job data map.
			jobDetail = (JobDetail) trigger.getJobDataMap().remove("jobDetail");
			// Looking up the trigger and its state before deciding lets paused triggers keep their
			// pause instead of being replaced.
			Trigger existingTrigger = scheduler.getTrigger(trigger.getKey());
			Trigger.TriggerState existingTriggerStatus = scheduler.getTriggerState(trigger.getKey());
			if (existingTrigger == null) {
				if (jobDetail != null) {
					addJobDetailToScheduler(jobDetail);
				}
				try {
					// Another cluster node may have stored the same trigger between the lookup and
					// this call, which surfaces as an ObjectAlreadyExistsException; any other
					// failure reaches the caller.
					scheduler.scheduleJob(trigger);
				} catch (ObjectAlreadyExistsException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("Unexpectedly found existing job, assumably due to cluster race condition", e);
					}
					// An ImmutableInitTrigger is never replaced once stored, even when overwriting
					// is enabled.
					if (overwriteExistingJobs && !(trigger instanceof ImmutableInitTrigger)) {
						scheduler.rescheduleJob(trigger.getKey(), trigger);
					}
				}
				
			} else if (overwriteExistingJobs 
					&& !(trigger instanceof ImmutableInitTrigger) 
					&& existingTriggerStatus != Trigger.TriggerState.PAUSED) {
				
				// the job detail is added first so the rescheduled trigger can refer to it
				if (jobDetail != null) {
					addJobDetailToScheduler(jobDetail);
				}
				// Rescheduling replaces the stored trigger with this one, which resets its timing;
				// paused triggers are skipped above so a pause set at runtime survives a restart.
				scheduler.rescheduleJob(trigger.getKey(), trigger);
			}
		}
	}

	/**
	 * Job details are registered before triggers, so a trigger can refer to a job that only the
	 * job details hold. Overwriting rules in addJobDetailToScheduler apply to each one in array
	 * order.
	 */
	protected void scheduleJobDetails(JobDetail[] jobDetails) throws SchedulerException {

		for (int i = 0; i < jobDetails.length; i++) {
			addJobDetailToScheduler(jobDetails[i]);
		}
	}
	   
	private void addJobDetailToScheduler(JobDetail job) throws SchedulerException {
		if (scheduler.getJobDetail(job.getKey()) != null) {
			// A ClusterAwareJobDetailBean that already exists is left untouched so a restarting
			// node does not replace the copy shared by the cluster.
			if (overwriteExistingJobs && !(job instanceof ClusterAwareJobDetailBean)) {
				scheduler.addJob(job, overwriteExistingJobs, true);
			}
		} else {
			try {
			
				// This always evaluates to true: a non-durable job gives true from the first
				// branch and a durable one gives true from isDurable().
				boolean overwrite = !job.isDurable() ? true : job.isDurable();
				// a non-durable job is kept until the trigger that follows is scheduled
				scheduler.addJob(job, overwrite, true);
			} catch (ObjectAlreadyExistsException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Unexpectedly found existing job, assumably due to cluster race condition", e);
				}
				if (overwriteExistingJobs && !(job instanceof ClusterAwareJobDetailBean)) {
					scheduler.addJob(job, true, true);
				}
			}
		}
    }
	
}
