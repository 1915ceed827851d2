package gov.va.med.fw.batchprocess;

import gov.va.med.fw.scheduling.ScheduledProcessInvocationContext;
import gov.va.med.fw.service.AbstractComponent;
import gov.va.med.fw.util.Reflector;

/**
 * Calls the method named in the invocation context on the bean named in it. The scheduled jobs
 * find this service by the bean name {@code BatchProcessService}.
 */
public class BatchProcessServiceImpl extends AbstractComponent implements BatchProcessService {

	private static final long serialVersionUID = 4046424755386001736L;

	/**
	 * Several arguments come as an Object array, one as itself, none as null.
	 *
	 * @see BatchProcessService#executeJob(ScheduledProcessInvocationContext)
	 */
	public void executeJob(ScheduledProcessInvocationContext invocationContext) throws Exception {
		Object service = getComponent(invocationContext.getServiceName(), Object.class);
		Object arguments = invocationContext.getInvocationArguments();
		Object[] args = null;
		if (arguments instanceof Object[]) {
			args = (Object[]) arguments;
		} else if (arguments != null) {
			args = new Object[] { arguments };
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Job [" + invocationContext.getJobName() + "] calls " + invocationContext.getServiceName() + "."
					+ invocationContext.getMethodName());
		}
		Reflector.invoke(service, invocationContext.getMethodName(), args);
	}
}
