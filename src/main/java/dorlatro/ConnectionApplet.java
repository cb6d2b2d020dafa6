/*
 * Runs an applet that opens a network connection to one of several configured server addresses,
 * keeps it alive with heartbeats, and acts as the command hub other registered classes call into.
 * init reads applet parameters, derives the code, base and script URLs, and starts a worker
 * thread. That thread's run method picks the temporary directory, the config file and string
 * tables, then calls establishConnection, which tries SSL alone or TCP, proxied and HTTP
 * transports in order. Proxy discovery may pause the worker on m_proxyEvent until a prompt page
 * calls setProxyHost or setProxyUser. After that, doCommand marshals requests through Messages
 * onto the shared m_connection, and dataError restarts run so a lost connection sends the browser
 * to the retry or redirect page.
 */
package dorlatro;

import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import dorlatro.connection.Connection;
import dorlatro.connection.DataListener;
import dorlatro.connection.Message;
import dorlatro.connection.ipAddress;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.FileUtilities;
import dorlatro.utilities.NativeSupport;
import dorlatro.utilities.Parse;
import dorlatro.utilities.StopThread;
import dorlatro.utilities.Utilities;

/**
 * Receives numeric commands as a ClassConnection, connection callbacks as a DataListener, and runs
 * the connect-then-heartbeat loop on its own thread as a Runnable.
 */
public class ConnectionApplet extends xApplet implements ClassConnection, DataListener, Runnable {

	// Class Strings ----------------------------------------------------
	public static final String NAME="ConnectionManager";

	// Message Constants ------------------------------------------------
	public static final int NOP =100; // No Operation
	/**
	 * Codes 100 to 144 are the values doCommand switches on by name; doCommand also accepts the
	 * bare codes 0, 1, 8, 9 and 16.
	 */
	public static final int AVAILABLE_101 =101; // n/a
	public static final int STATISTICS =102; // Server Statistics Request
	public static final int PING_REQUEST =103;	// Edge Server Ping Request
	public static final int PING_RESPONSE =104; // Edge Server Ping Response
	public static final int ENABLE_CONTROL =105; // Enable Control Request
	public static final int PAUSE_CONTROL =106;
	public static final int RESUME_CONTROL =107;
	public static final int INIT_CONTROL =108;
	public static final int SIGNAL =109;
	public static final int COMMAND =110; // Command Message
	public static final int GET_FILTERS =111;
	public static final int SET_FILTERS =112;
	public static final int HEART_BEAT =113;
	public static final int JOIN_GROUP =114;
	public static final int TERMINATE =115; // Session Terminate Request
	public static final int CMD_REDIRECT_NODE =116; // Command Redirection Request
	public static final int REDIRECT_SELF =117; // Redirection Request (to Self)
	public static final int REDIRECT =118; // Redirection Request
	public static final int GET_CONNECTION =119; // getConnection()
	public static final int LOGIN_TIMEOUT =120;	// Session Timeout Request
	public static final int GET_TYPE =121; // getType()
	public static final int JOIN_SESSION =122; 
	public static final int LEAVE_GROUP =123;	// leaveGroup()
	public static final int ACCEPT_NODE =124;
	public static final int REJECT_NODE =125;
	public static final int ACCEPT_CONTROL =126;
	public static final int DATABASE_QUERY =127;
	public static final int GET_BASE_URL =128; // getBaseUrl()
	public static final int GET_CODE_URL =129; // getCodeUrl()
	public static final int GET_SCRIPT_URL =130; // getScriptUrl()
	public static final int GET_SCRIPT_ARGS =131; // getScriptArgs()
	public static final int GET_SCRIPT_EXT =132; // getScriptExt()
	public static final int GET_TEMP_DIR =133; // getTempDir()
	public static final int FLUSHED =134;
	public static final int RECORD_PLAYBACK =135;
	public static final int FILE_IO =136;
	public static final int MONITOR =137;
	public static final int INITIALIZED =138;
	public static final int GET_PROXY_SETTING =139; // getProxySetting()
	public static final int TEST_CONNECTION =140; // testConnection()
	public static final int GET_STATUS =141; // getStatus()
	public static final int CIPHER =142;
	public static final int TRY_HTTP = 143; // try an HTTP Connection
	public static final int DISCONNECT = 144; // disconnect

	// Request Constants ------------------------------------------------
	public static final int REQUEST_LIST =0; // Get Server List Request
	/**
	 * Consecutive request kinds; REQUEST_SIZE is the count of the four kinds before it.
	 */
	public static final int REQUEST_DATA =1; // Get Data Connection Request
	public static final int REQUEST_CTRL =2; // Get Control Connection Request
	public static final int REQUEST_HOST =3; // Get Host Type Request
	public static final int REQUEST_SIZE =4; // Get # Requests

	// Redirection Constants --------------------------------------------
	public static final int REDIRECT_TYPE =0; // Frame Type
	/**
	 * Slot positions within the String[] given to the REDIRECT, REDIRECT_SELF and
	 * CMD_REDIRECT_NODE commands; redirect(String[]) reads the type and node slots, and
	 * REDIRECT_SIZE is the number of slots.
	 */
	public static final int REDIRECT_URL =1; // Frame Url
	public static final int REDIRECT_NODE =2; // Node
	public static final int REDIRECT_SESSION_ID =3; // Session Id
	public static final int REDIRECT_USER_ID =4; // User Id
	public static final int REDIRECT_SIZE =5; // # Fields

	// Miscellaneous Constants ------------------------------------------
	public static final String TOP="_top";
	/**
	 * Page names that init appends to m_codeUrl to build default target URLs; PROMPT_HTML and
	 * USER_PSWD_HTML are instead opened in the "ProxyPrompt" frame while the worker blocks.
	 */
	static final String DOWN_HTML="Error.asp?type=-3";
	static final String TERMINATE_HTML="Error.asp?type=-4";
	static final String TIMEOUT_HTML="Error.asp?type=-5";
	static final String DISCONNECT_HTML="Disconnect.asp";
	static final String PROMPT_HTML="ProxyPrompt.asp";
	static final String USER_PSWD_HTML="UserPswdPrompt.asp";

