/*
 * Rewrites the Quartz job store class property before handing the properties to the standard
 * factory's initialization, then logs a warning when it changed it. setJobStoreClass must be
 * called before initialize to take effect; setting it to null skips the rewrite.
 */
package gov.va.med.fw.scheduling;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.scheduling.quartz.LocalDataSourceJobStore;

/**
 * Scheduler factory that replaces the configured JobStore class with the one set through
 * {@link #setJobStoreClass(Class)} (by default {@link PersistentJobStore}) before initializing.
 * 
 * @see PersistentJobStore
 * @see LocalDataSourceJobStore
 */
@Deprecated
public class CustomSchedulerFactory extends StdSchedulerFactory {
  
  protected final Logger logger = LogManager.getLogger(getClass());
  
  private Class jobStoreClass = PersistentJobStore.class;
  
  private static Class SPRING_PERSISTENT_JOB_STORE = LocalDataSourceJobStore.class;

  @Override
  public void initialize(Properties props) throws SchedulerException {
    if (jobStoreClass != null) {
      String oldValue;
      boolean replaced = false;
      // When the property is absent, oldValue is null and the else branch decides.
      oldValue = (String) props.get(StdSchedulerFactory.PROP_JOB_STORE_CLASS);

      logger.debug("PersistentJobStore Class check");   
      // Only the exact Spring data-source store name is swapped, and only for a subclass of it;
      // for example, the default PersistentJobStore replaces it.
      if(SPRING_PERSISTENT_JOB_STORE.getName().equals(oldValue)){
        if(SPRING_PERSISTENT_JOB_STORE.isAssignableFrom(jobStoreClass)) {
          replaced = true;
          props.put(StdSchedulerFactory.PROP_JOB_STORE_CLASS, jobStoreClass.getName());        
        }
      } else {
        // A Spring-store subclass never displaces another configured store, so the default leaves
        // a RAMJobStore setting alone.
        if(!SPRING_PERSISTENT_JOB_STORE.isAssignableFrom(jobStoreClass)) {
          replaced = true;
          props.put(StdSchedulerFactory.PROP_JOB_STORE_CLASS, jobStoreClass.getName());
        }
      }    
      
      logger.debug("Was the PersistentJobStore Class replaced? :"+replaced+":");
      if (replaced && logger.isWarnEnabled())
        logger.warn("CustomSchedulerFactory overruled usage of JobStore [" + oldValue + "] in favor of more robust [" +
          jobStoreClass.getName() + "]");
    }

    super.initialize(props);
  }

  public Class getJobStoreClass() {
    return jobStoreClass;
  }

  /**
   * Takes effect only if called before initialize.
   */
  public void setJobStoreClass(Class jobStoreClass) {
    this.jobStoreClass = jobStoreClass;
  }
  
}
