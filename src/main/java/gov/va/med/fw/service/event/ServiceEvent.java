package gov.va.med.fw.service.event;

import org.springframework.context.ApplicationEvent;

/**
 * An event published in the application context for the framework's listener services.
 */
public class ServiceEvent extends ApplicationEvent {

	private static final long serialVersionUID = -6417201376893142305L;

	/**
	 * @param source the object that publishes the event
	 */
	public ServiceEvent(Object source) {
		super(source);
	}
}
