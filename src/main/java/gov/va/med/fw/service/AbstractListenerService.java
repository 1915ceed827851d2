package gov.va.med.fw.service;

import gov.va.med.fw.service.event.ServiceEvent;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * A component that listens to the application context: each published service event is passed
 * to processServiceEvent.
 */
public abstract class AbstractListenerService extends AbstractComponent implements ApplicationListener {

	private static final long serialVersionUID = 4468830542716513059L;

	/**
	 * Passes a service event to processServiceEvent; other events are ignored.
	 *
	 * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof ServiceEvent) {
			processServiceEvent((ServiceEvent) event);
		}
	}

	/**
	 * Handles a published service event.
	 *
	 * @param event the event
	 */
	protected abstract void processServiceEvent(ServiceEvent event);

	/**
	 * Logs an exception raised while handling an event.
	 *
	 * @param exception the exception
	 * @param source the source of the event
	 */
	protected void processException(Exception exception, Object source) {
		logger.error("Failed to process an event from " + source, exception);
	}
}
