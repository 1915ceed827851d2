package gov.va.med.fw.scheduling;

import org.springframework.scheduling.quartz.JobDetailFactoryBean;

/**
 * 
 * This version of the JobDetail uses JDBCJobStore and is cluster aware.
 * 
 * @see LocalDataSourceJobStore
 * @see CustomJobDetailBean
 */
@Deprecated
public class ClusterAwareJobDetailBean extends JobDetailFactoryBean {

  /**
   * Adds no state or behaviour of its own beyond JobDetailFactoryBean.
   */
  private static final long serialVersionUID = 1174841113401990791L;

}