	// Private Data -----------------------------------------------------
	private Thread m_thread=null;
	/**
	 * Created once by stop() and cancelled and cleared by abort(), so a start() after a stop()
	 * cancels the pending StopThread.
	 */
	private StopThread m_stopThread=null;
	/**
	 * Candidate server endpoints, tried in index order by every transport loop and by
	 * disconnect(int).
	 */
	private ipAddress m_ipAddress;
	private Toolkit m_tools=null;
	/**
	 * The live connection, null until a transport succeeds; waitForRoute resets it to null when no
	 * route arrives, so most doCommand cases need it to be set.
	 */
	private Connection m_connection=null;
	/**
	 * Set by run once connecting has finished, whether or not it worked; GET_CONNECTION blocks on
	 * it and TEST_CONNECTION only polls it.
	 */
	private AbortableEvent m_connectionEvent=new AbortableEvent(false, false);
	/**
	 * Used only as a timed wait between heartbeats in run.
	 */
	private AbortableEvent m_heartBeatEvent=new AbortableEvent();
	/**
	 * Released at the end of getTemporaryDirectory, so digitalCertificate() callers block until
	 * the temporary directory is settled.
	 */
	private AbortableEvent m_certEvent=new AbortableEvent(false, false);
	/**
	 * Route value from the last proxy attempt; establishConnection reads it back after
	 * tryProxyConnection or tryAutoConfigURL.
	 */
	private int m_route, m_proxyPort;
	/**
	 * Recreated before each prompt page is shown and set by setProxyHost or setProxyUser to wake
	 * the waiting worker.
	 */
	private AbortableEvent m_proxyEvent;
	/**
	 * m_status collects log text that GET_STATUS returns and abort redirects carry; the proxy host
	 * and URL hold "?" until a proxy is known.
	 */
	private String m_status, m_proxyUrl="?", m_proxyHost="?", m_proxyUser, m_proxyPswd;
	private String m_configFile, m_sessionId, m_userId, m_type;
	private String m_baseUrl, m_codeUrl, m_scriptUrl, m_scriptArgs, m_scriptExt;
	private String m_tempDir;
	private int m_bufferSize;
	/**
	 * m_retry picks the retry page over the redirect page when run is restarted, and m_tryConnect
	 * is only the first proxied attempt's flag.
	 */
	private boolean m_disconnected, m_retry, m_tryConnect;
	private String m_redirectUrl, m_terminateUrl, m_timeoutUrl, m_disconnectUrl;
	private String m_frame, m_retryUrl, m_abortUrl, m_redirectType;
	private String m_affinity;
	/**
	 * Exists only when IOWait is above zero; checkSpeed then waits m_ioWait ms on it after each
	 * sent message.
	 */
	private AbortableEvent m_ioEvent;
	private int m_ioWait;
	private boolean m_verbose, m_debug, m_destroyed;
	private int m_debugSize;

	// --------------------------------------------------------------------------------------------------

	private void getConfigFile() { try {
		// Scans the directories found under the user home (or m_tempDir when user.home is unset)
		// for a prefs.js whose text contains a network.proxy.type setting; the first match becomes
		// m_configFile.
		Vector dirs=new Vector();
		FileUtilities.list(System.getProperty("user.home", m_tempDir), ".slt", true, true, dirs);
		Enumeration dirEnum=dirs.elements();
		while (dirEnum.hasMoreElements()) {
			String dir=(String)dirEnum.nextElement();
			Vector files=new Vector();
			FileUtilities.list(dir, "prefs.js", false, false, files);
			Enumeration fileEnum=files.elements();
			while (fileEnum.hasMoreElements()) {
				String file=(String)fileEnum.nextElement();
				String content=Utilities.readUrl(file);
				if ((content != null) && (parseConfigData(content, "network.proxy.type", null) != null)) {
					m_configFile=file;
					// This break only leaves the file loop; the check below it stops the directory
					// loop once a file is found.
					break;
				}
			}
			if (m_configFile != null) break;
		}
		// The ConfigFile parameter, when given, overrides any file found by the scan.
		m_configFile=AppletParameters.getString(this, "ConfigFile", m_configFile);
		// Any exception during the scan is logged and leaves m_configFile as it was.
		m_status=Utilities.println("Config: "+m_configFile, m_status);
	} catch (Exception e) { Utilities.exceptionHandler(e); }}

	// --------------------------------------------------------------------------------------------------

	public void stop() { if (m_stopThread == null) {
		// The guard means repeated stop() calls start only one StopThread until abort() clears it.
		m_stopThread=new StopThread(this);
		m_stopThread.start();
	}}

	// --------------------------------------------------------------------------------------------------

	public String getDisconnectUrl() {
		// Result depends on the route: no connection or route 0 gives "???", routes 1 to 32767
		// (and negative ones) give "n/a", and only routes of 32768 and up build a URL, e.g. route
		// 40000 appends "&ROUTE=40000&ADDR=...&PORT=..." after m_scriptArgs.
		String url="???";
		if (m_connection != null) {
			int route=m_connection.getRoute();
			if (route == 0) { }
			else if (route < 32768) url="n/a";
			else url=m_disconnectUrl.concat(m_scriptArgs+"&ROUTE="+route+"&ADDR="+m_connection.getServerAddress()+"&PORT="+m_connection.getServerPort());
		}
		return url;
	}

	// --------------------------------------------------------------------------------------------------

	private void redirect(String[] args) {
		// Tells AppletManager with codes 9 and then 5 (passing the redirect fields) before sending
		// the TransferControl command; m_connection must already be set.
		ClassRegistry.doCommand("AppletManager", 9, null);
		ClassRegistry.doCommand("AppletManager", 5, args);
		String[] transferArgs=new String[3];
		transferArgs[0]="TransferControl";
		transferArgs[1]=args[ConnectionApplet.REDIRECT_TYPE];
		transferArgs[2]=args[ConnectionApplet.REDIRECT_NODE];
		m_connection.send(Messages.marshallCommandMessage(transferArgs));
	}

	// --------------------------------------------------------------------------------------------------

	public boolean digitalCertificate() { m_certEvent.doWait(); return PrivilegeManager.digitalCertificate(); }

	// --------------------------------------------------------------------------------------------------

	public boolean isDisconnected() { return m_disconnected; }

	// --------------------------------------------------------------------------------------------------

	public void disconnect() { m_connection.disconnect(); }

	// --------------------------------------------------------------------------------------------------

	private void disconnect(int route) {
		// Sends a disconnect for the given route to every candidate endpoint and then marks this
		// applet disconnected; run takes this path instead of connecting when the Route parameter
		// is 0x8000 or more.
		for (int index=0; index < m_ipAddress.length(); index++) Connection.disconnect(m_ipAddress.address(index), m_ipAddress.port(index), route);
		m_disconnected=true;
	}

	// --------------------------------------------------------------------------------------------------

	public void setProxyHost(String host, String port) { m_proxyHost=host; try { m_proxyPort=Integer.parseInt(port); } catch (Exception e) { }; m_proxyEvent.set(); }

	// --------------------------------------------------------------------------------------------------

	private int indexOf(String text, int from, String start, String end) {
		// Finds a start marker followed by an end marker with no other start marker between them
		// and returns the index just past that end marker, or -1. Example: in "return a; return x
		// proxy y" the first "return" at 0 is skipped because another starts at 10 before "proxy"
		// at 19, so the result is 24.
		while (from < text.length()) {
			int nextStart;
			from=text.indexOf(start, from);
			if (from == -1) break;
			int startEnd=from+start.length();
			nextStart=text.indexOf(start, startEnd);
			from=text.indexOf(end, startEnd);
			if (from == -1) break;
			// The end marker belongs to this start only if it comes before the next start;
			// otherwise the scan restarts at that later start.
			if ((nextStart == -1) || (from <= nextStart)) { from+=end.length(); break; }
			from=nextStart;
		}
		return from;
	}

	// --------------------------------------------------------------------------------------------------

