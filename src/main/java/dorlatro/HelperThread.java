/*
 * Runs one request on its own thread. Each constructor sets m_dispatch plus the fields that
 * request needs, and run switches on m_dispatch to send a fixed sequence of commands through
 * ClassRegistry. The join and query requests first clear their AbortableEvent, issue their
 * command, then wait on the event up to m_timeout and send ConnectionManager command 120 when that
 * wait times out. The other requests send commands directly, await an optional event first, or
 * send one message on a Connection.
 */
package dorlatro;

import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.NativeSupport;
import dorlatro.utilities.Utilities;

/**
* Threads which perform a single dispatched request on their own.
*/
class HelperThread extends Thread {

	/**
	 * These dispatch codes are stored in m_dispatch; run prints any other value in its default
	 * branch.
	 */
	static final int JOIN_GROUP = 0, JOIN_SESSION = 1
					, LEAVE_GROUP = 2, TRANSFER_SESSION = 3
					, DATABASE_QUERY = 4, LOAD_GUI = 5
					, ACCEPT_CONTROL = 6, SEND_MESSAGE = 7;

	private int m_dispatch;
	private Object[] m_request;
	private Message m_message;
	private Connection m_connection;
	private AbortableEvent m_event;
	private AbortableEvent m_nextEvent;
	private int m_timeout;
	private int m_nextTimeout;
	/**
	 * Pre-wait for DATABASE_QUERY before the query is sent; zero or less skips it.
	 */
	private int m_wait;
	private boolean m_stop;
	private boolean m_host;
	private String[] m_info;
	/**
	* load gui.
	* @param event the event to await before loading, or null.
	*/
	public HelperThread(AbortableEvent event, boolean stop) {
		super();
		m_dispatch = LOAD_GUI;
		m_event = event;
		m_stop = stop;
		//
	}
	/**
	* join group
	* @param host true if joining as host.
	*/
	public HelperThread(AbortableEvent event, int timeout, boolean host) {
		super();
		m_dispatch = JOIN_GROUP;
		m_event = event;
		m_timeout = timeout;
		m_host = host;
	}
	/**
	* join session
	* @param nextEvent the next event to fire.
	*/
	public HelperThread(AbortableEvent event, int timeout, AbortableEvent nextEvent
			, int nextTimeout, String[] info) {
		super();
		m_dispatch = JOIN_SESSION;
		m_event = event;
		m_timeout = timeout;
		m_info = info;
		m_nextEvent = nextEvent;
		m_nextTimeout = nextTimeout;
	}
	/**
	* transfer session
	*/
	public HelperThread(String[] info) {
		super();
		m_dispatch = TRANSFER_SESSION;
		m_info = info;
	}
	/**
	* database query
	* @param message time to await before sending, if positive.
	*/
	public HelperThread(AbortableEvent event, int timeout, int message, String query) {
		super();
		m_dispatch = DATABASE_QUERY;
		m_event = event;
		m_timeout = timeout;
		m_wait = message;
		// The query travels with ActiveSessions as the two-entry info array given to
		// ConnectionManager command 127.
		m_info = new String[2];
		m_info[0] = "ActiveSessions";
		m_info[1] = query;
	}
	/**
	* accept control request.
	* @param param the marshalled arguments array.
	*/
	public HelperThread(Object[] param) {
		super();
		m_dispatch = ACCEPT_CONTROL;
		m_request = param;
	}
	/**
	* send a message.
	* @param target the tunnelling connection.
	* @param message the message to send.
	*/
	public HelperThread(Connection target, Message message) {
		super();
		m_dispatch = SEND_MESSAGE;
		m_connection = target;
		m_message = message;
	}
	/**
	* leave group
	*/
	public HelperThread() {
		super();
		m_dispatch = LEAVE_GROUP;
	}

	protected void finalize() throws Throwable {
	}

