package gov.va.med.fw.scheduling;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.quartz.LocalDataSourceJobStore;

/**
 * A LocalDataSourceJobStore that has lockOnInsert set to false, done in the constructor.
 * 
 * @see LocalDataSourceJobStore#setLockOnInsert(boolean)
 */
@Deprecated
public class PersistentJobStore extends LocalDataSourceJobStore {

  protected final Logger logger = LogManager.getLogger(getClass());

  public PersistentJobStore(){
    // Every instance starts with lockOnInsert off, so new jobs and triggers are inserted without
    // taking the store lock.
    super.setLockOnInsert(false);
  }
}
