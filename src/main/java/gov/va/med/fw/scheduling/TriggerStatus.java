package gov.va.med.fw.scheduling;

import java.util.Date;

/**
 * The state of a scheduled trigger and the next time it fires.
 */
public class TriggerStatus {

	/** Status of a trigger that fires normally. */
	public static final String NORMAL_STATUS = "NORMAL";

	/** Status of a paused trigger. */
	public static final String PAUSED_STATUS = "PAUSED";

	private Date nextFireTime;

	private String status;

	/**
	 * @return the next time the trigger fires, or null
	 */
	public Date getNextFireTime() {
		return nextFireTime;
	}

	/**
	 * @param nextFireTime the next time the trigger fires
	 */
	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	/**
	 * @return the status, such as {@link #NORMAL_STATUS} or {@link #PAUSED_STATUS}
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status of the trigger
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}
