package jmdns;

import java.net.InetAddress;
import javax.jmdns.JmDNS;
import java.util.EventObject;

/**
 * NetworkTopology event.
 *
 */
public abstract class NetworkTopologyEvent extends EventObject {
	/**
	 * Keep this value fixed. Changing it makes previously serialized events fail to deserialize
	 * with an InvalidClassException.
	 */
	private static final long serialVersionUID = -8630033521752540987L;

	/**
	 * @param source the source of the event
	 */
	protected NetworkTopologyEvent(final Object source) {
		super(source);
	}

	/**
	 * Returns the Internet Protocol (IP) address of the interface that topology
	 * changed.
	 */
	public abstract InetAddress getInetAddress();

	/**
	 * Returns the jmDNS that is controlling the interface on which the Internet
	 * Protocol (IP) address appeared or disappeared.
	 */
	public abstract JmDNS getDNS();

}
