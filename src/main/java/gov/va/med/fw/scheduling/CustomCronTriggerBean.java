package gov.va.med.fw.scheduling;

import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Base type of the project's cron triggers.
 */
public class CustomCronTriggerBean extends CronTriggerImpl {

	private static final long serialVersionUID = 2960458924398127135L;

}