	private boolean tryProxyConnection(String[] proxy) { int port; try { port=Integer.parseInt(proxy[1]); } catch (Exception e) { return false; }; return tryProxyConnection(proxy[0], port); }

	// --------------------------------------------------------------------------------------------------

	private String parseConfigData(String data, String key, String defaultValue) {
		String value=defaultValue;
		// Reads settings written like key", value); by taking the first occurrence of the key,
		// then the text after the next comma within the same statement, which ends at the next
		// ';'.
		int keyIndex=data.indexOf(key);
		if (keyIndex != -1) {
			int valueStart=keyIndex+key.length();
			int endIndex=data.indexOf(';', valueStart);
			if (endIndex != -1) {
				int commaIndex=data.indexOf(',', valueStart);
				if ((commaIndex != -1) && (commaIndex <= endIndex)) {
					commaIndex++;
					// A double quote before the ';' marks a quoted value that ends at the next
					// quote; otherwise the value runs to the closing ')'. For example, with
					// `pref("network.proxy.type", 1);` the unquoted value is " 1", trimmed to "1".
					int quoteIndex=data.indexOf('"', commaIndex);
					boolean quoted=(quoteIndex != -1) && (quoteIndex < endIndex);
					if (quoted) commaIndex=quoteIndex+1;
					int closeIndex=data.indexOf(quoted ? '"':')', commaIndex);
					// If the closing character is past the ';', the default is kept.
					if ((closeIndex != -1) && (closeIndex <= endIndex)) value=data.substring(commaIndex, closeIndex).trim();
				}
			}
		}
		if (m_verbose) System.out.println(key+" = "+value);
		return value;
	}

	// --------------------------------------------------------------------------------------------------

	private boolean tryProxyConnection(String host, int port) {
		// The first attempt uses the TryConnect parameter; every later attempt, after an exception
		// or after a prompt, passes true.
		boolean tryConnect=m_tryConnect;
		// Both credentials start null, so the first proxied attempt is made without authorization.
		String[] auth=new String[2];
		m_status=showStatus("Proxy: "+host+":"+port, m_status); System.out.println("Proxy: "+host+":"+port);
		// For each endpoint a proxied Connection (type 1) is built. A route of Message.ROUTE or
		// Message.DISCONNECT prompts the user for proxy credentials and retries the same endpoint
		// through i--. Any other route ends the loop if the connection survived waitForRoute. A
		// constructor exception moves on to the next endpoint.
		for (int i=0; i < m_ipAddress.length(); i++) { try { m_connection=new Connection(this, host, port, m_bufferSize, 1, m_ipAddress.address(i), Integer.toString(m_ipAddress.port(i)), auth[0], auth[1], tryConnect, getAffinity(i)); } catch (Exception e) { m_status=Utilities.exceptionHandler(e, m_status); m_connection=null; tryConnect=true; continue; } m_route=waitForRoute(m_route); if ((m_route == Message.ROUTE) || (m_route == Message.DISCONNECT)) { tryConnect=(m_route == Message.ROUTE); getProxyAuthorization(auth); i--; } else { tryConnect=true; if (m_connection != null) break; }}
		// A working proxy is recorded so GET_PROXY_SETTING reports the host and port actually
		// used.
		if (m_connection != null) { m_proxyHost=host; m_proxyPort=port; }
		return (m_connection != null);
	}

	// --------------------------------------------------------------------------------------------------

