package jmdns;

import java.util.EventListener;

/**
 * Listener for network topology changes.
 */
public interface NetworkTopologyListener extends EventListener {
	/**
	 * A new Internet protocol (IP) address is connected to this network.
	 * 
	 * @param event
	 *            The event that occurred.
	 */
	void inetAddressAdded(NetworkTopologyEvent event);

	/**
	 * An Internet protocol (IP) address is disconnected from this network.
	 * 
	 * @param event
	 *            The event that occurred.
	 */
	void inetAddressRemoved(NetworkTopologyEvent event);
}
