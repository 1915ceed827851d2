package gov.va.med.fw.batchprocess;

import gov.va.med.fw.scheduling.ScheduledProcessInvocationContext;

/**
 * Runs the work of a scheduled job.
 */
public interface BatchProcessService {

	/**
	 * Calls the service method named in the context with the context's arguments.
	 *
	 * @param invocationContext the service, method, arguments and job of this run
	 */
	public void executeJob(ScheduledProcessInvocationContext invocationContext) throws Exception;
}
