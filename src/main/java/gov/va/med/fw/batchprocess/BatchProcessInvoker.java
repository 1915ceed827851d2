package gov.va.med.fw.batchprocess;

import gov.va.med.fw.scheduling.ScheduledProcessInvocationContext;

/**
 * Runs batch processes for scheduled jobs. Optional: when the application context holds a bean
 * of this type under its short class name, scheduled jobs are run through it.
 */
public interface BatchProcessInvoker {

	/**
	 * @param jobName the name of the job
	 * @return the detail of the batch process of that job, or null when there is none
	 */
	public BatchProcessDetail getBatchProcessDetail(String jobName);

	/**
	 * Runs the batch process.
	 *
	 * @param detail the batch process to run
	 * @param invocationContext the service method, arguments and job of this run
	 */
	public void invokeBatchProcessWithEvent(BatchProcessDetail detail, ScheduledProcessInvocationContext invocationContext)
			throws Exception;
}
