package gov.va.med.fw.scheduling;

import java.io.Serializable;

/**
 * Describes one run of a scheduled process: the job that runs it, the service method it calls
 * and the arguments it passes.
 */
public class ScheduledProcessInvocationContext implements Serializable {

	private static final long serialVersionUID = -3279934160911652815L;

	private Object invocationArguments;

	private String executionContext;

	private String serviceName;

	private String methodName;

	private String jobName;

	private String jobGroup;

	private String jobDetailBeanName;

	/**
	 * @return the arguments: one argument as itself, several as an Object array, or null
	 */
	public Object getInvocationArguments() {
		return invocationArguments;
	}

	/**
	 * @param invocationArguments one argument as itself, several as an Object array
	 */
	public void setInvocationArguments(Object invocationArguments) {
		this.invocationArguments = invocationArguments;
	}

	/**
	 * @return the execution context of the run
	 */
	public String getExecutionContext() {
		return executionContext;
	}

	/**
	 * @param executionContext the execution context of the run
	 */
	public void setExecutionContext(String executionContext) {
		this.executionContext = executionContext;
	}

	/**
	 * @return the bean name of the service to call
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName the bean name of the service to call
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the name of the service method to call
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param methodName the name of the service method to call
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * @return the name of the job
	 */
	public String getJobName() {
		return jobName;
	}

	/**
	 * @param jobName the name of the job
	 */
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * @return the group of the job
	 */
	public String getJobGroup() {
		return jobGroup;
	}

	/**
	 * @param jobGroup the group of the job
	 */
	public void setJobGroup(String jobGroup) {
		this.jobGroup = jobGroup;
	}

	/**
	 * @return the bean name of the JobDetail to run
	 */
	public String getJobDetailBeanName() {
		return jobDetailBeanName;
	}

	/**
	 * @param jobDetailBeanName the bean name of the JobDetail to run
	 */
	public void setJobDetailBeanName(String jobDetailBeanName) {
		this.jobDetailBeanName = jobDetailBeanName;
	}
}
