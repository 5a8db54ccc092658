package jmdns;

import java.util.EventListener;
import javax.jmdns.ServiceEvent;

/**
 * Listener for service types.
 * 
 */
public interface ServiceTypeListener extends EventListener {
	/**
	 * A new service type was discovered.
	 * 
	 * @param event
	 *            The event that occurred.
	 */
	void serviceTypeAdded(ServiceEvent event);

	/**
	 * A new subtype of a service type name was discovered.
	 * 
	 * @param event
	 *            The event that occurred.
	 */
	void subTypeForServiceTypeAdded(ServiceEvent event);
}
