package dorlatro;

import java.applet.Applet;
import java.net.URL;

import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.StopThread;
import dorlatro.utilities.Utilities;

/**
 * MonitorApplet applet.
 */
public class 
MonitorApplet
    extends Applet
    implements Runnable, ClassConnection, MessageListener {
    
    ////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////

    /**
     * Name of applet.
     */
    public static final String	NAME = "MonitorApplet";

    ////////////////////////////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////////////////////////////

    private Connection		m_connection;

    private StopThread		m_stopThread;
    private Thread       	m_thread;
    private AbortableEvent	m_event = new AbortableEvent();
    private long		m_update;

    /**
     * Configutation parameters.
     */
    private String		m_url;

    /**
     * Clean up flag.
     */
    private boolean		m_destroyed;

    /**
     * Debug flag.
     */
    private boolean		m_verbose;

    ////////////////////////////////////////////////////////////////////////
    // ClassConnection methods
    ////////////////////////////////////////////////////////////////////////

    public void 
    destroy() {
	
	// Repeated calls return here, so unregistering happens only once.
	if (m_destroyed) {
	    return;
	} // if

	m_destroyed = true;

	// Aborting the event first lets a waiting run() return before the thread is stopped.
	abort();
	m_event.abort();

	if (m_thread != null) {
	    m_thread.stop();
	} // if

	ClassRegistry.remClass(NAME, this);

	if (m_connection != null) {
	    m_connection.removeMessageListener(this, 8);
	    m_connection.removeMessageListener(this, 0);
	} // if

	if (m_verbose) {
	    System.out.println(NAME + ":" + "destroyed");
	} // if

    } // destroy

    public Object 
    doCommand(int command, Object args) {
	Object output = null;

	if (m_verbose) {
	    System.out.println(NAME + ":" + command + ":" + args);
	} // if

	switch (command) {
	case 0:
	    output = new Boolean(true);
	    break;
	    
	case 6:
	    messageError(null, null);
	    break;
	    
	default:
	    System.out.println(NAME + ":" + "UNKNOWN:doCommand:" + command);
	} // switch

	return output;
    } // doCommand

    /**
     * Handle inbound requests.
     */
    public void
    messageReceived(Connection c, Object o) {
	Message msg = (Message)o;

	switch (msg.getRequest()) {
	case 4020:
	    m_update = System.currentTimeMillis();
	    // A new thread starts only when none is running. Otherwise the timestamp alone delays the
	    // running thread.
	    if (m_thread == null) {
		m_thread = new Thread(this);
		m_thread.start();
	    } // if
	    break;
	} // switch
    } // messageReceived

    /**
     * Handle inbound request error.
     */
    public void
    messageError(Connection c, String error) {
    
	m_connection.removeMessageListener(this, 0);
    } // messageError

    /**
     * Abort a pending stop thread.
     */
    private void
    abort() {

	if (m_stopThread != null) {
	    m_stopThread.abort();
	    m_stopThread = null;
	} // if
    } // abort

    ////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////

    /**
     * Read parameters and start the monitor thread.
     */
    public void 
    init() {

	System.out.println(NAME + Strings.VERSION);

	// Initialize parameters.
	m_verbose = AppletParameters.getBoolean(this, "Verbose", false);
	m_url = AppletParameters.getString(this, "Source", "???");

	m_thread = new Thread(this);
	m_thread.start();
    } // init

    /**
     * Report finalization when verbose.
     */
    protected void 
    finalize() 
	throws Throwable {

	if (m_verbose) {
	    System.out.println("finalize:" + this);
	} // if
    } // finalize

    public void
    run() {
		
	int count = 0;

	while(true) {

	    // No connection yet?
	    if (m_connection == null) {
		
		// Try to get a connection.
		try {
		    m_connection = (Connection)
			ClassRegistry.doCommand("ConnectionManager", 
						119, null, true);
		} catch (Exception e) {
		    m_connection = null;
		} // try
		
		
		// If we failed then don't start up.
		if (m_connection != null) {
		    m_connection.addMessageListener(this, 8);
		    m_connection.addMessageListener(this, 0);
		    ClassRegistry.addClass(NAME, this);
		    ClassRegistry.doCommand("ConnectionManager",
					    137, 
					    new Boolean(true), false);
		} // if
		
		// The first pass only registers and then ends. A later request 4020 starts a new thread
		// that does the waiting.
		break;
	    } // if

	    // An aborted wait ends the thread without opening the document.
	    if (m_event.msWait(1111) == AbortableEvent.ABORTED) {
		break;
	    } // if

	    // Keep waiting while updates are recent, up to three times.
	    if (count < 3 && (System.currentTimeMillis() - m_update) < 1111) {
		count++;
		continue;
	    } // if

	    // Debug.
	    if (m_verbose) {
		System.out.println("UserInterface" + " <- " + m_url);
	    } // if

	    // Call.
	    try {
			getAppletContext().
				showDocument(new URL(m_url), "UserInterface");
	    } catch (Exception e) {
		Utilities.exceptionHandler(e);
	    } // try

	    break;
	} // while

	// Clearing the handle lets the next request 4020 start a fresh thread.
	m_thread = null;
    } // run

    public void 
    start() {

	// This aborts any StopThread that stop() created.
	abort();

    } // start

    public void 
    stop() {

	// Only one StopThread is created until start() or destroy() aborts it.
	if (m_stopThread == null) {
	    m_stopThread = new StopThread(this);
	    m_stopThread.start();
	} // if
    } // stop


} // MonitorApplet
// EOF
