package gov.va.med.fw.scheduling;

import org.springframework.scheduling.quartz.CronTriggerFactoryBean;

/**
 * Base type of the project's cron trigger factory beans.
 */
public class CustomCronTriggerFactoryBean extends CronTriggerFactoryBean {

}
