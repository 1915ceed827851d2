package gov.va.med.fw.scheduling;

import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Special type of trigger, similar to the custom cron trigger, that is cluster aware and uses JDBCJobStore.
 * 
 * @see CustomSchedulerFactory
 */
@Deprecated
public class ClusterAwareTriggerBean extends SimpleTriggerFactoryBean implements ImmutableInitTrigger {

  /**
   * Adds nothing to SimpleTriggerFactoryBean except the ImmutableInitTrigger marker type.
   */
  private static final long serialVersionUID = 5108655981448644568L;

}