	public Object doCommand(int command, Object arg) {
		// Only the query commands (0, 1, GET_*, CIPHER without a Boolean, TEST_CONNECTION) return
		// a value; the others send a message and return null.
		Object result=null;
		if (m_verbose) System.out.println(NAME+":"+command+":"+arg);
		switch (command) {
			case 0: // class available
				result=new Boolean(true);
			break;
			case 1: // connection established
				result=new Boolean(m_connection != null);
			break;
			case COMMAND:
				m_connection.send(Messages.marshallCommandMessage((String[])arg));
			break;
			case PING_REQUEST: {
				String[] args=(String[])arg;
				// A two-element array gives a ping request built from both strings; null or any
				// other length sends the plain ping request.
				if ((args != null) && (args.length == 2)) m_connection.send(Messages.marshallPingRequest(((String[])arg)[0], ((String[])arg)[1]));
				else m_connection.send(Messages.marshallPingRequest());
			} break;
			case PING_RESPONSE:
				m_connection.send(Messages.marshallPingResponse((Message)arg));
			break;
			case STATISTICS:
				m_connection.send(Messages.marshallStatisticsRequest((String[])arg));
			break;
			case ENABLE_CONTROL: {
				// The array holds target node names at 0, a Boolean at 1 and an Integer at 2; the
				// request is wrapped for distribution to those nodes.
				Object[] os=(Object[])arg;
				Message message=Messages.marshallEnableControlRequest((Integer)os[2], (Boolean)os[1]);
				m_connection.send(Messages.marshallDistributeRequest((String[])os[0], message));
				// When the Integer is 3, the same array is also forwarded to ViewportApplet as
				// command 104.
				if (((Integer)os[2]).intValue() == 3) ClassRegistry.doCommand("ViewportApplet", 104, os);
			} break;
			case ACCEPT_CONTROL: {
				Object[] os=(Object[])arg;
				Message message=Messages.marshallAcceptControlRequest((Integer)os[2], (Boolean)os[1]);
				m_connection.send(Messages.marshallDistributeRequest((String[])os[0], message));
			} break;
			case NOP:
				m_connection.send(Messages.marshallNopRequest());
			break;
			case 8: {
				Object[] os=(Object[])arg;
				// Slot 1 holds the bytes, slot 2 an Integer and slot 3 a Boolean; the same array
				// is then forwarded to AppletManager under the same code.
				m_connection.send(Messages.marshallControlUpdateRequest(((Integer)os[2]).intValue(), (byte[])os[1], true, ((Boolean)os[3]).booleanValue()));
				ClassRegistry.doCommand("AppletManager", command, os);
			} break;
			case 9: {
				// Code 9 takes an Integer and sends the update with no data and both flags false,
				// then forwards the Integer to AppletManager.
				m_connection.send(Messages.marshallControlUpdateRequest(((Integer)arg).intValue(), (byte[])null, false, false));
				ClassRegistry.doCommand("AppletManager", command, arg);
			} break;
			case PAUSE_CONTROL: {
				Object[] os=(Object[])arg;
				m_connection.send(Messages.marshallPauseRequest((String[])os[0], ((Integer)os[2]).intValue()));
			} break;
			case RESUME_CONTROL: {
				Object[] os=(Object[])arg;
				m_connection.send(Messages.marshallResumeRequest((String[])os[0], ((Integer)os[2]).intValue()));
			} break;
			case INIT_CONTROL:
				m_connection.send(Messages.marshallInitControlRequest(((Integer)arg).intValue()));
			break;
			case SIGNAL:
				// arg[1] and arg[2] form the signal, and BufferConversion.getStrings(arg, 0, 1)
				// supplies the distribution list.
				m_connection.send(Messages.marshallDistributeRequest(BufferConversion.getStrings((String[])arg, 0, 1), Messages.marshallSignalRequest(((String[])arg)[1], ((String[])arg)[2])));
			break;
			case 16: // clipboard text
				// Only String arguments are sent; null or other types are ignored.
				if ((arg != null) && (arg instanceof String)) m_connection.send(Messages.marshallClipboard((String)arg));
			break;
			case GET_FILTERS:
				m_connection.send(Messages.marshallGetFiltersRequest((String[])arg));
			break;
			case SET_FILTERS: {
				Object[] os=(Object[])arg;
				m_connection.send(Messages.marshallSetFiltersRequest((String[])os[0], (byte[][])os[1]));
			} break;
			case HEART_BEAT:
				m_connection.send(Messages.marshallHeartBeatRequest());
			break;
			case DATABASE_QUERY:
				m_connection.send(Messages.marshallDataBaseQuery((String[])arg));
			break;
			case JOIN_GROUP:
				// arg must be a Boolean; the request also carries the session, type and user ids,
				// the screen size and the CastEncrypt parameter.
				m_connection.send(Messages.marshallJoinGroupRequest(m_sessionId, m_type, m_userId, ((Boolean)arg).booleanValue(), m_tools.getScreenSize(), AppletParameters.getBoolean(this, "CastEncrypt", false)));
			break;
			case REJECT_NODE:
			case ACCEPT_NODE: {
				String[] nodes=new String[1];
				nodes[0]=(String)arg;
				// Accept and reject share one path: arg is a single node name, and the peer
				// response flag is true only for ACCEPT_NODE.
				m_connection.send(Messages.marshallDistributeRequest(nodes, Messages.marshallPeerResponse(command == ACCEPT_NODE)));
			} break;
			case LEAVE_GROUP:
				m_connection.send(Messages.marshallLeaveGroupRequest());
				// After the leave request is sent, AppletManager and PeersApplet are both told
				// with the same code and argument.
				ClassRegistry.doCommand("AppletManager", command, arg);
				ClassRegistry.doCommand("PeersApplet", command, arg);
			break;
			case TERMINATE: {
				// The targets are first sent a redirect to m_terminateUrl in the top frame, and
				// only then is the terminate request for the same targets sent.
				Message message=Messages.marshallRedirectionRequest(m_terminateUrl, null, null, TOP, null);
				m_connection.send(Messages.marshallDistributeRequest((String[])arg, message));
				m_connection.send(Messages.marshallTerminateRequest((String[])arg));
			} break;
			case CMD_REDIRECT_NODE: {
				String[] args=(String[])arg;
				// The whole field array is wrapped in a TransferControl redirection using the type
				// slot as target, and is distributed to the slice that getStrings takes between
				// the node and session-id slots.
				String[] strings=BufferConversion.getStrings(args, ConnectionApplet.REDIRECT_SIZE);
				Message message=Messages.marshallRedirectionRequest("TransferControl", null, null, args[ConnectionApplet.REDIRECT_TYPE], strings);
				m_connection.send(Messages.marshallDistributeRequest(BufferConversion.getStrings(args, ConnectionApplet.REDIRECT_NODE, ConnectionApplet.REDIRECT_SESSION_ID), message));
			} break;
			case GET_TYPE:
				result=m_type;
			break;
			case GET_CONNECTION: {
				// Blocks until run has finished connecting, so the result may still be null if
				// every transport failed.
				m_connectionEvent.doWait();
				result=m_connection;
			} break;
			case LOGIN_TIMEOUT:
				// TOP starts with "_", so redirect destroys this applet before showing the timeout
				// page.
				redirect(m_timeoutUrl, TOP);
			break;
			case REDIRECT:  {
				String[] args=(String[])arg;
				// A URL slot of "TransferControl" means a control transfer over the connection
				// rather than a page change.
				if (args[ConnectionApplet.REDIRECT_URL].equals("TransferControl")) redirect(args);
				else redirect(args[ConnectionApplet.REDIRECT_URL], args[ConnectionApplet.REDIRECT_TYPE]);
			} break;
			case REDIRECT_SELF:
				redirect((String[])arg);
			break;
			case JOIN_SESSION: {
				String[] args=(String[])arg;
				// Slot 1 of the caller's array is overwritten with this applet's type before
				// sending.
				args[1]=m_type;
				m_connection.send(Messages.marshallJoinGroupRequest(args, m_tools.getScreenSize()));
			} break;
			case GET_BASE_URL:
				result=m_baseUrl;
			break;
			case GET_CODE_URL:
				result=m_codeUrl;
			break;
			case GET_SCRIPT_URL:
				result=m_scriptUrl;
			break;
			case GET_SCRIPT_ARGS:
				result=m_scriptArgs;
			break;
			case GET_SCRIPT_EXT:
				result=m_scriptExt;
			break;
			case GET_TEMP_DIR:
				result=m_tempDir;
			break;
			case FLUSHED:
				m_connection.send(Messages.marshallFlushedMessage(((Integer)arg).intValue()));
			break;
			case RECORD_PLAYBACK: {
				// An Integer is the short form and sends 0 and null for the other two fields;
				// otherwise the array holds two Integers and a String[].
				if (arg instanceof Integer) m_connection.send(Messages.marshallRecorderRequest(((Integer)arg).intValue(), 0, null));
				else {
					Object[] os=(Object[])arg;
					m_connection.send(Messages.marshallRecorderRequest(((Integer)os[0]).intValue(), ((Integer)os[1]).intValue(), (String[])os[2]));
				}
			} break;
			case FILE_IO: {
				if (arg instanceof Integer) m_connection.send(Messages.marshallFileRequest(((Integer)arg).intValue(), 0, null));
				else {
					Object[] os=(Object[])arg;
					m_connection.send(Messages.marshallFileRequest(((Integer)os[0]).intValue(), ((Integer)os[1]).intValue(), (String[])os[2]));
				}
			} break;
			case MONITOR: {
				// A Boolean is sent as the enable flag directly; a String[] is read as a name at 0
				// and "Enable" or anything else at 1.
				if (arg instanceof Boolean) m_connection.send(Messages.marshallMonitorMessage(false, ((Boolean)arg).booleanValue(), null));
				else if (arg instanceof String[]) m_connection.send(Messages.marshallMonitorMessage(false, ((String[])arg)[1].equals("Enable"), ((String[])arg)[0]));
			} break;
			case INITIALIZED: {
				m_connection.send(Messages.marshallNodeUpdate(null, false));
			} break;
			case GET_STATUS:
				result=m_status;
			break;
			case GET_PROXY_SETTING: {
				// 0 returns the proxy host, 1 the port as text, 2 the proxy URL, and any other
				// value, including a non-Integer argument, returns "?".
				int type=(arg instanceof Integer ? ((Integer)arg).intValue():-1);
				if (type == 0) result=m_proxyHost;
				else if (type == 1) result=new String(""+m_proxyPort);
				else if (type == 2) result=m_proxyUrl;
				else result="?";
			} break;
			case CIPHER: {
				// Without a Boolean this is a query returning cipherEnabled(arg != null); with a
				// Boolean it sends a Cipher Enable or Disable command instead.
				if (!(arg instanceof Boolean)) { result=new Boolean(m_connection.cipherEnabled(arg != null)); }
				else {
					String[] args=new String[2];
					args[0]="Cipher";
					args[1]=((Boolean)arg).booleanValue() ? "Enable":"Disable";
					m_connection.send(Messages.marshallCommandMessage(args));
				}
			} break;
			case TEST_CONNECTION: {
				// Unlike GET_CONNECTION this does not block; it returns false until run has
				// finished connecting.
				result=new Boolean(m_connectionEvent.isSet());
			} break;
			case TRY_HTTP: {
				m_connection.waitForThreads(true);
				// Line breaks (0x0A) in m_status become '^' (0x5E) so the log fits in the URL;
				// init turns them back when the page returns it as TestStatus.
				redirect(m_abortUrl+"&TestStatus="+m_status.replace((char)0x0A, (char)0x5E)+"-------Local Abort-------^", m_frame);
			} break;
			case DISCONNECT:
				// Clearing m_retryUrl before the disconnect message is sent changes the page used
				// if run is restarted by the resulting dataError.
				m_retryUrl=null;
				if (m_connection != null) m_connection.send(new Message(Message.CONNECTION_POINT, Message.DISCONNECT, null));
			break;
			default:
				// Unknown codes are only logged and return null.
				System.out.println(NAME+":UNKNOWN:doCommand:"+command);
		   }
		return result;
	}

