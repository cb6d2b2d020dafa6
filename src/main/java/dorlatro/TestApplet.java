package dorlatro;

import java.io.File;

import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.NativeSupport;
import dorlatro.utilities.StopThread;
import dorlatro.utilities.Utilities;

/**
 * Applet that tests the session connection with ping and echo
 * round trips and reports the results to browser scripting.
 */
public class TestApplet extends xApplet
			implements Runnable, ClassConnection, MessageListener {

public static final String	NAME	 = "TestApplet";

private Thread				m_thread;
private StopThread			m_stopThread;
private AbortableEvent		m_event	 = new AbortableEvent();

private String				m_jvmVersion = "?";
private String    			m_tempDir = "?";
private String				m_status;

private Connection			m_connection;
private long				m_start, m_stop;
private long				m_elapsed;
private long				m_echoed;

private boolean				m_destroyed;
private boolean				m_done;
private int					m_wait;

private int					m_mfc42Status = -1;
private int					m_jvmStatus	= -1;

private boolean				m_verbose;
private boolean				m_debug;

/**
 * echoResponse counts a reply only when its text equals this string exactly.
 */
private static final String	ECHO_MESSAGE = "abcdefghijklmnopqrstuvwxyz_0123456789_ABCDEFGHIJKLMNOPQRSTUVWXYZ";

/***********************************************************/
/**
 * Returns the connection type as a descriptive string.
 *
 * @return String
 */
public String getConnectionType() {
	if (m_connection != null)
		return m_connection.getConnectionType();
	return "?";
}
/***********************************************************/
/**
 * Starts the stop thread unless one is already running.
 */
public void stop()
{
	 if (m_stopThread == null)
	 {	 m_stopThread = new StopThread(this);
		 m_stopThread.start();
	 }
}
/***********************************************************/
/**
 * Returns the JVM status value.
 *
 * @return String
 */
public String getJvmStatus()
{
	 // -1 means not yet checked and is shown as "?".
	 return m_jvmStatus >= 0 ? Integer.toString(m_jvmStatus) : "?";
}
public String getJavaStatus()
{
	return (String)ClassRegistry.doCommand("ConnectionManager", 141, null) + m_status;
}
/***********************************************************/
/**
 * Return a Java system property.
 *
 * @param key
 * @return String
 */
public String getProperty(String key) {
	return System.getProperty(key);
}

/***********************************************************/
/**
 * Records a ping response and signals the waiting test.
 *
 * @param start	Response timestamp.
 */
private void pingResponse(long start)
{
	 // ping() treats m_start == 0 as a timeout, so both times are stored before the event is
	 // signalled.
	 m_stop = System.currentTimeMillis();
	 m_start= start;

	 m_event.set();
}
/***********************************************************/
/**
 * Returns the digital certificate check result.
 *
 * @return boolean
 */
public boolean digitalCertificate()
{
	 return PrivilegeManager.digitalCertificate();
}
/***********************************************************/
/**
 * Returns the connect host and port as a formatted string.
 *
 * @return String
 */
public String getConnectionPort() {
	if (m_connection != null)
		return new String(m_connection.getHost() + ":" + m_connection.getPort());
	return "?";
}
/***********************************************************/
/**
 * Removes the message listeners and drops the connection.
 */
private void closeConnection() {
	if (m_connection != null) {
		// Removes the same two listener types that runTests() adds.
		m_connection.removeMessageListener(this, 8);
		m_connection.removeMessageListener(this, 0);
		m_connection = null;
	}
}
/***********************************************************/
/**
 * Returns the connected Web proxy host address.
 *
 * @return String
 */
public String getProxyHost() {
	if (m_connection != null)
		return (String)ClassRegistry.doCommand("ConnectionManager",
											   139,
											   new Integer(0));
	return "?";
}
/***********************************************************/
/**
 * Handles commands passed in through the class registry.
 *
 * @param command	Command number.
 * @param arg	 	Passthru argument.
 * @return Object
 */
public Object doCommand(int command,
						Object arg)
{
	 Object ret = null;

	 if (m_verbose)
	 	 System.out.println(NAME + ":" + command + ":" + arg);

	 switch (command)
	 {
	 // Answers true so callers can tell this applet is registered; every other command returns
	 // null.
	 case 0:
		 ret = new Boolean(true);

		 break;

	 case 6:
		 messageError(null, null);
		 break;
	 default:
		 System.out.println(NAME + ":UNKNOWN:doCommand:" + command);
		 break;
	 }

	 return ret;
}
/***********************************************************/
/**
 * Dispatch received messages.
 *
 * @param connection	Connection the message came from.
 * @param object		Message to be handled.
 */
public void messageReceived(Connection connection,
							Object object)
{
	 Message message = (Message)object;

	 switch (message.getRequest())
	 {
	 case 3006:
		 // The second element of the unmarshalled ping is a long[][], and its first entry is the
		 // timestamp.
		 pingResponse(((long[][])Messages.unmarshallPingMessage(message)[1])[0][0]);
		 break;
	 case 4023:
		 echoResponse(new String(message.buffer));
		 break;
	 }
}
/***********************************************************/
/**
 * Returns the status of the temporary directory check.
 *
 * @return String
 */
public String getTemporaryDirectory()
{
	return m_tempDir;
}
/***********************************************************/
/**
 * Cancels a pending stop.
 */
public void start()
{
	 // Abort immediately.
	 //
	 abort();
}

/***********************************************************/

/**
 * Sends echo requests and waits for all of them to return.
 */
private void echo()
{
	 // Reset before sending so that only replies to this request are counted.
	 m_echoed = 0;

	 // Send ECHO messages to the server.
	 //
	 m_connection.send(Messages.marshallEchoRequest(ECHO_MESSAGE, 10));

	 // While echoes returning...
	 //
	 while (m_echoed < 10)
	 {
		 // Wait for response and exit the loop on timeout.
		 //
		 if (m_event.msWait(m_wait) == AbortableEvent.TIMEOUT)
		 {	 m_status = showStatus(Strings.SHOW_TEST_TIMEOUT, m_status);
			 break;
		 }
	 }

	 // Dropping the connection here makes runTests() report failure.
	 if (m_echoed != 10)
		 closeConnection();
}
/***********************************************************/
/**
 * Returns the mfc42 check result.
 *
 * @return String
 */
public String getMfc42Status()
{
	return m_mfc42Status >= 0 ? Integer.toString(m_mfc42Status) : "?";
}
/***********************************************************/
/**
 * Runs the connection tests by pinging and then echoing.
 *
 * @return boolean	True if the connection passed.
 */
private boolean runTests()
{
	if (m_connection != null) {
		m_connection.addMessageListener(this, 8);
		m_connection.addMessageListener(this, 0);

		ping();
		
		// Echo only if the ping test kept the connection.
		//
		if (m_connection != null)
			echo();
	}
	// The ping or echo step may have cleared m_connection, so this reflects the outcome of the
	// tests.
	return m_connection != null ? true : false;
}
/***********************************************************/
/**
 * Returns true if client is connected.
 *
 * @return boolean
 */
public boolean isConnected()
{	 
	return m_connection == null ? false : true;
}
/***********************************************************/
/**
 * Stops the test thread, unregisters the applet and closes
 * the connection.
 */
public void destroy() {
	// Later calls return at once, so the applet is unregistered and closed only once.
	if (m_destroyed)
		return;
	m_destroyed = true;

	// Cancels any pending stop before the test thread is stopped.
	abort();
	
	if (m_thread != null)
		m_thread.stop();

	ClassRegistry.remClass(NAME, this);
	closeConnection();

	if (m_verbose)
		System.out.println(NAME + ":destroyed");
}
/***********************************************************/
/**
 * Returns the average round-trip time in milliseconds.
 *
 * @return String
 */
public String getResponseTime() {
	// 0 means the ping failed or has not run. A successful ping stores at least 1.
	return	m_elapsed > 0 ? Integer.toString((int)m_elapsed) : "?";
}
/***********************************************************/
/**
 * Synchronized method that counts a returned echo message
 * and signals testing to proceed.
 *
 * @param message
 */
private synchronized void echoResponse(String message)
{
	 if (message.equals(ECHO_MESSAGE))
	 {
		 // Echo progress continues the status numbering after the five ping steps, as 5 to 14.
		 m_status = showStatus(Strings.SHOW_TEST_PING + (5+m_echoed), m_status);
		 m_echoed++;
		 m_event.set();
	 }
}
/***********************************************************/
/**
 * Returns true if still testing the connection for the page.
 *
 * @return boolean
 */
public boolean isTesting() {
	return !m_done;
}
/***********************************************************/
/**
 * Performs a ping calculation by sending several ping
 * messages and calculating the averaged round trip time.
 */
private void ping()
{
	 // i is declared outside the loop so the number of completed pings is known afterwards.
	 long i = 0, total = 0;

	 for (; i < 5; i++)
	 {
		 // Cleared so that a timestamp left from the previous round is not taken as a reply.
		 m_start	= 0;

		 m_status = showStatus(Strings.SHOW_TEST_PING + i, m_status);

		 // This does the actual ping work.
		 //
		 ClassRegistry.doCommand("ConnectionManager", 103, null);

		 // Wait the prescribed ping wait time.
		 //
		 m_event.msWait(m_wait);

		 // Leave loop if we didn't get a ping coming back.
		 //
		 if (m_start == 0)
		 {
			 m_status = showStatus(Strings.SHOW_TEST_TIMEOUT, m_status);
			 break;
		 }

		 total += m_stop-m_start;
	 }

	 // Any timeout stores 0 and drops the connection.
	 if (i != 5)
	 {
		 m_elapsed	= 0;
		 closeConnection();
	 }
	 else
	 {
		 // Integer average. For example, a total of 230 ms over 5 pings gives 46, and a total
		 // under 5 ms gives 0, which is raised to 1.
		 m_elapsed	= total/i;
		 if (m_elapsed == 0)
		 	 m_elapsed	= 1;
	 }
}
/***********************************************************/
/**
 * Handles a message connection error by removing the
 * listener from the connection.
 */
public void messageError(Connection connection,
						 String reason)
{
	 // Only listener type 0 is removed; type 8 stays registered until closeConnection().
	 if (m_connection != null)
		 m_connection.removeMessageListener(this, 0);
}
/***********************************************************/
/**
 * Aborts the background timeout thread.
 */
private void abort()
{
	 if (m_stopThread != null)
	 {
		 m_stopThread.abort();
		 m_stopThread = null;
	 }
}
/***********************************************************/
/**
 * Returns the connected Web proxy listener port.
 *
 * @return String
 */
public String getProxyPort() {
	if (m_connection != null)
		return (String)ClassRegistry.doCommand("ConnectionManager",
											   139,
											   new Integer(1));
	return "?";
}
/***********************************************************/
/**
 * Returns the connected Web proxy URL.
 *
 * @return String
 */
public String getProxyUrl() {
	if (m_connection != null)
		return (String)ClassRegistry.doCommand("ConnectionManager",
											   139,
											   new Integer(2));
	return "?";
}
/***********************************************************/
/**
 * @throws Throwable
 */
protected void finalize() throws Throwable
{
	if (m_verbose)
		System.out.println("finalize:" + this);
}
/***********************************************************/
/**
 * Test thread: waits for the connection manager, gets the
 * connection, checks the temporary directory and the mfc42
 * library, and runs the connection tests.
 */
public void run()
{
	 // Wait until the connection manager is ready.
	 //
	 while (!ClassRegistry.doBooleanCommand("ConnectionManager", 140, null, false))
	 	m_event.msWait(1111);

	 try {
	 	 // A failed lookup leaves the connection null, so the tests below are skipped and the run
	 	 // simply finishes.
	 	 m_connection = (Connection)ClassRegistry.doCommand("ConnectionManager", 119, null, true);
	 } catch (Exception e) {
	 	 m_connection = null;
	 }

	 // Show test applet callable methods to client connection.
	 //
	 ClassRegistry.addClass(NAME, this);

	m_jvmVersion = PrivilegeManager.jvmVersion();
	// Set to 0 only after the version has been read, so getJvmStatus() stops showing "?".
	m_jvmStatus	= 0;

	m_status = showStatus(Strings.SHOW_TEST_TEMP, m_status);
	m_tempDir = (String)ClassRegistry.doCommand("ConnectionManager", 133, null);
	// "?" marks an unknown directory. A value that needs a URL is kept without the file check.
	if (!m_tempDir.equals("?") && !Utilities.needUrl(m_tempDir))
	{
		// Confirm that the directory exists and is writable.
		//
		if (m_tempDir.endsWith(File.separator))
			m_tempDir = m_tempDir.substring(0, m_tempDir.length()-1);
		File tempDir = new File(m_tempDir);
		// Clearing to "?" also changes the CheckMfc42Dll default below to false.
		if (!tempDir.exists() || !tempDir.canWrite())
			m_tempDir = "?";
	}

	// Short-circuit order: the preload command runs only on Windows and only when the parameter is
	// true.
	if (PrivilegeManager.windowsOperatingSystem()
		&& AppletParameters.getBoolean(this, "CheckMfc42Dll", !m_tempDir.equals("?"))
		&& ClassRegistry.doBooleanCommand(NAME+"PreloadApplet", 100, null, true))
	{
		// The privilege is requested before the native check is run.
		if (PrivilegeManager.netscapeBrowser())
			netscape.security.PrivilegeManager.enablePrivilege("UniversalLinkAccess");

		m_status = showStatus(Strings.SHOW_TEST_MFC, m_status);
		m_mfc42Status = new NativeSupport().CheckMfc42Dll();
	}

	if (m_connection != null)
	{
		// Read before runTests(), which may set m_connection to null.
		boolean typeMatches = m_connection.getConnectionType().equals(Connection.TYPE[2]);
		// On failure the thread returns early, so m_done stays false and isTesting() keeps
		// returning true.
		if (!runTests() && !typeMatches)
		{
			// Tests failed; get a replacement connection.
			//
			m_connection = (Connection)ClassRegistry.doCommand("ConnectionManager", 143, null, true);
			return;
		}
	}

	// m_done is set last, so isTesting() turns false only after the status and thread are cleared.
	m_status = showStatus(Strings.SHOW_TEST_DONE, m_status);
	m_thread = null;
	m_done = true;
}
/***********************************************************/
/**
 * Reads the parameters and starts the test thread.
 */
public void init()
{
	// The status text starts with a newline and is extended by each showStatus call.
	m_status	= new String("\n");
	m_status	= Utilities.println(NAME + Strings.VERSION, m_status);

	// The wait in milliseconds for each ping and echo reply.
	m_wait = AppletParameters.getInteger(this, "MaxWait", 9999);
	m_verbose = AppletParameters.getBoolean(this, "Verbose", false);

	// For Netscape the preload is started here, ahead of the check made in run().
	if (AppletParameters.getBoolean(this, "CheckMfc42Dll", true) && PrivilegeManager.netscapeBrowser())
		ClassRegistry.doCommand(NAME+"PreloadApplet", 100, null, true);

	// Parameters are read before the thread starts, because run() uses m_wait and m_verbose.
	m_thread = new Thread(this);
	m_thread.start();
}
/***********************************************************/
/**
 * Returns true if connection to client is a true tunnel.
 *
 * @return boolean
 */
public boolean isTunnel()
{	 return m_connection != null ? m_connection.isTunnel() : false;
}
/***********************************************************/
/**
 * Returns the Java version of the current JVM.
 *
 * @return String
 */
public String getJvmVersion()
{
	return m_jvmVersion;
}
/***********************************************************/
}
