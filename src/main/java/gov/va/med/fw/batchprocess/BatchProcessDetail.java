package gov.va.med.fw.batchprocess;

/**
 * Identifies a batch process by the name and group of its job.
 */
public class BatchProcessDetail {

	private String jobName;

	private String groupName;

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
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @param groupName the group of the job
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