	// --------------------------------------------------------------------------------------------------

	private void getTemporaryDirectory() {
		// Takes the first usable entry from TempDirList; the TemporaryDirectory parameter
		// overrides it, and "CODEBASE" is the default when neither gives one.
		m_tempDir=FileUtilities.getTemporaryDirectory(Parse.substrings(AppletParameters.getString(this, "TempDirList", null)));
		m_tempDir=AppletParameters.getString(this, "TemporaryDirectory", (m_tempDir != null) ? m_tempDir:"CODEBASE");
		// A local directory is kept only with a digital certificate and not "CODEBASE", and gains
		// a trailing separator, e.g. "/tmp" becomes "/tmp/"; in every other case the code URL is
		// used.
		if (PrivilegeManager.digitalCertificate() && !m_tempDir.equals("CODEBASE")) {
			if (!m_tempDir.endsWith("\\") && !m_tempDir.endsWith("/")) m_tempDir=m_tempDir+File.separator;
		} else m_tempDir=m_codeUrl;
		m_status=Utilities.println("Temp: "+m_tempDir, m_status);
		// Released only after m_tempDir is final, because digitalCertificate() waiters and later
		// file paths depend on it.
		m_certEvent.set();
	}

	// --------------------------------------------------------------------------------------------------

	public void start() { abort(); }

	// --------------------------------------------------------------------------------------------------

	public void dispatchMessage(Connection connection, Message message) { }

	// --------------------------------------------------------------------------------------------------

	public synchronized void toggleDebug() { m_debug=!m_debug; }

	// --------------------------------------------------------------------------------------------------

	private boolean duplicateProxy(Vector entries, String[] entry) {
		// Two entries match only when both host and port strings are equal.
		boolean found=false;
		for (int i=0; i < entries.size(); i++) {
			String[] existing=(String[])entries.elementAt(i);
			if (existing[0].equals(entry[0]) && existing[1].equals(entry[1])) { found=true; break; }
		}
		return found;
	}

	// --------------------------------------------------------------------------------------------------

	public void setProxyUser(String user, String password) { m_proxyUser=((user != null) && !user.equals("")) ? user:null; m_proxyPswd=((password != null) && !password.equals("")) ? password:null; m_proxyEvent.set();	}

	// --------------------------------------------------------------------------------------------------

	private int parseProxyData(String text, int from, String[] entry) {
		int colon;

		// Repeats until a "return ... proxy" match is followed somewhere by a colon, returning -1
		// when no match is left.
		while (true) {
			from=indexOf(text, from, "return", "proxy");
			if (from == -1) return from;
			colon=text.indexOf(":", from);
			if (colon != -1) break;
		}
		int end;
		// The port is the run of digits after the colon, so "host1:8080;" gives "8080"; the host
		// is the text between the end of "proxy" and the colon, trimmed.
		for (end=colon+1; end < text.length(); end++) { if (!Character.isDigit(text.charAt(end))) break; }
		entry[0]=text.substring(from, colon).trim();
		entry[1]=text.substring(colon+1, end).trim();
		// A leading double quote left on the host is dropped.
		if (entry[0].startsWith("\"")) entry[0]=entry[0].substring(1);
		// Returns the position just past "proxy", so the caller resumes scanning after this entry.
		return from;
	}

	// --------------------------------------------------------------------------------------------------

	private String[][] parseProxyData(String text) {
		// Collects every distinct host and port from the script text; returns null rather than an
		// empty array when none are found.
		String[][] result=null;
		Vector entries=new Vector();
		for (int i=0; i < text.length(); i++) {
			String[] entry=new String[2];
			// The loop's own i++ then moves one character past the returned position before the
			// next search.
			i=parseProxyData(text, i, entry);
			if (i == -1) break;
			if (!duplicateProxy(entries, entry)) entries.addElement(entry);
		}
		if (entries.size() > 0) { result=new String[entries.size()][2]; entries.copyInto(result); }
		return result;
	}

	// --------------------------------------------------------------------------------------------------

	private boolean getProxyAuthorization(String[] credentials) {
		// Resets m_route to 0 so the retried attempt in tryProxyConnection actually waits for a
		// new route instead of reusing the old one.
		System.out.println("Proxy:Authorization");
		m_route=0;
		m_proxyUser=m_proxyPswd=null;
		m_proxyEvent=new AbortableEvent();
		// Opens the user and password prompt in the "ProxyPrompt" frame and blocks on a fresh
		// m_proxyEvent until setProxyUser or setProxyHost sets it.
		redirect(m_codeUrl+USER_PSWD_HTML, "ProxyPrompt");
		m_proxyEvent.doWait();
		credentials[0]=m_proxyUser;
		credentials[1]=m_proxyPswd;
		// Reports success only when both values were given; tryProxyConnection retries either way.
		return (credentials[0] != null) && (credentials[1] != null);
	}

	// --------------------------------------------------------------------------------------------------

