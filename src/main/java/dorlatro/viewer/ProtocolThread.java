/*
 * Runs the protocol's processProtocol with the listener on its own thread; any exception goes to
 * the one-argument Utilities.exceptionHandler, which ends the thread without reporting anything.
 */
package dorlatro.viewer;

import dorlatro.utilities.Utilities;

class ProtocolThread extends Thread {
	private ViewerListener m_listener;
	private ViewportProtocol m_protocol;
	/**
	 * public constructor
	 * @param listener ViewerListener to use
	 * @param protocol ViewportProtocol protocol to manage
	 */
	public ProtocolThread(ViewerListener listener, ViewportProtocol protocol) {
		m_listener = listener;
		m_protocol = protocol;
	}
	/**
	 * thread loop
	 */
	public void run() {
		try {
			m_protocol.processProtocol(m_listener);
		} catch(Exception e) {
			Utilities.exceptionHandler(e);
		}
	}
}