	public void run() {
		switch(m_dispatch) {
			case JOIN_GROUP:
				// The command sequence runs only when clear() returns true; otherwise this request
				// sends nothing.
				if (m_event.clear()) {
					ClassRegistry.doCommand("AppletManager", 109, "WebJoin");
					ClassRegistry.doCommand("ConnectionManager", 114, new Boolean(m_host), true);
					// Only a timeout triggers command 120; a wait that ends any other way leaves
					// the join in place.
					if (m_event.msWait(m_timeout) == AbortableEvent.TIMEOUT) {
						Utilities.println("JOIN_GROUP:timeout");
						ClassRegistry.doCommand("ConnectionManager", 120, null, true);
					}
				}
				break;

			case JOIN_SESSION:
				if (m_event.clear()) {
					ClassRegistry.doCommand("ConnectionManager", 119, null, true);
					ClassRegistry.doCommand("AppletManager", 109, "user_polling");
					ClassRegistry.doCommand("ConnectionManager", 122, m_info, true);
					if (m_event.msWait(m_timeout) == AbortableEvent.TIMEOUT) {
						Utilities.println("JOIN_SESSION:timeout");
						ClassRegistry.doCommand("ConnectionManager", 120, null, true);
					}
				}
				break;

			case LEAVE_GROUP:
				// LEAVE_GROUP and TRANSFER_SESSION send the same two commands and differ only in
				// the Boolean given to ExtensionApplet 102. Transfer then passes m_info to
				// ConnectionManager 122, as JOIN_SESSION does.
				ClassRegistry.doCommand("AppletManager", 110, null);
				ClassRegistry.doCommand("ExtensionApplet", 102, new Boolean(true), true);
				break;

			case TRANSFER_SESSION:
				ClassRegistry.doCommand("AppletManager", 110, null);
				ClassRegistry.doCommand("ExtensionApplet", 102, new Boolean(false), true);
				//
				ClassRegistry.doCommand("ConnectionManager", 122, m_info, true);
				break;
				
			case DATABASE_QUERY: {
				// ack stays true unless the pre-wait is aborted. A pre-wait that simply times out
				// still goes on to send the query, e.g. m_wait=500 expiring leads to command 127.
				boolean ack = true;
				if (m_event.clear()) {
					// An aborted pre-wait skips the query entirely.
					if (m_wait > 0 && m_event.msWait(m_wait) == AbortableEvent.ABORTED) {
						ack = false;
					}
					if (ack) {
						ClassRegistry.doCommand("ConnectionManager", 127, m_info, true);
						if (m_event.msWait(m_timeout) == AbortableEvent.TIMEOUT) {
							Utilities.println("DATABASE_QUERY:timeout");
							ClassRegistry.doCommand("ConnectionManager", 120
									, null, true);
						}
					}
				}
				break;
			}
				
			case LOAD_GUI:
				// With a null event the GUI command is sent at once; otherwise this thread blocks
				// in doWait first.
				if (m_event != null) m_event.doWait();
				ClassRegistry.doCommand("ExtensionApplet", 105, null);
				break;
				
			case ACCEPT_CONTROL:
				// When m_request[1] is false the request goes straight to ConnectionManager
				// without involving AppletManager.
				if (!((Boolean)m_request[1]).booleanValue()) {
					ClassRegistry.doCommand("ConnectionManager", 126, m_request);
					break;
				}
				// Any type other than 69 is loaded through AppletManager 109 before the request is
				// passed on. Type 69 instead sends AppletManager 110 and ExtensionApplet 102, then
				// reboots to the first string of m_request[4].
				if (((Integer)m_request[2]).intValue() != 69) {
					ClassRegistry.doCommand("AppletManager", 109
							, m_request[2]);
					ClassRegistry.doCommand("ConnectionManager", 126, m_request);
					break;
				}
				ClassRegistry.doCommand("AppletManager", 110
					, null);
				ClassRegistry.doCommand("ExtensionApplet", 102
					, new Boolean(false), true);
				new NativeSupport().RebootToUrl(((String[])m_request[4])[0]);
				break;
			
			case SEND_MESSAGE:
				// The send runs on this thread rather than on the thread that started it.
				m_connection.send(m_message);
				break;
				
			default:
				Utilities.println("HelperThread:UNKNOWN:" + m_dispatch );
		}
	}
}