	private int establishConnection(String connection, boolean testing) { int route=0;
		boolean autoRoute=false;
		boolean ssl=AppletParameters.getBoolean(this, "UseSsl", false);
		boolean tcp=AppletParameters.getBoolean(this, "TryTcp", true);
		boolean http=AppletParameters.getBoolean(this, "TryHttp", true);
		boolean proxy=AppletParameters.getBoolean(this, "TryProxy", true);

		// "?" keeps the transports enabled by parameters and auto-routes unless testing; a name
		// from Connection.TYPE enables only that transport, and SSL when chosen excludes all
		// others.
		if (connection.equals("?")) autoRoute=!testing;
		else { http=proxy=tcp=false;
			if (connection.equals(Connection.TYPE[0])) tcp=true;
			else if (connection.equals(Connection.TYPE[1])) proxy=true;
			else if (connection.equals(Connection.TYPE[2])) http=true;
			else if (connection.equals(Connection.TYPE[3])) ssl=true;
		}
		// SSL sets the trust-store system properties under m_tempDir before connecting with type 3
		// to each endpoint in turn.
		if (ssl) { m_status=showStatus(Strings.SHOW_SSL_CONNECTION, m_status);
			Utilities.setProperty("javax.net.ssl.trustStore", m_tempDir+"dorlatro.ssl");
			Utilities.setProperty("javax.net.ssl.trustStorePassword", "dorlatro");
			for (int index=0; index < m_ipAddress.length(); index++) { try { m_connection=new Connection(this, m_ipAddress.address(index), m_ipAddress.port(index), m_bufferSize, 3, getAffinity(index)); } catch (Exception e) { m_status=Utilities.exceptionHandler(e, m_status); m_connection=null; continue; }
				route=waitForRoute(route);
				if (m_connection != null) break;
			}
		} else { if (tcp) { m_status=showStatus(Strings.SHOW_TCP_CONNECTION, m_status); for (int index=0; index < m_ipAddress.length(); index++) {
				// Offline mode uses a no-argument Connection instead of a TCP connection of type
				// 0.
				try { m_connection=m_offline ? new Connection():new Connection(this, m_ipAddress.address(index), m_ipAddress.port(index), m_bufferSize, 0, getAffinity(index)); } catch (Exception e) { m_status=Utilities.exceptionHandler(e, m_status); m_connection=null; continue; }
				route=waitForRoute(route);
				if (m_connection != null) break;
			}
				// Stops here when TCP worked or when neither proxy nor HTTP is enabled.
				if ((m_connection != null) || !(proxy || http)) return waitForRoute(route);
			}
			if (proxy) { String[] proxyParameters=getProxyParameters(autoRoute);
				// A non-numeric port is treated the same as no proxy found.
				String host=proxyParameters[0]; int port=0; try { port=Integer.parseInt(proxyParameters[1]); } catch (Exception e) { host="?"; } String proxyUrl=AppletParameters.getString(this, "ProxyUrl", testing ? "?":"n/a");
				// An explicit ProxyUrl of "?" is ignored when auto-routing, so auto-config
				// discovery runs only on the non-automatic path.
				if (autoRoute && proxyUrl.equals("?")) proxyUrl="n/a";
				// With no proxy host and no auto-config success, the ProxyPrompt parameter shows
				// the proxy page and blocks until setProxyHost supplies a host and port.
				if (host.equals("?") && !tryAutoConfigURL(proxyUrl) && AppletParameters.getBoolean(this, "ProxyPrompt", false)) { m_proxyEvent=new AbortableEvent();
					redirect(m_codeUrl+PROMPT_HTML, "ProxyPrompt");
					m_proxyEvent.doWait();
					host=m_proxyHost;
					port=m_proxyPort;
				}
				// tryAutoConfigURL may already have connected, so a direct proxy attempt is made
				// only if m_connection is still null.
				if ((m_connection == null) && !host.equals("?")) tryProxyConnection(host, port);
				// Both proxy paths leave their route in m_route, so it is copied back here.
				route=m_route;

				// HTTP is tried only if the proxy stage failed and HTTP is enabled.
				if ((m_connection != null) || !http) return waitForRoute(route);
			}
			if (http) { int index;
				// HTTP attempts use connection type 2 and stop at the first endpoint that yields a
				// route.
				m_status=showStatus(Strings.SHOW_HTTP_CONNECTION, m_status); for (index=0; index < m_ipAddress.length(); index++) { try { m_connection=new Connection(this, m_ipAddress.address(index), m_ipAddress.port(index), m_bufferSize, 2, getAffinity(index)); } catch (Exception e) { m_status=Utilities.exceptionHandler(e, m_status); m_connection=null; continue; }
					route=waitForRoute(route);
					if (m_connection != null) break;
				}
			}
		}
		return waitForRoute(route);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------

	private int waitForRoute(int route) { if ((m_connection != null) && (route == 0)) { route=m_connection.waitForRoute(22222); if (route == 0) m_connection=null; } return route; }

	// --------------------------------------------------------------------------------------------------

	public void dataSent(Connection connection, Message message) { if (m_debug) message.dump("dataSent:", m_debugSize); checkSpeed(message, true); }

	// --------------------------------------------------------------------------------------------------

	private void checkSpeed(Message message, boolean sent) { if (m_ioEvent != null) m_ioEvent.msWait(m_ioWait); }

	// --------------------------------------------------------------------------------------------------

	public void destroy() { if (m_destroyed) return; m_destroyed=true; abort(); ClassRegistry.remClass(NAME, this); if (m_connection != null) m_connection.waitForThreads(false); ClassRegistry.flush(); System.runFinalization(); System.gc(); if (m_verbose) System.out.println(NAME+":destroyed"); }

	// --------------------------------------------------------------------------------------------------

	private String checkUrl(String url) { if (!url.startsWith("http:") && !url.startsWith("https:")) url=getDocumentBase()+url; return url; }

	// --------------------------------------------------------------------------------------------------

	public void manageSocket(Socket socket, DataInputStream stream, byte[] data) { }

	// --------------------------------------------------------------------------------------------------

	private void parseBaseUrls() { if (m_verbose) { System.out.println("getCodeBase():"+getCodeBase()); System.out.println("getDocumentBase():"+getDocumentBase());}
		// "???" marks each derived URL as unknown until the code base and parameters allow it to
		// be built.
		m_scriptArgs=m_scriptExt=m_scriptUrl=m_baseUrl="???";
		m_codeUrl=getCodeBase().toString();
		int slashIndex=m_codeUrl.indexOf('/')+1;
		if (m_codeUrl.charAt(slashIndex) == '/') { slashIndex=m_codeUrl.indexOf('/', slashIndex+1);
			if (slashIndex != -1) { slashIndex++;
				String host=m_codeUrl.substring(0, slashIndex);
				String path=m_codeUrl.substring(slashIndex);
				String guiBase=AppletParameters.getString(this, "GUIBase", "???");
				String cgiArgs=AppletParameters.getString(this, "CGIArgs", "???");
				String version=AppletParameters.getString(this, "Version", "???");
				// Script and base URLs are derived only when both the Version and CGIArgs
				// parameters are present; the script args are their plain concatenation.
				if (!version.equals("???") && !cgiArgs.equals("???")) {
					m_scriptArgs=cgiArgs+version;
					String docBase=Parse.decodeUrl(getDocumentBase().toString());
					// "connectionapplet" is 16 characters long. connIndex+16 is where the script
					// extension starts, and up to five characters after it are taken, such
					// as ".html".
					int connIndex=docBase.toLowerCase().indexOf("connectionapplet");
					int queryIndex=docBase.indexOf('?');
					if (connIndex == -1) { m_scriptUrl=docBase+"?"+path; m_baseUrl=host+guiBase+"/"; m_scriptExt=".html";
					} else if ((queryIndex != -1) && (queryIndex <= connIndex)) { m_scriptUrl=docBase.substring(0, queryIndex+1)+path; m_baseUrl=host+docBase.substring(queryIndex+1, connIndex); m_scriptExt=docBase.substring(connIndex+16, Math.min(connIndex+21, docBase.length()));
					} else { m_scriptUrl=m_codeUrl; m_baseUrl=docBase.substring(0, connIndex); m_scriptExt=(queryIndex == -1 ? docBase.substring(connIndex+16):docBase.substring(connIndex+16, queryIndex)); }
					// A GUIBase parameter overrides the derived base URL in all three layouts.
					if (!guiBase.equals("???")) m_baseUrl=host+guiBase+"/";
				}
			}
		} if (m_verbose) { System.out.println("m_codeUrl:"+m_codeUrl); System.out.println("m_baseUrl:"+m_baseUrl); System.out.println("m_scriptUrl:"+m_scriptUrl); System.out.println("m_scriptExt:"+m_scriptExt); System.out.println("m_scriptArgs:"+m_scriptArgs);}
	}

	// --------------------------------------------------------------------------------------------------

	private String[] getProxyParameters(boolean automatic) {
		// The sources are tried in this order: host and port parameters (skipped when automatic,
		// and returned at once when a host is given), then the http.proxyHost and http.proxyPort
		// properties, then the plug-in proxy list, then the config file.
		String[] proxy=new String[2]; proxy[0]="?"; proxy[1]="80";
		try {
			if (!automatic) { proxy[0]=AppletParameters.getString(this, "ProxyHost", proxy[0]); proxy[1]=AppletParameters.getString(this, "ProxyPort", proxy[1]); if (!proxy[0].equals("?")) return proxy; }
			proxy[0]=System.getProperty("http.proxyHost", proxy[0]); proxy[1]=System.getProperty("http.proxyPort", proxy[1]);
			if (proxy[0].equals("?")) {
				String property=System.getProperty("javaplugin.proxy.config.list", null);
				if (property != null) { int httpIndex=property.indexOf("http=");
					// From a list such as "http=proxy1:3128,https=..." this yields host "proxy1"
					// and port "3128"; with no comma after the port the previous port is kept.
					if (httpIndex != -1) { httpIndex+=5;
						int hostEnd=property.indexOf(':', httpIndex);
						if (hostEnd != -1) { proxy[0]=property.substring(httpIndex, hostEnd).trim(); hostEnd++;
							int portEnd=property.indexOf(',', hostEnd);
							if (portEnd != -1) proxy[1]=property.substring(hostEnd, portEnd).trim();
						}
					}
				}
			}
			if (proxy[0].equals("?") && (m_configFile != null)) { String config=Utilities.readUrl(m_configFile);
				// The config file is used only when its network.proxy.type is "1"; any exception
				// is logged and the values found so far are returned.
				if ((config != null) && parseConfigData(config, "network.proxy.type", "0").equals("1")) { proxy[0]=parseConfigData(config, "network.proxy.http", proxy[0]); proxy[1]=parseConfigData(config, "network.proxy.http_port", proxy[1]); }
			}
		} catch (Exception e) { m_status=Utilities.exceptionHandler(e, m_status); }
		return proxy;
	}

	// --------------------------------------------------------------------------------------------------

	private void abort() { if (m_stopThread != null) { m_stopThread.abort(); m_stopThread=null; } }

	// --------------------------------------------------------------------------------------------------

	private String getAutoConfigURL() { String url=null;
		// The registry lookup runs only on Windows and when the class registered as
		// "TestAppletPreloadApplet" answers command 100 with true; a zero return from
		// RegQueryValue is taken as success.
		try { if (PrivilegeManager.windowsOperatingSystem() && ClassRegistry.doBooleanCommand("TestApplet"+"PreloadApplet", 100, null, true)) {
				byte[] bs=new byte[512];
				if (new NativeSupport().RegQueryValue(1, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "AutoConfigURL", bs) == 0) url=BufferConversion.bytesToString(bs, 0);
			}
			if ((url == null) && (m_configFile != null)) { String config=Utilities.readUrl(m_configFile);
				// Otherwise the config file is used, but only when its network.proxy.type is "2".
				if ((config != null) && parseConfigData(config, "network.proxy.type", "0").equals("2")) url=parseConfigData(config, "network.proxy.autoconfig_url", null);
			}
		} catch (Exception e) { Utilities.exceptionHandler(e); }
		return url;
	}

	// --------------------------------------------------------------------------------------------------
	// Destructor
	// --------------------------------------------------------------------------------------------------

	protected void finalize() throws Throwable { if (m_verbose) System.out.println("finalize:"+this); }

	// --------------------------------------------------------------------------------------------------

	private boolean tryAutoConfigURL(String proxyUrl) {
		// "n/a" disables auto-config, and "?" means discover the URL through getAutoConfigURL.
		if (!proxyUrl.equals("n/a")) { if (proxyUrl.equals("?")) proxyUrl=getAutoConfigURL();
			if (proxyUrl != null) { m_status=Utilities.println("AutoConfigURL: "+proxyUrl, m_status);
				String text=Utilities.readUrl(proxyUrl);
				// The script is lowercased before parsing, so hosts come out in lower case; the
				// entries are tried in order until one connects, and only then is the URL
				// recorded.
				if (text != null) { text=text.toLowerCase(); String[][] entries=parseProxyData(text);
					if (entries != null) { for (int i=0; i < entries.length; i++) { if (tryProxyConnection(entries[i])) break; }
						if (m_connection != null) m_proxyUrl=proxyUrl;
					}
				}
			}
		}
		return (m_connection != null);
	}

	// --------------------------------------------------------------------------------------------------

	private String getAffinity(int index) { String affinity=null;
		// The Testing parameter forces a fixed affinity. Otherwise an Affinity parameter gives "0"
		// to the first endpoint only, and the WebDemo type uses the session id; all other cases
		// pass null.
		if (AppletParameters.getBoolean(this, "Testing", false)) affinity="16777215";
		else if ((m_affinity != null) && (index == 0)) affinity="0";
		else if (m_type.equals("WebDemo")) affinity=m_sessionId;
		return affinity;
	}

	// --------------------------------------------------------------------------------------------------

	public void run() { int routeValue;
		// Run serves two roles: the first run connects, while a run restarted by dataError after a
		// lost connection just redirects, to the retry page in m_frame when m_retry is set or to
		// the redirect page at the top.
		if (m_connection != null) { if (m_retry) redirect(m_retryUrl, m_frame); else redirect(m_redirectUrl, TOP); }
		else {	// connection == null
			String address=AppletParameters.getString(this, "Address", "127.0.0.1");
			String port=AppletParameters.getString(this, "Port", "80");
			String connectionPort=AppletParameters.getString(this, "ConnectionPort", null);
			m_affinity=AppletParameters.getString(this, "Affinity", null);
			// An Affinity parameter is merged into the connection port list before the endpoints
			// are built.
			if (m_affinity != null) connectionPort=ipAddress.combine(m_affinity, connectionPort);
			m_ipAddress=new ipAddress(address, port, connectionPort);
			// A Route of 0x8000 or more only disconnects that route at every endpoint and skips
			// connecting.
			if ((routeValue=AppletParameters.getInteger(this, "Route", 0)) >= 0x8000) disconnect(routeValue);
			else { getTemporaryDirectory(); getConfigFile();
				if (!m_offline) m_status=Utilities.println("Strings: "+Strings.load(m_codeUrl, AppletParameters.getString(this, "Language", null)), m_status); else Strings.load(m_tempDir, AppletParameters.getString(this, "Language", null));
				// Registering here is what lets other classes reach doCommand by name.
				ClassRegistry.addClass(NAME, this);
				String connection=AppletParameters.getString(this, "Connection", "?");
				boolean testing=AppletParameters.getBoolean(this, "Testing", false);
				routeValue=establishConnection(connection, testing);
				// A failed explicit choice other than SSL gets one more non-testing attempt with
				// automatic transport selection.
				if ((m_connection == null) && !connection.equals("?") && !connection.equals("SSL")) routeValue=establishConnection("?", false);
				// Set whether or not a connection exists, so GET_CONNECTION callers never block
				// forever after this point.
				m_connectionEvent.set();
				if (m_connection != null) { m_retry=true;
					Utilities.setProperty("awt.appletWarning", " ");
					m_status=Utilities.println(m_connection+":"+routeValue, m_status);
					// Clearing m_thread while this thread stays in the heartbeat loop is what
					// allows dataError to start a new run thread.
					m_thread=null;
					// Sends a heartbeat, then waits 30000 ms on m_heartBeatEvent, until destroy
					// sets m_destroyed.
					while (!m_destroyed) { doCommand(HEART_BEAT, null); m_heartBeatEvent.msWait(30000); }
				} else { if (!m_redirectUrl.equals("n/a")) redirect(m_redirectUrl, TOP); }
			}
		} m_thread=null;
	}

	// --------------------------------------------------------------------------------------------------

	public boolean dataReceived(Connection connection, Message message) { if (m_debug) message.dump("dataReceived:", m_debugSize); if (message.getRequest() != Message.ABORT) { checkSpeed(message, false); return false; } m_connection.waitForThreads(true); redirect(m_abortUrl+"&TestStatus="+m_status.replace((char)0x0A, (char)0x5E)+"-------Remote Abort-------^", m_frame); return true; }

	// --------------------------------------------------------------------------------------------------

	public void init() { m_status=AppletParameters.getString(this, "TestStatus", new String("")).replace((char)0x5E, (char)0x0A);
		// m_status already holds the TestStatus parameter with '^' turned back into line breaks,
		// undoing the encoding used when an abort URL is built.
		m_status=Utilities.println(NAME+Strings.VERSION+"", m_status);
		m_status=Utilities.println(new String("Java: "+System.getProperty("java.vendor")+" V"+System.getProperty("java.version")+" Class V"+System.getProperty("java.class.version")+"\nOS: "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" ("+System.getProperty("os.arch")+")"), m_status);
		m_debug=AppletParameters.getBoolean(this, "Debug", false);
		m_debugSize=AppletParameters.getInteger(this, "DebugSize", 64);
		m_bufferSize=AppletParameters.getInteger(this, "BufferSize", 18432);
		m_sessionId=AppletParameters.getString(this, "SessionId", null);
		m_userId=AppletParameters.getString(this, "UserId", "unknown_user_id");
		m_type=AppletParameters.getString(this, "Type", "WebDemo");
		m_verbose=AppletParameters.getBoolean(this, "Verbose", false);
		// The derived URLs are only defaults; the CodeUrl to ScriptExt parameters below override
		// them, and m_codeUrl must be final before the default page URLs are built.
		parseBaseUrls();
		m_codeUrl=AppletParameters.getString(this, "CodeUrl", m_codeUrl);
		m_baseUrl=AppletParameters.getString(this, "BaseUrl", m_baseUrl);
		m_scriptUrl=AppletParameters.getString(this, "ScriptUrl", m_scriptUrl);
		m_scriptArgs=AppletParameters.getString(this, "ScriptArgs", m_scriptArgs);
		m_scriptExt=AppletParameters.getString(this, "ScriptExt", m_scriptExt);
		m_frame=AppletParameters.getString(this, "Frame", TOP);
		m_retry=AppletParameters.getBoolean(this, "Retry", true);
		m_tryConnect=AppletParameters.getBoolean(this, "TryConnect", true);
		// Only the abort and retry URLs pass through checkUrl, which prefixes the document base
		// unless they start with http: or https:.
		m_abortUrl=checkUrl(AppletParameters.getString(this, "AbortUrl", new String(m_codeUrl+DOWN_HTML)));
		m_retryUrl=checkUrl(AppletParameters.getString(this, "RetryUrl", new String(m_codeUrl+DOWN_HTML)));
		m_redirectType=AppletParameters.getString(this, "RedirectType", null);
		m_redirectUrl=AppletParameters.getString(this, "RedirectUrl", new String(m_codeUrl+DOWN_HTML));
		m_terminateUrl=AppletParameters.getString(this, "TerminateUrl", new String(m_codeUrl+TERMINATE_HTML));
		m_timeoutUrl=AppletParameters.getString(this, "TimeoutUrl", new String(m_codeUrl+TIMEOUT_HTML));
		m_disconnectUrl=AppletParameters.getString(this, "DisconnectUrl", new String(m_codeUrl+DISCONNECT_HTML));
		// A positive IOWait turns on per-message throttling in checkSpeed.
		if ((m_ioWait=AppletParameters.getInteger(this, "IOWait", 0)) > 0) m_ioEvent=new AbortableEvent();
		m_tools=getToolkit();
		if (m_verbose || AppletParameters.getBoolean(this, "ShowProperties", false)) { System.out.println(""); System.getProperties().list(System.out); System.out.println("-------------\n"); }

		// The worker starts last, after every field run reads has been set.
		m_thread=new Thread(this); m_thread.start();
	}

	// --------------------------------------------------------------------------------------------------

	public void dataError(Connection connection, String reason) { if (connection != null) connection.removeDataListener(this); if ((m_thread == null) && (connection == m_connection)) { ClassRegistry.doCommand("AppletManager", 6, null); m_thread=new Thread(this); m_thread.start(); } }

	// --------------------------------------------------------------------------------------------------

	private void redirect(String url, String target) {
		// A null target opens the URL in the applet's own window. Otherwise nothing happens once
		// destroyed, and a target starting with "_" first notifies AppletManager and destroys this
		// applet, which also ends the heartbeat loop. A RedirectType parameter replaces any
		// target, and failures such as a malformed URL are only logged.
		try { if (target == null) getAppletContext().showDocument(new URL(url));
			else if (!m_destroyed) { if (target.startsWith("_")) { ClassRegistry.doCommand("AppletManager", 9, null); destroy(); } if (m_redirectType != null) target=m_redirectType;
				getAppletContext().showDocument(new URL(url), target);
			}
		} catch (Exception e) { Utilities.exceptionHandler(e); }
	}

	// --------------------------------------------------------------------------------------------------

}
