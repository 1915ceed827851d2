package gov.va.med.fw.scheduling;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Stateful version of StatelessScheduledService which will persist it's
 * jobDataMap and ensure only one invocation will run at a time.
 *
 * @see StatelessScheduledService
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class StatefulScheduledService extends StatelessScheduledService {

    /**
     * Quartz annotations on this subclass give the stateful behaviour; no code is added.
     */
    private static final long serialVersionUID = 3635639975867448572L;

}
