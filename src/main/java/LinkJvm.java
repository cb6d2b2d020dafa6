/*
 * Runs a group of session applets as a standalone desktop program inside one AWT frame, with this
 * object serving as their AppletContext and as a ClassRegistry command target. main requires at
 * least seven arguments, the constructor turns them and the stored configuration into parameters,
 * and init builds the help, invite, email and address-book URLs and starts a thread named "run".
 * run serves several threads and picks its work by thread name: "run" checks the native libraries,
 * runs a connection test when no Connection parameter exists, connects, builds buttons and panels,
 * loads libraries and starts the applets, while "ipc", "gif", "timer" and "queue" run helper
 * loops. Frame contents are replaced by the showUI overloads, showAvailable, showAgent and
 * showPolling, driven by showDocument targets, button actions and queue messages. Three
 * AbortableEvent fields order the work between these threads.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import dorlatro.ChatApplet;
import dorlatro.ConnectionApplet;
import dorlatro.ControlApplet;
import dorlatro.DocMgrApplet;
import dorlatro.ExportApplet;
import dorlatro.ExtensionApplet;
import dorlatro.FileTransferApplet;
import dorlatro.LkVoiceApplet;
import dorlatro.MessageArchive;
import dorlatro.Messages;
import dorlatro.PeersApplet;
import dorlatro.PeersStubApplet;
import dorlatro.PollingApplet;
import dorlatro.RecorderApplet;
import dorlatro.Statics;
import dorlatro.Strings;
import dorlatro.TestApplet;
import dorlatro.VideoApplet;
import dorlatro.ViewerApplet;
import dorlatro.ViewportApplet;
import dorlatro.awt.CardPanel;
import dorlatro.awt.CustomList;
import dorlatro.awt.FontUtilities;
import dorlatro.awt.ImageButton;
import dorlatro.awt.ImageCanvas;
import dorlatro.awt.ImagePanel;
import dorlatro.awt.ListItem;
import dorlatro.awt.PromptDialog;
import dorlatro.awt.ToolTipThread;
import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.NativeSupport;
import dorlatro.utilities.Utilities;
import dorlatro.xApplet;

/**
 * Dorlatro Jvm application
 */
public class LinkJvm extends xApplet implements WindowListener, ActionListener, ItemListener, ClassConnection, AppletContext, Runnable {

	/**
	 * Used as the prefix of the debug lines printed by doCommand, destroy and init.
	 */
	public static final String	NAME = "LinkJvm";

	/**************
	 **  FIELDS  **
	 **************/

	//----------------
	// Miscellaneous
	//----------------
	private Thread				m_thread;
	/**
	 * Arguments 0 to 6 are all read: 0 is the server host used in every built URL, 1 the address,
	 * 2 the port, 3 the session id, 4 the user id, 5 the type (parseArgs may rewrite it in place)
	 * and 6 the language code.
	 */
	private String[]			m_args;
	/**
	 * Set in run from the toolkit before any screen is built; showUI(TestApplet) and showPolling
	 * use its width to keep the frame against the right edge of the screen.
	 */
	private Dimension			m_screen;
	/**
	 * Obtained from ConnectionManager once the connection reports ready; it sends the queue and
	 * waiting-list requests. When it cannot be obtained, run stops setting up.
	 */
	private Connection			m_connection;

	//----------------
	// DLLs
	//----------------
	private String[]			m_userDlls = {"NativeSupport.dll", "lkappsel.dll", "webdemvp.dll",
											  "lkhost.dll", "lkvoice.dll", "lkvideo.dll",
											  "cobrowse.dll", "lkwhtbrd.dll", "wdftuser.dll",
											  "wdfthost.dll", "lkexport.dll"};
	/**
	 * These two lists are loaded only for the interactive types, after all applets have started:
	 * the host list for WIHOST and the user list for WIUSER.
	 */
	private String[]			m_wiUserDlls = {"WIDiagUser.dll", "RecoveryServer.dll"};
	private String[]			m_wiHostDlls = {"WIDiagHost.dll", "RecoveryClient.dll"};
	private String[]			m_testDlls = {"NativeSupport.dll"};
	/**
	 * Selects the list that run checks for on disk and later loads: the test list in test mode,
	 * otherwise the user list. runTest also switches it to the test list.
	 */
	private String[]			m_dlls = m_userDlls;

	//----------------
	// User interface
	//----------------
	private Applet[]			m_applet = new Applet[18];
	/**
	 * A new frame is created on each pass of the run setup loop; the old one is disposed after a
	 * silent test and on reconnect.
	 */
	private Frame				m_frame;
	/**
	 * Slot LABEL_STATUS is created by runTest and updated by showStatus. Slots LABEL_NAME to
	 * LABEL_FILL3 are created in buildPanels, and buildInfoPanel takes five consecutive slots per
	 * info panel (1 to 5 for the host tab, 6 to 10 for the remote tab).
	 */
	private Label[]				m_label = new Label[LABEL_SIZE];
	private	final static int	LABEL_STATUS	= 0;
	private	final static int	LABEL_NAME		= 1;
	private	final static int	LABEL_EMAIL		= 2;
	private	final static int	LABEL_PHONE		= 3;
	private	final static int	LABEL_QUESTION	= 4;
	private	final static int	LABEL_FILL1		= 5;
	private	final static int	LABEL_NAME2		= 6;
	private	final static int	LABEL_EMAIL2	= 7;
	private	final static int	LABEL_PHONE2	= 8;
	private	final static int	LABEL_QUESTION2	= 9;
	private	final static int	LABEL_FILL2		= 10;
	private	final static int	LABEL_FILL3		= 11;
	private	final static int	LABEL_SIZE		= 12;
	/**
	 * Column positions handed to FontUtilities.format: m_dTabs for each waiting-user row built by
	 * buildItemDisplay, m_tTabs for the header row built from m_title in updateWaiting.
	 */
	private int[]				m_dTabs = {2, 23, 30};
	private int[]				m_tTabs = {0, 23, 30};
	private String[]			m_title = {Strings.QNAME, Strings.WAIT, Strings.INFO};
	/**
	 * While checked, updateWaiting beeps when new waiting data arrives, unless m_quiet suppresses
	 * that one update.
	 */
	private Checkbox			m_prompt = new Checkbox(Strings.AUDIO_PROMPT, true);
	//--------
	// Host
	//--------
	private CustomList			m_list;
	/**
	 * Receives the same items as m_list. m_list is shown by showAvailable and on the agent
	 * screens, m_list2 on the queue tab, where itemStateChanged clears any selection at once.
	 */
	private CustomList			m_list2;
	/**
	 * Entries are added in the same order as the rows of m_queue, so the selected index picks the
	 * queue row whose SID the TRANSFER button sends.
	 */
	private Choice				m_transfer = new Choice();
	/**
	 * One row of QUEUE_SIZE strings per queue, rebuilt by updateQueues. It stays null until the
	 * first queue message, and updateWaiting walks it to group waiting users, so queues must
	 * arrive before the waiting list.
	 */
	private String[][]			m_queue;
	//----------------
	// Auto-answer
	//----------------
	private Label				m_timerLabel = new Label("99");
	//----------------
	// Not-connecting
	//----------------
	private ImageCanvas			m_gif;
	/**
	 * Created lazily together with m_gif on the first showPolling call and reused afterwards.
	 */
	private ImageCanvas			m_poll;
	/**
	 * Shared stop signal for the timer, queue and gif loops: each loop resets it and then waits on
	 * it in short steps, and a set() from acceptControl, updateWaiting or showUI(boolean) ends
	 * whichever loop is waiting.
	 */
	private AbortableEvent		m_timerEvent = new AbortableEvent();
	/**
	 * Set by run only after the chat applet has been added to the card panel; showUI(boolean) and
	 * showAgent block on it, so they never lay out the main screen before the chat card exists.
	 */
	private AbortableEvent		m_uiEvent = new AbortableEvent(false, false);
	/**
	 * Set by showStatus when the session is joined; run waits on it for up to 55555 ms before
	 * starting the session applets.
	 */
	private AbortableEvent		m_event = new AbortableEvent(false, false);

	//----------------
	// Buttons
	//----------------
	private ImageButton[]		m_button = new ImageButton[BUTTON_SIZE];
	/**
	 * Indexes into m_button and rows of m_buttonImage, so the two must stay in the same order.
	 * buildButtons creates a button for every index below BUTTON_SIZE, and its loop touches every
	 * slot, so a new constant needs both a button and an image row.
	 */
	private	final static int	HELP			= 0;
	private	final static int	INVITE			= 1;
	private	final static int	EMAIL			= 2;
	private	final static int	ADDR_BOOK		= 3;
	private	final static int	VIEWPORT		= 4;
	private	final static int	APP_SHARE		= 5;
	private	final static int	COBROWSE		= 6;
	private	final static int	RECORD			= 7;
	private	final static int	FILE_TRANSFER	= 8;
	private	final static int	VOICE			= 9;
	private	final static int	VIDEO			= 10;
	private	final static int	DOC_MGR			= 11;
	private	final static int	POLLING			= 12;
	private	final static int	CANCEL			= 13;
	private	final static int	YES				= 14;
	private	final static int	NO				= 15;
	private	final static int	HOST			= 16;
	private	final static int	CHAT			= 17;
	private	final static int	REMOTE			= 18;
	private	final static int	QUEUE			= 19;
	private	final static int	END				= 20;
	private	final static int	RECOVERY		= 21;
	private	final static int	SYSINFO			= 22;
	private	final static int	HELP2			= 23;
	private	final static int	INVITE2			= 24;
	private	final static int	ADDR_BOOK2		= 25;
	private	final static int	TRANSFER		= 26;
	private	final static int	CONTINUE		= 27;
	private	final static int	REBOOT			= 28;
	private	final static int	BUTTON_SIZE		= 29;
	/**
	 * checkUser toggles the visibility of these buttons together, depending on whether the
	 * extension applet reports an HTML user.
	 */
	private int[]				m_htmlButtons	= {APP_SHARE, COBROWSE, RECORD, VOICE, VIDEO, FILE_TRANSFER, RECOVERY, SYSINFO, REBOOT};
	/**
	 * One {up, down} image pair per button constant, loaded from the temporary directory. Rows
	 * with null are skipped, leaving those buttons without images. buildButtons overwrites several
	 * rows for the agent before loading.
	 */
	private String[][]			m_buttonImage	= {
		{"btnHelpUp.gif", "btnHelpDn.gif"},			// HELP
		{"btnInviteUp.gif", "btnInviteDn.gif"},		// INVITE
		{null, null},								// EMAIL
		{"btn120.gif", "btn120dn.gif"},				// ADDR_BOOK
		{"btnVpUp.gif", "btnVpDn.gif"},				// VIEWPORT
		{"btnAppShrUp.gif", "btnAppShrDn.gif"},		// APP_SHARE
		{"btnCobrowseUp.gif", "btnCobrowseDn.gif"},	// COBROWSE
		{"btnRPUp.gif", "btnRPDn.gif"},				// RECORD
		{"btnFTUp.gif", "btnFTDn.gif"},				// FILE_TRANSFER
		{"btnVoiceUp.gif", "btnVoiceDn.gif"},		// VOICE
		{"btnVideoUp.gif", "btnVideoDn.gif"},		// VIDEO
		{"btnDocMgrUp.gif", "btnDocMgrDn.gif"},		// DOC_MGR
		{"btnPollUp.gif", "btnPollDn.gif"},			// POLLING
		{"btn100.gif", "btn100.gif"},				// CANCEL
		{"btn75.gif", "btn75dn.gif"},				// YES
		{"btn75.gif", "btn75dn.gif"},				// NO
		{null, null},								// HOST
		{null, null},								// CHAT
		{null, null},								// REMOTE
		{null, null},								// QUEUE
		{"btn40.gif", "btn40dn.gif"},				// END
		{"btnWshadow.gif", "btnWshadowDn.gif"},		// RECOVERY
		{"btnWshadow.gif", "btnWshadowDn.gif"},		// SYSINFO
		{"btn40.gif", "btn40dn.gif"},				// HELP2
		{"btn120.gif", "btn120dn.gif"},				// INVITE2
		{"btn120.gif", "btn120dn.gif"},				// ADDR_BOOK2
		{"btn75.gif", "btn75dn.gif"},				// TRANSFER
		{"btn120.gif", "btn120dn.gif"},				// CONTINUE
		{"btnWshadow.gif", "btnWshadowDn.gif"}		// REBOOT
	};

	//----------------
	// Panels
	//----------------
	private Panel[]				m_panel = new Panel[PANEL_SIZE];
	/**
	 * Indexes into m_panel. The card panel holds the host, remote, queue, prompt and reject panels
	 * under the TAB_ names, and run adds the chat panel later.
	 */
	private	final static int	PANEL_TOP		= 0;
	private	final static int	PANEL_TOOLS		= 1;
	private	final static int	PANEL_CARD		= 2;
	private	final static int	PANEL_HOST		= 3;
	private	final static int	PANEL_TABS		= 4;
	private	final static int	PANEL_INFO		= 5;
	private	final static int	PANEL_REMOTE	= 6;
	private	final static int	PANEL_INFO2		= 7;
	private	final static int	PANEL_TOOLS2	= 8;
	private	final static int	PANEL_CHAT		= 9;
	private	final static int	PANEL_PROMPT	= 10;
	private	final static int	PANEL_TOP2		= 11;
	private	final static int	PANEL_QUEUE		= 12;
	private	final static int	PANEL_REJECT	= 13;
	private	final static int	PANEL_SIZE		= 14;

	//----------------
	// Status
	//----------------
	private int					m_control		= 0;
	/**
	 * The control request shown on the prompt card. showUI(int) sets it, and the YES and NO
	 * buttons and the countdown in runTimer answer it.
	 */
	private int					m_timeout		= 30;
	/**
	 * Seconds shown by the auto-answer countdown; runTimer subtracts one per wait of about a
	 * second and declines the request when it reaches zero.
	 */
	private	String				m_handle;
	/**
	 * Taken from the text after "wiUser:" in argument 5 and passed to the extension applet's
	 * locateHost call.
	 */
	private	String[]			m_url			= new String[4];
	/**
	 * Built in init: 0 help, 1 invite, 2 email, 3 address book. The button handlers open them
	 * through exec.
	 */
	private	boolean[]			m_accepted		= new boolean[17];
	/**
	 * Indexed by control id; once a control is accepted, later requests for it are accepted
	 * without a prompt. With 17 slots, id 69 (reboot) is never recorded, so each reboot request is
	 * prompted again.
	 */
	private boolean				m_destroyed;
	/**
	 * True when the Type parameter equals "Host" in any case; parseArgs sets that value for the
	 * WIHOST type, so the agent is always a host.
	 */
	private	boolean				m_host;
	/**
	 * True when the java.vendor property contains the matched vendor name; the screen builders
	 * hide the frame before rebuilding only when this is false.
	 */
	private	boolean				m_msjvm;
	private	boolean				m_verbose;
	private	boolean				m_testing;
	/**
	 * When true, the next updateWaiting does not beep; user actions that cause a list update set
	 * it, and updateWaiting clears it at its end.
	 */
	private boolean				m_quiet			= true;
	/**
	 * Stays WEBDEMO (0) unless argument 5 matches one of the special forms in parseArgs.
	 */
	private int					m_type;
	/**
	 * Width and height of the main session screens, chosen by type in run; the frame may start at
	 * a different size for the test or polling screens.
	 */
	private int					m_width;
	private int					m_height;
		
	//----------------
	// Application types
	//----------------
	private	final static int	WEBDEMO			= 0;
	private	final static int	HIDDEN			= 1;
	private	final static int	WIUSER			= 2;
	private	final static int	WIHOST			= 3;

	//----------------
	// Constants
	//----------------
	private final static int	HOST_HEIGHT		= 275;
	private final static int	WIHOST_HEIGHT	= 400;
	private final static int	WEBDEMO_WIDTH	= 275;
	private final static int	WEBDEMO_HEIGHT	= 525;
	private final static int	WIUSER_WIDTH	= 275;
	private final static int	WIUSER_HEIGHT	= 375;
	private final static int	POLL_WIDTH		= 410;
	private final static int	POLL_HEIGHT		= 460;
	private final static int	TEST_WIDTH		= 550;
	private final static int	TEST_HEIGHT		= 300;
	private final static String	TYPE_TEST		= "Test";
	/**
	 * Pieces joined with argument 0 and configured paths to build the URLs in init and parseArgs.
	 */
	private final static String	HTTP			= "http://";
	private final static String	UID				= "UID=";
	private final static String	SID				= "&SID=";
	private final static String	PID				= "&PID=";
	/**
	 * Card names registered in buildPanels and run and passed to CardPanel.show and switchTabs.
	 */
	private final static String	TAB_HOST		= "HostTab";
	private final static String	TAB_CHAT		= "ChatTab";
	private final static String	TAB_REMOTE		= "RemoteTab";
	private final static String	TAB_QUEUE		= "QueueTab";
	private final static String	TAB_PROMPT		= "PromptTab";
	private final static String	TAB_REJECT		= "RejectTab";
	private final static Color	BLUE			= new Color(0x00006699);
	private final static Color	DK_BLUE			= new Color(0x0000517b);
	private final static Color	LT_BLUE			= new Color(0x00319abd);
	private final static Color	OFF_WHITE		= new Color(0x00eeeeee);
	/**
	 * Column positions inside each queue row of QUEUE_SIZE strings, in the order the values arrive
	 * in the queue message.
	 */
	private final static int	QUEUE_ID		= 0;
	private final static int	QUEUE_COMPANY	= 1;
	private final static int	QUEUE_START		= 2;
	private final static int	QUEUE_END		= 3;
	private final static int	QUEUE_DAYS		= 4;
	private final static int	QUEUE_MAX		= 5;
	private final static int	QUEUE_ZONE		= 6;
	private final static int	QUEUE_NAME		= 7;
	private final static int	QUEUE_UI		= 8;
	private final static int	QUEUE_SID		= 9;
	private final static int	QUEUE_TYPE		= 10;
	private final static int	QUEUE_EMAIL		= 11;
	private final static int	QUEUE_SIZE		= 12;
	/**
	 * Queue rows of this type are listed with a "PQ:" prefix in the transfer choice.
	 */
	private final static String	QUEUE_PERSONAL	= "PERSONAL";
	/**
	 * Compared with the external form of the URL given to showDocument with target "_top"; a match
	 * restarts the session instead of opening a browser.
	 */
	private final static String	RECONNECT		= "http:/reconnect";

	/*******************
	 **  CONSTRUCTORS  **
	 *******************/

	/**
	Default constructor
	*/
	public LinkJvm() {
	}

	/**
	Full constructor

	@param args Arguments
	*/
	public LinkJvm(String[] args) {
		// The arguments are kept so parseArgs and init can read them by position; standAlone and
		// context are inherited fields assigned here without a declaration in this class.
		m_args = args;
		standAlone = true;
		context = this;
		Utilities.setProperty("java.class.version", "Application");
		// Decides the frame-hiding behaviour used by every screen builder; the vendor string is
		// lowercased so the match ignores case.
		m_msjvm = System.getProperty("java.vendor").toLowerCase().indexOf("microsoft") != -1;
		for (int i = 0; i < args.length; i++) {
			System.out.println(i + ": " + args[i]);
		}

		// Initialize parameters
		readConfig();
		// readConfig runs first because parseArgs reads CodePath and DocPath through getParameter
		// to build CodeBase and DocBase.
		parseArgs();
	}

	/******************
	 **  XAPPLET API	**
	 ******************/

	/**
	Set parameters from command line arguments
	*/
	private void parseArgs() {
		// Default product; the interactive branches below replace it.
		setParameter("Product", "WebDemo");

		// Argument 5 may carry a special form that is rewritten to plain "User" or "Host" before
		// it becomes the Type parameter. Example: "wiHost:12" gives QueueId "12", Type "Host" and
		// type WIHOST. substring(7) drops the seven-character prefix. Any other value passes
		// through unchanged and the type stays WEBDEMO.
		if ( m_args[5].equals("Hide") ) {
			setParameter("Close", "true");
			m_args[5] = "User";
			m_type = HIDDEN;
		} else if ( m_args[5].startsWith("wiHost:") ) {
			setParameter("Product", "WebInteractive");
			setParameter("QueueId", m_args[5].substring(7));
			m_args[5] = "Host";
			m_type = WIHOST;
		} else if ( m_args[5].startsWith("wiUser:") ) {
			setParameter("Product", "WebInteractive");
			m_handle = m_args[5].substring(7);
			m_args[5] = "User";
			m_type = WIUSER;
		} else if ( m_args[5].equals("wxUser") ) {
			setParameter("Product", "WebInteractive");
			setParameter("Type", "WebExtra", null, "ConnectionManager", "WebInteractive");
			m_args[5] = "User";
			m_type = WIUSER;
		}

		// Get command-line arguments
		setParameter("Address", m_args[1]);
		setParameter("Port", m_args[2]);
		setParameter("SessionId", m_args[3]);
		setParameter("UserId", m_args[4]);
		setParameter("Type", m_args[5]);
		// The language gets a leading underscore, so "en" becomes "_en"; init still uses the raw
		// argument inside the help URL.
		setParameter("Language", "_" + m_args[6]);

		// Build URLs
		setParameter("CodeBase", HTTP + m_args[0] + getParameter("CodePath"));
		setParameter("DocBase", HTTP + m_args[0] + getParameter("DocPath"));
	}

	/******************
	 **  DLL TEST	 **
	 ******************/

	/**
	Test DLL availability, response time, and firewall penetration

	@param dir Temporary directory
	@param silent Silent mode
	*/
	private boolean runTest(String dir, boolean silent) {
		// Only a connected test counts as success; the result decides whether run continues after
		// a silent test.
		boolean success = false;
		m_frame.setTitle(Strings.TESTING);
		m_frame.setBackground(Color.white);

		// Initialize label
		m_label[LABEL_STATUS] = new Label("                                            ");
		m_label[LABEL_STATUS].setFont(new Font("Arial", Font.PLAIN, 16));
		m_label[LABEL_STATUS].setForeground(Color.black);
		// The status label is passed as the extra row, so showStatus text appears under the
		// loading image while the test runs.
		ImageCanvas gif = showUI(Strings.ONE_MOMENT, Color.black, dir + "loading.gif", m_label[LABEL_STATUS]);

		// Load DLLs
		m_dlls = m_testDlls;
		// Only the test library list is loaded here; a failing System.load throws out of runTest.
		for (int i = 0; i < m_dlls.length; i++) {
			System.load(dir + m_dlls[i]);
		}
		// Registered under the test applet's preload name, presumably so the test applet can reach
		// this object through ClassRegistry.
		ClassRegistry.addClass("TestApplet" + "PreloadApplet", this);

		// Initialize connection
		TestApplet test = new TestApplet();
		// The connection applet is stored in slot 6 so that a proxy credential prompt arriving
		// through showDocument during the test can reach it.
		test.init();
		Applet connection = m_applet[6] = new ConnectionApplet();
		connection.init();

		// Wait for test to finish
		AbortableEvent local = new AbortableEvent();
		// Polls every 222 ms until the test finishes, repainting the image each time so it
		// animates; there is no time limit.
		while (test.isTesting()) {
			local.msWait(222);
			gif.repaint();
		}
		// On success the connection type and port are stored, plus the proxy details when the type
		// is Connection.TYPE[1], and writeConfig saves them, so a later start finds the Connection
		// parameter and skips the test.
		if ( test.isConnected() ) {
			success = true;
			String type = test.getConnectionType();
			setParameter("Connection", type);
			setParameter("ConnectionPort", test.getConnectionPort());
			if ( !type.equals(Connection.TYPE[1]) ) {
				writeConfig();
			} else {
				setParameter("ProxyUrl", test.getProxyUrl());
				setParameter("ProxyHost", test.getProxyHost());
				setParameter("ProxyPort", test.getProxyPort());
				setParameter("TryConnect", test.isTunnel() ? "true" : "false");
				writeConfig();
			}
		}

		// Cleanup
		connection.destroy();

		// Display results
		if (!silent || !success) {
			// A silent run that succeeds skips the results screen, so run can go straight on to
			// connect; otherwise the results replace the frame contents.
			showUI(test);
		}
		return success;
	}

	/******************
	 **  EVENT API	 **
	 ******************/

	/**
	acceptControl

	@param control ID of control request being accept
	@param value true if accepted else false
	*/
	private void acceptControl(int control, boolean value) {
		// Setting the shared event ends the countdown thread, as well as any queue or gif loop
		// waiting on the same event. The answer is then passed to the extension applet when it
		// exists and remembered for ids below 17, and the main screen is rebuilt, which first
		// waits for m_uiEvent.
		m_timerEvent.set();
		if ( m_applet[17] != null ) {
			((ExtensionApplet) m_applet[17]).acceptControl(control, value);
		}
		// Example: control 7 accepted is stored, so the next "user_filetransfer" request is
		// accepted at once; control 69 fails this test and is never stored.
		if ( control < m_accepted.length ) {
			m_accepted[control] = value;
		}
		showUI(m_host);
	}

	/**
	Execute URL in browser

	@param url URL
	*/
	private void exec(String url) {
		// Look for a saved browser path
		String path = getParameter("BrowserPath");
		// Uses the saved BrowserPath if one exists; with no path the command is only the encoded
		// URL.
		String[] command = buildCommand(path, url);

		// Run
		Runtime runtime = Runtime.getRuntime();
		try {
			// If starting the command throws, the user is asked for a browser file, the command is
			// retried with it, and the path is saved only when that retry does not throw.
			runtime.exec(command);
		} catch (Exception e) {
			Utilities.exceptionHandler(e);
			path = MessageArchive.promptForFile(m_frame, Strings.BROWSER_PATH, FileDialog.LOAD);
			if (path != null) {
				try {
					runtime.exec(buildCommand(path, url));
				} catch (Exception e1) {
					path = null;
				}
				if (path != null) {
					writeParameter("BrowserPath", path);
				}
			}
		}
	}

	/**
	Build the browser command line, keeping the URL a single argument

	@param path Browser path, or null
	@param url URL
	*/
	static String[] buildCommand(String path, String url) {
		// Characters at or below space and double quotes are replaced by % and two upper-case hex
		// digits, so the URL stays a single token. Example: "a b" becomes "a%20b", and a tab
		// (0x09) is padded to "%09".
		StringBuffer arg = new StringBuffer();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c <= ' ' || c == '"') {
				arg.append('%');
				if (c < 0x10) {
					arg.append('0');
				}
				arg.append(Integer.toHexString(c).toUpperCase());
			} else {
				arg.append(c);
			}
		}
		// The browser path is split on whitespace, so "browser -new" gives {"browser", "-new",
		// url}; a null or blank path gives a one-element array holding only the URL.
		StringTokenizer tokens = new StringTokenizer((path == null) ? "" : path);
		String[] command = new String[tokens.countTokens() + 1];
		int n = 0;
		while (tokens.hasMoreTokens()) {
			command[n++] = tokens.nextToken();
		}
		// After the loop n equals the number of tokens, so the URL fills the last slot, which was
		// reserved by the +1.
		command[n] = arg.toString();
		return command;
	}

	/**
	Switch tabs

	@param tab ID of tab to show
	*/
	private void switchTabs(String tab) {
		// The card size is read before switching so that the resizes below keep its current width.
		// TAB_PROMPT and TAB_REJECT match no branch, so they leave the tab buttons and sizes as
		// they are.
		Dimension size = m_panel[PANEL_CARD].getSize();
		((CardPanel) m_panel[PANEL_CARD]).show(tab);
		if ( tab.equals(TAB_REMOTE) ) {
			m_button[HOST].setSelected(false);
			m_button[CHAT].setSelected(false);
			m_button[REMOTE].setSelected(true);
			m_button[QUEUE].setSelected(false);
		} else if ( tab.equals(TAB_QUEUE) ) {
			m_button[HOST].setSelected(false);
			m_button[CHAT].setSelected(false);
			m_button[REMOTE].setSelected(false);
			m_button[QUEUE].setSelected(true);
		} else if ( tab.equals(TAB_CHAT) ) {
			m_button[HOST].setSelected(false);
			m_button[CHAT].setSelected(true);
			m_button[REMOTE].setSelected(false);
			m_button[QUEUE].setSelected(false);

			// Resize panel and frame
			m_panel[PANEL_CARD].setSize(size.width, 350);
			// Showing chat gives the card 350 pixels of height and restores the full session frame
			// size.
			m_frame.setSize(m_width, m_height);
		} else if ( tab.equals(TAB_HOST) ) {
			m_button[HOST].setSelected(true);
			m_button[CHAT].setSelected(false);
			m_button[REMOTE].setSelected(false);
			m_button[QUEUE].setSelected(false);

			 // Resize panel and frame
			if ( m_type != WIHOST ) {
				// Outside the agent type, the host tab shrinks the card and the frame to the
				// 275-pixel host height; the agent frame keeps its size.
				m_panel[PANEL_CARD].setSize(size.width, 10);
				m_frame.setSize(m_width, HOST_HEIGHT);
			}
		}
		// Re-lays out the frame after the card and size changes.
		m_frame.validate();
	}

	/**************************************
	 **  EVENT LISTENER API	 **
	 **************************************/

	/**
	ItemListener callback
	
	@param event Event
	*/
	public void itemStateChanged(ItemEvent event) {
		// Clear old selections
		if (event.getSource() == m_list2) {
			// Selections in the queue-tab list are cleared at once, so it only displays;
			// getSelections()[0] assumes a selection exists when the event fires.
			m_list2.getItemAt(m_list2.getSelections()[0], null).selected = false;
			m_list2.flush();
		} else if (event.getSource() == m_list) {
			// Set so that the list update this transfer causes does not beep.
			m_quiet = true;
			ListItem item = m_list.getItemAt(m_list.getSelections()[0], null);

			// Get data
			String[] strings = (String[]) item.data;
			// Columns 5 to 8 of the waiting-user row fill both info panels: name, email, phone and
			// question; columns 13 and 10 then go to the extension applet, and column 10 is the
			// queue SID that updateWaiting matched.
			m_label[LABEL_NAME].setText(strings[5]);
			m_label[LABEL_NAME2].setText(strings[5]);
			m_label[LABEL_EMAIL].setText(strings[6]);
			m_label[LABEL_EMAIL2].setText(strings[6]);
			m_label[LABEL_PHONE].setText(strings[7]);
			m_label[LABEL_PHONE2].setText(strings[7]);
			m_label[LABEL_QUESTION].setText(strings[8]);
			m_label[LABEL_QUESTION2].setText(strings[8]);

			// Call applet
			((ExtensionApplet) m_applet[17]).transferSession2(strings[13], strings[10]);
		}
	}

	/**
	WindowListener callback
	
	@param e Event
	*/
	public void windowActivated(WindowEvent e) {
	}

	/**
	WindowListener callback
	
	@param e Event
	*/
	public void windowClosed(WindowEvent e) {
	}

	/**
	WindowListener callback
	
	@param e Event
	*/
	public void windowClosing(WindowEvent e) {
		// Sends command 144 to ConnectionManager before the process exits; the Cancel and email
		// buttons, a "_top" document and the end of runIpc all close the program through this
		// method.
		ClassRegistry.doCommand("ConnectionManager", 144, null);
		System.exit(0);
	}

	/**
	WindowListener callback
	
	@param e Event
	*/
	public void windowDeactivated(WindowEvent e) {
	}

	/**
	WindowListener callback
	
	@param e Event
	*/
	public void windowDeiconified(WindowEvent e) {
	}

	/**
	WindowListener callback
	
	@param e Event
	*/
	public void windowIconified(WindowEvent e) {
	}

	/**
	WindowListener callback
	
	@param e Event
	*/
	public void windowOpened(WindowEvent e) {
	}

	/**
	ActionListener callback
	
	@param event Event
	*/
	public void actionPerformed(ActionEvent event) {
		// Viewport parameters
		Object[] app = {
			(event.getSource() == m_button[RECORD]) ? "RecorderApplet" : "ViewportApplet",
			new Boolean(false),
			new Boolean(true),
			new Boolean(false),
			new Integer((event.getSource() == m_button[VIEWPORT]) ? 1 : 2),
			null
		};

		// The app array above is used only by the viewport, record and non-agent app-share
		// branches: its first element names the recorder when the record button fired, and its
		// integer is 1 for the viewport button and 2 otherwise. The if chain below is
		// order-sensitive, since the first matching branch wins.
		Object source = event.getSource();

		// Show host tab
		if (source == m_button[HOST]) {
			switchTabs(TAB_HOST);
		}

		// Show chat tab
		else if (source == m_button[CHAT]) {
			switchTabs(TAB_CHAT);
		}

		// Show remote tab
		else if ( (source == m_button[REMOTE]) || (source == m_button[CONTINUE]) ) {
			switchTabs(TAB_REMOTE);
		}

		// Show queue tab
		else if (source == m_button[QUEUE]) {
			switchTabs(TAB_QUEUE);
		}
		// Sharing already active
		else if ( ((source == m_button[VIEWPORT]) || (source == m_button[APP_SHARE]))
		&& ClassRegistry.doBooleanCommand("AppletManager", 1, "ViewportApplet", false) ) {
			// Checked before the viewport and app-share branches: when AppletManager command 1
			// reports the viewport applet active, either button only shows a tooltip on the
			// viewport button.
			new ToolTipThread(m_button[VIEWPORT], Strings.VIEWPORT_ACTIVE, 16);
		}

		// Viewport
		else if (source == m_button[VIEWPORT]) {
			// Viewport, record and non-agent app sharing all send command 109 with the app array;
			// the other tools send 109 with a plain number.
			ClassRegistry.doCommand("AppletManager", 109, app);
		}

		// Cobrowse
		else if (source == m_button[COBROWSE]) {
			ClassRegistry.doCommand("AppletManager", 109, new Integer(5));
		}

		// Record
		else if (source == m_button[RECORD]) {
			ClassRegistry.doCommand("AppletManager", 109, app);
		}

		// Voice
		else if (source == m_button[VOICE]) {
			ClassRegistry.doCommand("AppletManager", 109, new Integer(2));
		}

		// Video
		else if (source == m_button[VIDEO]) {
			ClassRegistry.doCommand("AppletManager", 109, new Integer(10));
		}

		// Document Manager
		else if (source == m_button[DOC_MGR]) {
			ClassRegistry.doCommand("AppletManager", 109, new Integer(16));
		}

		// Polling
		else if (source == m_button[POLLING]) {
			ClassRegistry.doCommand("AppletManager", 109, new Integer(14));
		}

		// Share desktop
		else if ((source == m_button[APP_SHARE]) && (m_type == WIHOST)) {
			((ExtensionApplet) m_applet[17]).toggleRemoteViewport();
		} else if (source == m_button[APP_SHARE]) {
			// For the agent, app sharing goes to the extension applet in the branch above; only
			// other types reach this one.
			ClassRegistry.doCommand("AppletManager", 109, app);
		}

		// File transfer
		else if ((source == m_button[FILE_TRANSFER]) && (m_type == WIHOST)) {
			((ExtensionApplet) m_applet[17]).load("FileTransferApplet");
		} else if (source == m_button[FILE_TRANSFER]) {
			// File transfer likewise goes to the extension applet for the agent and through
			// AppletManager for all others.
			ClassRegistry.doCommand("AppletManager", 109, new Integer(7));
		}

		// Recovery Server
		else if (source == m_button[RECOVERY]) {
			((ExtensionApplet) m_applet[17]).load("RecoverItApplet");
		}

		// System information
		else if (source == m_button[SYSINFO]) {
			ClassRegistry.doCommand("AppletManager", 109, new Integer(12));
		}

		// Yes
		else if (source == m_button[YES]) {
			// Yes and No answer whichever control the prompt card last showed.
			acceptControl(m_control, true);
		}

		// No
		else if (source == m_button[NO]) {
			acceptControl(m_control, false);
		}

		// Help
		else if ( (source == m_button[HELP]) || (source == m_button[HELP2]) ) {
			// The first and second help, invite and address-book buttons share one URL each, so
			// either button opens the same page.
			exec(m_url[0]);
		}

		// Invite
		else if ( (source == m_button[INVITE]) || (source == m_button[INVITE2]) ) {
			exec(m_url[1]);
		}

		// Lookup address book
		else if ( (source == m_button[ADDR_BOOK]) || (source == m_button[ADDR_BOOK2]) ) {
			exec(m_url[3]);
		}

		// Cancel
		else if (source == m_button[CANCEL]) {
			// Cancel on the polling screen ends the program through the same path as closing the
			// window.
			windowClosing(null);
		}

		// Reboot
		else if (source == m_button[REBOOT]) {
			// Reboot, end and transfer set m_quiet so the queue update they cause does not beep.
			m_quiet = true;
			((ExtensionApplet) m_applet[17]).rebootToUrl(null, null);
		}

		// End
		else if (source == m_button[END]) {
			m_quiet = true;
			((ExtensionApplet) m_applet[17]).terminate();
		}

		// Transfer session
		else if (source == m_button[TRANSFER]) {
			// The selected choice index picks the queue row whose SID is sent; it relies on
			// m_transfer and m_queue having the same order.
			m_quiet = true;
			((ExtensionApplet) m_applet[17]).transferSession1(m_queue[m_transfer.getSelectedIndex()][QUEUE_SID]);
		}

		// Click here
		else if (source == m_button[EMAIL]) {
			// The email link opens its page and then closes the program.
			exec(m_url[2]);
			windowClosing(null);
		}
	}

	//*********************
	//**  CALLBACK API	**
	//*********************

	/**
	Callback method.

	@param command Command ID
	@param parameter Parameter
	*/
	public Object doCommand(int command, Object parameter) {
		// Only commands 0 and 100 return TRUE; message and queue commands, like unknown ones,
		// return null.
		Boolean result = null;
		if (m_verbose) {
			System.out.println(NAME + ":" + command + ":" + parameter);
		}

		// Process command
		switch (command) {
			case 0 :
				result = new Boolean(true);
			break;

			// Message
			case 4 :
				{
					// Request 4024 carries the queue list and 4025 the waiting users; run asks for
					// queues first because updateWaiting groups users by the rows of m_queue.
					Message message = (Message) parameter;
					int request = message.getRequest();
					if (request == 4024) {
						updateQueues(Messages.unmarshallStrings(message));
					} else if (request == 4025) {
						updateWaiting(Messages.unmarshallStrings(message));
					}
				}
			break;

			case 100 :
				result = new Boolean(true);
			break;

			// Queue update
			case ExtensionApplet.UPDATE_QUEUE :
				{
					String type = (String) parameter;
					System.out.println("UpdateQueue: " + type);
					if (type.equals("QueueChanged")) {
						// A change in any queue asks the server for a fresh waiting list, which
						// comes back as request 4025.
						m_connection.send(new Message(6, 4025, null));
					} else if (type.equals("ControlNotAccepted")) {
						// A refused control shows the reject card, whose continue button returns
						// to the remote tab.
						switchTabs(TAB_REJECT);
					} else {
						// Maps the request name to a control id, such as "user_reboot" to 69;
						// unknown names give 0, and showUI(0) then returns without changing the
						// screen.
						int control = type.equals("user_viewport") ? 4
									: type.equals("user_filetransfer") ? 7
									: type.equals("user_recoverit") ? 9
									: type.equals("user_reboot") ? 69 : 0;
						// Controls accepted before are accepted again without a prompt; others
						// show the prompt card and its countdown.
						if ( (control < m_accepted.length) && (m_accepted[control]) ) {
							acceptControl(control, true);
						} else {
							showUI(control);
						}
					}
				}
			break;

			default :
				System.out.println(NAME + ":UNKNOWN:doCommand:" + command);
			break;
		}

		return result;
	}

	/**
	Refresh waiting times at regular intervals
	*/
	private void runQueue() {
		// Refreshes the elapsed waiting time of every selectable row about every ten seconds,
		// until updateWaiting or another setter of the shared event stops the loop.
		m_timerEvent.reset();
		while (m_timerEvent.msWait(9999) == AbortableEvent.TIMEOUT) {
			long now = System.currentTimeMillis();
			// Header and queue-name rows are not selectable and keep their text. Both lists are
			// updated at the same index, which holds because updateWaiting adds the same items to
			// both.
			for (int i = 0; i < m_list.getItemCount(); i++) {
				ListItem item = m_list.getItemAt(i, null);
				if ( item.selectable ) {
					// Update display
					String display = buildItemDisplay((String[]) item.data, now);
					m_list.setDisplayAt(i, null, display);
					m_list2.setDisplayAt(i, null, display);
				}
			}
			m_list.flush();
		}
	}

	/**
	Rebuild the list of waiting users

	@param values Fifteen values for each waiting user
	*/
	private void updateWaiting(String[] values) {
		// Setting the shared event stops the previous queue refresher before the lists are
		// cleared, because a new one is started below.
		m_timerEvent.set();
		m_list.removeAllElements();
		m_list2.removeAllElements();

		// Header
		ListItem item = new ListItem(FontUtilities.format(m_title, m_tTabs), null, Color.white);
		item.bold = true;
		item.selected = true;
		item.selectable = false;
		m_list.add(-1, item);
		m_list2.add(-1, item);
		long now = System.currentTimeMillis();

		// Nobody waiting
		if (values.length == 0) {
			ListItem empty = new ListItem("  " + Strings.NO_REQUESTS, null, Color.red);
			empty.bold = true;
			empty.selectable = false;
			m_list.add(-1, empty);
			m_list2.add(-1, empty);
		}

		// Group waiting users by queue
		for (int i = 0; i < m_queue.length; i++) {
			boolean header = false;
			// Each waiting user takes 15 values, and value 10 is the queue SID, so users whose SID
			// matches no queue row are not listed. A queue's name row is added once, before its
			// first user.
			for (int j = 0; j < values.length; j += 15) {
				if (m_queue[i][QUEUE_SID].equals(values[j + 10])) {
					if (!header) {
						ListItem name = new ListItem(m_queue[i][QUEUE_NAME], null, Color.red);
						name.selectable = false;
						name.bold = true;
						m_list.add(-1, name);
						m_list2.add(-1, name);
						header = true;
					}
					String[] data = new String[15];
					System.arraycopy(values, j, data, 0, data.length);

					// Convert the elapsed time into a local start time
					data[14] = Long.toString(now - Long.parseLong(data[14]));
					ListItem entry = new ListItem(buildItemDisplay(data, now), data, Color.black);
					m_list.add(-1, entry);
					m_list2.add(-1, entry);
				}
			}
		}

		// Alert the agent
		if (values.length > 0) {
			// The refresher thread, the raise to front and the optional beep happen only when
			// someone is waiting.
			new Thread(this, "queue").start();
			m_frame.toFront();
			if (!m_quiet && m_prompt.getState()) {
				getToolkit().beep();
			}
		}
		// Cleared so the next update beeps again unless a user action sets it first.
		m_quiet = false;
	}

	/**
	Build the display line of a waiting user

	@param data Waiting user data
	@param now Current time
	*/
	private String buildItemDisplay(String[] data, long now) {
		String[] columns = new String[5];
		columns[0] = data[5];
		// Seconds waited come from the start time in column 14. Example: start 96000 and now
		// 100000 give "4s"; zero or negative seconds show "-". Name and columns 6 to 8 fill the
		// other columns.
		long seconds = (now - Long.parseLong(data[14])) / 1000L;
		columns[1] = seconds > 0L ? Long.toString(seconds) + "s" : "-";
		columns[2] = data[6];
		columns[3] = data[7];
		columns[4] = data[8];
		return FontUtilities.format(columns, m_dTabs);
	}

	/**
	Hide the buttons not available to HTML users
	*/
	private void checkUser() {
		// Hides the buttons listed in m_htmlButtons for HTML users and shows them for all others.
		boolean visible = !((ExtensionApplet) m_applet[17]).htmlUser();
		for (int i = 0; i < m_htmlButtons.length; i++) {
			m_button[m_htmlButtons[i]].setVisible(visible);
		}
	}

	/**************
	 **  PANELS  **
	 **************/

	/**
	showAvailable
	*/
	private void showAvailable() {
		// Hide frame unless on the Microsoft JVM
		if (!m_msjvm) {
			// Hiding first lets the contents be swapped before the frame reappears; the same
			// pattern opens the other screen builders.
			m_frame.setVisible(false);
		}

		// Set frame properties
		m_frame.removeAll();
		// The waiting-host screen always uses the agent height, whatever the type.
		m_frame.setSize(m_width, WIHOST_HEIGHT);
		m_frame.setBackground(BLUE);

		// Create constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = 1;

		// Top
		m_frame.add(m_panel[PANEL_TOP2], constraints);

		// Status
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10, 10, 5, 10);
		// The waiting list takes all spare space through weight 1 and fill BOTH; the rows below it
		// keep their natural size.
		m_frame.add(m_list, constraints);

		// Prompt
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.insets.top = 0;
		// RELATIVE height marks the checkbox as the next-to-last row, and the invite and
		// address-book pair with REMAINDER height forms the last.
		constraints.gridheight = GridBagConstraints.RELATIVE;
		m_frame.add(m_prompt, constraints);

		// Invite/Address book
		constraints.insets.bottom = 10;
		constraints.gridheight = GridBagConstraints.REMAINDER;
		// RELATIVE width followed by REMAINDER puts both buttons on the same row.
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		m_frame.add(m_button[INVITE2], constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		m_frame.add(m_button[ADDR_BOOK2], constraints);

		// Show frame
		m_frame.show();

		// Force redraw
		m_panel[PANEL_TOP2].repaint();
		// Repaints the header image and flushes the list after showing, so both draw with their
		// current contents.
		m_list.flush();
	}

	//*****************************
	//**  STATUS  **
	//*****************************

	/**
	Update status label
	
	@param status Status
	*/
	public void showStatus(String status) {
		// The join notice releases run's wait on m_event early. The label exists only after
		// runTest has made it, so other status text goes only to the log until then.
		System.out.println("showStatus(" + status + ")");
		if (status.equals(Strings.JOINED_SESSION)) {
			m_event.set();
		}
		if ( m_label[LABEL_STATUS] != null ) {
			m_label[LABEL_STATUS].setText(status);
			m_frame.validate();
		}
	}

	/*****************
	 **  TRANSFER	**
	 *****************/

	/**
	Update list of queues

	@param values Values for each queue
	*/
	private void updateQueues(String[] values) {
		// Populate quick reference array and combo box
		m_queue = new String[values.length / QUEUE_SIZE][QUEUE_SIZE];
		m_transfer.removeAll();
		int k = 0;
		for (int j = 0; j < values.length;) {
			for (int i = 0; i < QUEUE_SIZE; i++) {
				m_queue[k][i] = values[j++];
			}
			// k is advanced inside the row lookup, so k - 1 names the row just filled; personal
			// queues are listed as "PQ:" plus the name.
			m_transfer.add( (m_queue[k++][QUEUE_TYPE].equals(QUEUE_PERSONAL) ? "PQ:" : "") + m_queue[k - 1][QUEUE_NAME]);
		}
	}

	/**
	Get image
	*/
	public Image getImage(URL url) {
		// not implemented
		return null;
	}

	/**************************
	 **  TIMERS	 **
	 **************************/

	/**
	Count down the auto-answer timer
	*/
	private void runTimer() {
		// Example with the default 30: the label shows 29 after the first tick, turns red at 9,
		// and at 0 declines the request through acceptControl, which also sets the event. A Yes or
		// No answer sets the event first and ends the loop early.
		int remaining = m_timeout;
		m_timerEvent.reset();
		while (m_timerEvent.msWait(999) == AbortableEvent.TIMEOUT) {
			remaining--;
			m_timerLabel.setText( Integer.toString(remaining) );
			m_timerLabel.repaint();
			if (remaining == 9) {
				m_timerLabel.setForeground(Color.red);
			}
			if (remaining == 0) {
				acceptControl(m_control, false);
				break;
			}
		}
	}

	/**************
	 **  PANELS	 **
	 **************/

	/**
	Build panels

	@param dir Temporary directory
	*/
	private GridBagConstraints buildPanels(String dir) {
		// host here means the agent type, while m_host means the Type parameter is Host; a
		// non-agent host gets the host layout without the agent's extra buttons.
		boolean host = m_type == WIHOST;

		// Panels
		m_panel[PANEL_TOP] = new ImagePanel(new GridBagLayout(), FontUtilities.getImage(dir +
			((m_type >= WIUSER) ? "webinteractive.gif" : "webdemo.gif")));
		m_panel[PANEL_TOP2] = new ImagePanel(new GridBagLayout(), FontUtilities.getImage(dir + "webinteractive.gif"));
		m_panel[PANEL_TOOLS] = new ImagePanel(new GridBagLayout(), FontUtilities.getImage(dir + (host ? "toolbar2.gif" : "toolbar.gif")));
		// The card panel gets the session size from m_width and m_height, which run sets before
		// this call.
		m_panel[PANEL_CARD] = new CardPanel(m_width, m_height);
		m_panel[PANEL_TABS] = new Panel(new GridBagLayout());
		m_panel[PANEL_HOST] = new Panel(new GridBagLayout());
		m_panel[PANEL_CHAT] = new Panel(new GridBagLayout());
		m_panel[PANEL_PROMPT] = new Panel(new GridBagLayout());
		m_panel[PANEL_REJECT] = new Panel(new GridBagLayout());
		m_panel[PANEL_REJECT].setBackground(Color.white);
		m_panel[PANEL_REMOTE] = new Panel(new GridBagLayout());
		m_panel[PANEL_QUEUE] = new Panel(new GridBagLayout());
		m_panel[PANEL_TOOLS2] = new ImagePanel(new GridBagLayout(), FontUtilities.getImage(dir + "toolbar2.gif"));
		m_panel[PANEL_INFO] = new ImagePanel(new GridBagLayout(), FontUtilities.getImage(dir + "info.gif"));
		m_panel[PANEL_INFO2] = new ImagePanel(new GridBagLayout(), FontUtilities.getImage(dir + "info.gif"));
		// Creates every label slot except the status slot used by runTest.
		for (int i = LABEL_NAME; i < LABEL_SIZE; i++) {
			m_label[i] = new Label("  ");
			m_label[i].setBackground(Color.lightGray);
		}

		// Constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridwidth = 1;

		// 1st row
		constraints.insets.left = 15;
		// First tab row: the host tab, then remote and chat for the agent, then the last tab with
		// RELATIVE width, and a stretching empty label that takes the rest of the row.
		m_panel[PANEL_TABS].add(m_button[HOST], constraints);
		constraints.insets.left = 0;
		if (host) {
			m_panel[PANEL_TABS].add(m_button[REMOTE], constraints);
			m_panel[PANEL_TABS].add(m_button[CHAT], constraints);
		}
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		m_panel[PANEL_TABS].add( host ? m_button[QUEUE] : m_button[CHAT], constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		m_panel[PANEL_TABS].add(new Label(""), constraints);

		// 2nd row
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		constraints.insets.left = 200;
		// Hosts get END (agent) or INVITE before HELP in the top panel, with insets that keep them
		// at the right; other types show only HELP with a 200-pixel left inset.
		if (m_host) {
			constraints.insets.left = 165;
			m_panel[PANEL_TOP].add(host ? m_button[END] : m_button[INVITE], constraints);
			constraints.anchor = GridBagConstraints.EAST;
			constraints.insets.left = 5;
		}
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		m_panel[PANEL_TOP].add(m_button[HELP], constraints);
		constraints.insets.left = 195;
		// The second help button sits in the header used by the waiting-host screen.
		m_panel[PANEL_TOP2].add(m_button[HELP2], constraints);

		// 3rd row
		constraints.insets.left = 0;
		if (host) {
			constraints.insets.top = constraints.insets.bottom = 0;
			constraints.gridheight = 1;
		}
		// For the agent each tool is its own row, a vertical column split between two toolbars;
		// otherwise all tools share one row that ends with the polling button.
		constraints.gridwidth = (host) ? GridBagConstraints.REMAINDER : 1;
		constraints.anchor = (host) ? GridBagConstraints.CENTER : GridBagConstraints.NORTHWEST;
		m_panel[PANEL_TOOLS].add(m_button[VIEWPORT], constraints);
		if (host) {
			m_panel[PANEL_TOOLS].add(m_button[VOICE], constraints);
			m_panel[PANEL_TOOLS].add(m_button[VIDEO], constraints);
			m_panel[PANEL_TOOLS2].add(m_button[APP_SHARE], constraints);
			m_panel[PANEL_TOOLS2].add(m_button[FILE_TRANSFER], constraints);
			m_panel[PANEL_TOOLS2].add(m_button[RECOVERY], constraints);
			// RELATIVE height marks the next-to-last row and REMAINDER the last, so cobrowse and
			// record close the first toolbar and system info and reboot close the second.
			constraints.gridheight = GridBagConstraints.RELATIVE;
			m_panel[PANEL_TOOLS].add(m_button[COBROWSE], constraints);
			m_panel[PANEL_TOOLS2].add(m_button[SYSINFO], constraints);
			constraints.gridheight = GridBagConstraints.REMAINDER;
			m_panel[PANEL_TOOLS].add(m_button[RECORD], constraints);
			m_panel[PANEL_TOOLS2].add(m_button[REBOOT], constraints);
		} else {
			m_panel[PANEL_TOOLS].add(m_button[APP_SHARE], constraints);
			m_panel[PANEL_TOOLS].add(m_button[COBROWSE], constraints);
			m_panel[PANEL_TOOLS].add(m_button[RECORD], constraints);
			m_panel[PANEL_TOOLS].add(m_button[FILE_TRANSFER], constraints);
			m_panel[PANEL_TOOLS].add(m_button[VOICE], constraints);
			m_panel[PANEL_TOOLS].add(m_button[VIDEO], constraints);
			constraints.gridwidth = GridBagConstraints.RELATIVE;
			m_panel[PANEL_TOOLS].add(m_button[DOC_MGR], constraints);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			m_panel[PANEL_TOOLS].add(m_button[POLLING], constraints);
		}
		constraints.insets.top = 5;
		constraints.insets.bottom = constraints.insets.right = constraints.insets.left = 0;
		// The toolbar panels go on top of the host and remote cards; for the agent they take one
		// row so the info panel and buttons can follow.
		constraints.gridheight = (host) ? 1 : GridBagConstraints.REMAINDER;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		m_panel[PANEL_HOST].add(m_panel[PANEL_TOOLS], constraints);
		m_panel[PANEL_REMOTE].add(m_panel[PANEL_TOOLS2], constraints);

		// Host
		if (host) {
			// The agent's host card gets the caller info panel and the invite and address-book
			// buttons below the tools; the remote card gets the second info panel.
			constraints.gridheight = GridBagConstraints.RELATIVE;
			m_panel[PANEL_HOST].add(m_panel[PANEL_INFO], constraints);
			constraints.gridheight = GridBagConstraints.REMAINDER;
			constraints.gridwidth = GridBagConstraints.RELATIVE;
			m_panel[PANEL_HOST].add(m_button[INVITE], constraints);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			m_panel[PANEL_REMOTE].add(m_panel[PANEL_INFO2], constraints);
			constraints.insets.left = 5;
			m_panel[PANEL_HOST].add(m_button[ADDR_BOOK], constraints);
		}

		// Queue
		constraints.insets = new Insets(10, 10, 10, 10);
		// The queue card: the list fills the space, with the queue choice and the transfer button
		// on the last row.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = GridBagConstraints.RELATIVE;
		m_panel[PANEL_QUEUE].add(m_list2, constraints);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		constraints.insets.top = 0;
		constraints.insets.bottom = 5;
		m_panel[PANEL_QUEUE].add(m_transfer, constraints);
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		m_panel[PANEL_QUEUE].add(m_button[TRANSFER], constraints);

		// Reject
		constraints.insets.top = constraints.insets.bottom = 10;
		// The reject card: a centred notice, the continue button and an empty label that takes the
		// spare space.
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridheight = 1;
		m_panel[PANEL_REJECT].add(uiLabel(Strings.NOT_ACCEPTED, BLUE, Font.BOLD, 12), constraints);
		constraints.gridheight = GridBagConstraints.RELATIVE;
		m_panel[PANEL_REJECT].add(m_button[CONTINUE], constraints);
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		m_panel[PANEL_REJECT].add(new Label(""), constraints);

		// Info
		buildInfoPanel(m_panel[PANEL_INFO], LABEL_NAME);
		// Each info panel gets its own five labels, so itemStateChanged must set both sets.
		buildInfoPanel(m_panel[PANEL_INFO2], LABEL_NAME2);

		// Combine card panels
		m_panel[PANEL_CARD].add(m_panel[PANEL_HOST], TAB_HOST);
		// The chat card is missing here because run adds it after the chat applet exists.
		m_panel[PANEL_CARD].add(m_panel[PANEL_REMOTE], TAB_REMOTE);
		m_panel[PANEL_CARD].add(m_panel[PANEL_QUEUE], TAB_QUEUE);
		m_panel[PANEL_CARD].add(m_panel[PANEL_PROMPT], TAB_PROMPT);
		m_panel[PANEL_CARD].add(m_panel[PANEL_REJECT], TAB_REJECT);

		// Resume constraints
		constraints.insets = new Insets(0, 0, 0, 0);
		// The constraints are reset to fill the whole cell and returned, and run uses them to add
		// the chat applet to its panel.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		return constraints;
	}

	/**
	Build info panel

	@param panel Info panel
	@param base Base label offset
	*/
	private void buildInfoPanel(Panel panel, int base) {
		// Lays out four caption and value rows, then a fifth label with vertical weight that takes
		// the leftover height. base advances once per value label, so base 1 uses labels 1 to 5.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(10, 7, 0, 5);
		constraints.gridheight = 1;

		// Labels
		Label name = new Label(Strings.NAME + ":");
		Label email = new Label(Strings.EMAIL + ":");
		Label phone = new Label(Strings.PHONE + ":");
		Label question = new Label(Strings.QUESTION + ":");
		name.setBackground(Color.lightGray);
		email.setBackground(Color.lightGray);
		phone.setBackground(Color.lightGray);
		question.setBackground(Color.lightGray);

		// Add labels
			constraints.gridwidth = GridBagConstraints.RELATIVE;
		panel.add(name, constraints);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(m_label[base++], constraints);
			constraints.insets.top = 0;
			constraints.gridwidth = GridBagConstraints.RELATIVE;
		panel.add(email, constraints);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(m_label[base++], constraints);
			constraints.gridwidth = GridBagConstraints.RELATIVE;
		panel.add(phone, constraints);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(m_label[base++], constraints);
			constraints.gridheight = GridBagConstraints.RELATIVE;
			constraints.gridwidth = GridBagConstraints.RELATIVE;
		panel.add(question, constraints);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(m_label[base++], constraints);
			constraints.insets.bottom = 5;
			constraints.gridheight = GridBagConstraints.REMAINDER;
			constraints.fill = GridBagConstraints.VERTICAL;
			constraints.weighty = 1.0;
			constraints.weightx = 1.0;
		panel.add(m_label[base++], constraints);
	}

	/**
	Build buttons

	@param dir Temporary directory
	*/
	private void buildButtons(String dir) {
		boolean host = (m_type == WIHOST);

		// Create lists
		m_list = new CustomList(10, false);
		// Both lists use a monospaced font so the formatted columns line up.
		m_list.setFont(new Font("Monospaced", Font.PLAIN, 12));
		m_list.addItemListener(this);
		m_list2 = new CustomList(16, false);
		m_list2.setFont(new Font("Monospaced", Font.PLAIN, 12));
		m_list2.addItemListener(this);

		// Create buttons
		m_button[INVITE]		= (host) ? new ImageButton(9, 120, 19, Strings.INVITE2) : new ImageButton(Strings.INVITE, 40, 19, "?");
		// The agent and the other types get buttons built through different constructors, with
		// different sizes and texts.
		m_button[HELP]			= (host) ? new ImageButton(9, 40, 19, Strings.HELP) : new ImageButton(Strings.SHOW_HELP, 40, 19, "?");
		m_button[HELP2]			= new ImageButton(9, 40, 19, "Help");
		m_button[VIEWPORT]		= (host) ? new ImageButton(9, 160, 29, Strings.SHOW_DESK) : new ImageButton(Strings.DESK_SHARE, 27, 27, "");
		m_button[APP_SHARE]		= (host) ? new ImageButton(9, 160, 29, Strings.REMOTE_CONTROL) : new ImageButton(Strings.APP_SHARE, 27, 27, "");
		m_button[COBROWSE]		= (host) ? new ImageButton(9, 160, 29, Strings.COBROWSE) : new ImageButton(Strings.COBROWSE, 27, 27, "");
		m_button[RECORD]		= (host) ? new ImageButton(9, 160, 29, Strings.RECORD_PLAYBACK) : new ImageButton(Strings.RECORD_PLAYBACK, 27, 27, Strings.RECORD_PLAYBACK);
		m_button[FILE_TRANSFER]	= (host) ? new ImageButton(9, 160, 29, Strings.FILE_TRANSFER) : new ImageButton(Strings.FILE_TRANSFER, 27, 27, Strings.FILE_TRANSFER);
		m_button[VOICE]			= (host) ? new ImageButton(9, 160, 29, Strings.VOICE_OPTIONS) : new ImageButton(Strings.VOICE_OPTIONS, 27, 27, "");
		m_button[VIDEO]			= (host) ? new ImageButton(9, 160, 29, Strings.VIDEO_CONF) : new ImageButton(Strings.VIDEO, 27, 27, "");
		m_button[DOC_MGR]		= new ImageButton(Strings.DOCUMENT_MANAGER, 27, 27, "");
		m_button[POLLING]		= new ImageButton(Strings.POLLING, 27, 27, "");
		m_button[RECOVERY]		= new ImageButton(9, 160, 29, Strings.SYS_RECOVER);
		m_button[SYSINFO]		= new ImageButton(9, 160, 29, Strings.SYS_INFO);
		m_button[REBOOT]		= new ImageButton(9, 160, 29, Strings.REBOOT);
		m_button[EMAIL]			= new ImageButton(8, 50, 18, Strings.CLICK_HERE);
		m_button[CANCEL]		= new ImageButton(9, 100, 19, Strings.CANCEL);
		m_button[YES]			= new ImageButton(9, 75, 19, Strings.POLL_YES);
		m_button[NO]			= new ImageButton(9, 75, 19, Strings.POLL_NO);
		m_button[END]			= new ImageButton(9, 40, 19, Strings.END);
		m_button[ADDR_BOOK]		= new ImageButton(9, 120, 19, Strings.ADDR_BOOK);
		m_button[INVITE2]		= new ImageButton(9, 120, 19, Strings.INVITE2);
		m_button[ADDR_BOOK2]	= new ImageButton(9, 120, 19, Strings.ADDR_BOOK);
		m_button[TRANSFER]		= new ImageButton(9, 75, 19, Strings.TRANSFER2);
		m_button[CONTINUE]		= new ImageButton(9, 120, 19, Strings.CONTINUE2);

		// Tabs
		m_button[HOST]			= new ImageButton(7, 60, 19, (host) ? Strings.AGENT_TAB : Strings.HOST_TAB);
		// Tab buttons are created for every type, even where buildPanels leaves some out of the
		// tab row.
		m_button[CHAT]			= new ImageButton(7, 60, 19, Strings.CHAT_TAB);
		m_button[REMOTE]		= new ImageButton(7, 60, 19, Strings.REMOTE_TAB);
		m_button[QUEUE]			= new ImageButton(7, 60, 19, Strings.QUEUE_TAB);

		// Use plain button images for the agent
		if (host) {
			// Before images are loaded, the agent's help and invite buttons switch to plain
			// images, and every tool from VIEWPORT to POLLING uses the shadow pair.
			m_buttonImage[HELP][0]		= "btn40.gif";
			m_buttonImage[HELP][1]		= "btn40Dn.gif";
			m_buttonImage[INVITE][0]	= "btn120.gif";
			m_buttonImage[INVITE][1]	= "btn120Dn.gif";
			for (int i = VIEWPORT; i <= POLLING; i++) {
				m_buttonImage[i][0] = "btnWshadow.gif";
				m_buttonImage[i][1] = "btnWshadowDn.gif";
			}
		}

		// Set background colors, add listeners and load images
		for (int i = 0; i < m_button.length; i++) {
			// Every slot must be filled by this point, since each button gets a background, this
			// object as listener and its images if any.
			m_button[i].setBackground(host ? OFF_WHITE : BLUE);
			m_button[i].addActionListener(this);
			if (m_buttonImage[i][0] != null) {
				m_button[i].load(dir + m_buttonImage[i][0], dir + m_buttonImage[i][1]);
			}
		}
		// These colours override the loop's background for buttons that sit on white panels.
		m_button[EMAIL].setBackground(Color.white);
		m_button[EMAIL].setForeground(BLUE);
		m_button[CANCEL].setBackground(OFF_WHITE);
		m_button[YES].setBackground(OFF_WHITE);
		m_button[NO].setBackground(OFF_WHITE);
		m_button[CONTINUE].setBackground(OFF_WHITE);

		// Tab background
		m_button[HOST].setColors(Color.white, BLUE, LT_BLUE, DK_BLUE, Color.black);
		m_button[CHAT].setColors(Color.white, BLUE, LT_BLUE, DK_BLUE, Color.black);
		m_button[REMOTE].setColors(Color.white, BLUE, LT_BLUE, DK_BLUE, Color.black);
		m_button[QUEUE].setColors(Color.white, BLUE, LT_BLUE, DK_BLUE, Color.black);

		// Checkbox foreground
		m_prompt.setForeground(Color.white);
	}

	/**************************
	 **  APPLET API		**
	 **************************/

	/**
	AppletContext method

	@param name Name of desired applet
	*/
	public Applet getApplet(String name) {
		return null;
	}

	/**
	AppletContext method

	@return Current applets
	*/
	public Enumeration getApplets() {
		return null;
	}

	/**
	AppletContext method

	@param url URL of AudioClip
	*/
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	/**
	AppletContext method: no streams are kept
	*/
	public void setStream(String key, InputStream stream) {
	}

	/**
	AppletContext method

	@param key Key of desired stream
	*/
	public InputStream getStream(String key) {
		return null;
	}

	/**
	AppletContext method

	@return Keys of the streams
	*/
	public Iterator<String> getStreamKeys() {
		// No streams are kept, so the key iterator is always empty.
		return Collections.<String>emptyIterator();
	}

	/**
	Show document

	@param url URL of desired document
	*/
	public void showDocument(URL url) {
		// A null target matches the empty first branch of the two-argument form, which only prints
		// the request.
		showDocument(url, null);
	}

	/**
	Show document

	@param url URL of desired document
	@param target Target window
	*/
	public void showDocument(URL url, String target) {
		// Dispatches on the target name; the URL text is used only by the user-interface, proxy,
		// "_top" and viewport branches.
		System.out.println("showDocument(" + url + ", " + target + ")");
		String s = url.toExternalForm();
		if (target == null) {
		}

		// Show html
		else if (target.equals("UserInterface")) {
			// The URL text is matched by substring in showUI(String) to choose a screen.
			showUI(s);
		}

		// The connection manager's prompt for the proxy's credentials; it waits for the answer
		else if (target.equals("ProxyPrompt") && s.indexOf("UserPswdPrompt") != -1) {
			// The dialog result is either both answers or null; on null both user and password are
			// passed as null to the connection applet in slot 6.
			String[] answer = (String[]) new PromptDialog(m_frame, Strings.PROXY_LOGIN, null,
				new String[] {Strings.PROXY_USER, Strings.PROXY_PASSWORD}, 24).show(m_frame.getLocation());
			((ConnectionApplet) m_applet[6]).setProxyUser(answer == null ? null : answer[0], answer == null ? null : answer[1]);
		}

		// Show export dialog
		else if (target.equals("ExportApplet")) {
			// The export applet is created only once; later requests leave the existing one in
			// place.
			if (m_applet[11] == null) {
				m_applet[11] = new ExportApplet();
				m_applet[11].init();
			}
		}

		// Transfer file
		else if (target.equals(Statics.CONTROLS[7])) {
			// Any file-transfer applet already present is destroyed and replaced by a new one.
			if (m_applet[7] != null) {
				m_applet[7].destroy();
			}
			m_applet[7] = new FileTransferApplet();
			m_applet[7].init();
		}

		// New connection
		else if (target.equals("_top")) {
			// Only the exact reconnect URL restarts the session; any other URL opens in the
			// browser and the program then closes.
			if (s.equals(RECONNECT)) {
				reconnect();
			}
			else {
				exec(s);
				windowClosing(null);
			}
		}

		// New viewport
		else if (target.equals(Statics.CONTROLS[4])) {
			// A URL containing "ViewportApplet.asp" gets a new viewport applet; any other URL gets
			// a viewer and a new control applet in slot 15. Slot 15 is cleared after destroy so a
			// destroyed instance is not left behind when the viewport path is taken.
			boolean viewport = ( s.indexOf("ViewportApplet.asp") != -1 );
			if (m_applet[3] != null) {
				m_applet[3].destroy();
			}
			if (m_applet[15] != null) {
				m_applet[15].destroy();
				m_applet[15] = null;
			}
			m_applet[3] = (viewport) ? (Applet) new ViewportApplet() : new ViewerApplet();
			m_applet[3].init();
			if ( !viewport ) {
				m_applet[15] = new ControlApplet(15, viewport);
				m_applet[15].init();
			}
		}
	}

	/**************************
	 **  APPLICATION API	**
	 **************************/

	/**
	main method

	@param args Command-line arguments
	@exception IOException IOException
	*/
	public static void main(String[] args) throws IOException {
		// Fewer than seven arguments end the process with status 87 before anything is built.
		if (args.length < 7) {
			System.exit(87);
		} else {
			new LinkJvm(args).init();
		}
	}

	/**
	Clean up resources
	*/
	public void destroy() {
		// The flag makes repeated calls harmless; reconnect clears it after its own call so the
		// next destroy runs again.
		if (m_destroyed) {
			return;
		}
		m_destroyed = true;

		// Loop through applets
		for (int i = 0; i < m_applet.length; i++) {
			// Every slot is set to null after destroy, so nothing started earlier is kept.
			if ( m_applet[i] != null ) {
				m_applet[i].destroy();
			}
			m_applet[i] = null;
		}
		if (m_thread != null) {
			m_thread.stop();
		}

		if (m_verbose) {
			System.out.println(NAME + ":destroyed");
		}
	}

	/**
	When garbage collected
	*/
	protected void finalize() throws Throwable {
		if (m_verbose) {
			System.out.println("finalize:" + this);
		}
	}

	/**
	Initializer
	*/
	public void init() {
		// Runs after the constructor has set all parameters, since the URLs and the type come from
		// them.
		System.out.println(NAME + Strings.VERSION);

		// Get URL configuration parameters and build URLs
		m_url[0] = HTTP + m_args[0] + getParameter("HelpPath1") + m_args[6] + getParameter("HelpPath2");
		m_url[1] = HTTP + m_args[0] + getParameter("InvitePath") + UID + getParameter("UserId") + SID + getParameter("SessionId");
		m_url[2] = HTTP + m_args[0] + getParameter("EmailPath");
		m_url[3] = HTTP + m_args[0] + getParameter("AddressBookPath") + getParameter("UserId");

		// Start thread
		m_host = getParameter("Type").equalsIgnoreCase("Host");
		// A Test type runs the connection test and then stops.
		m_testing = getParameter("Type").equalsIgnoreCase(TYPE_TEST);
		// The setup runs on the "run" thread; init returns at once.
		m_thread = new Thread(this, "run");
		m_thread.start();
	}

	//************************
	//**  THREAD INTERFACE 	**
	//************************

	/**
	Restart the main thread with a new connection
	*/
	private void reconnect() {
		// Reset events
		m_event.reset();
		// The events are reset so the new setup pass waits again for the session join and the chat
		// applet.
		m_uiEvent.reset();
		m_timerEvent.reset();
		m_frame.setVisible(true);

		// Cleanup
		destroy();
		// destroy stops the old applets and the old thread; the flag is cleared and the frame
		// disposed, and the new "run" thread builds a new frame.
		m_destroyed = false;
		m_frame.dispose();

		// Start thread
		m_thread = new Thread(this, "run");
		m_thread.start();
	}

	/**
	Thread entry point; the work done depends on the thread name
	*/
	public void run() {
		// Helper threads run their loop once and leave through the break below. The "run" thread
		// passes through the setup body, where break ends setup and continue starts it again with
		// a new frame after a silent test.
		String type = Thread.currentThread().getName();
		while (true) {
			if (type.equals("ipc")) {
				runIpc();
			} else if (type.equals("gif")) {
				runGif();
			} else if (type.equals("timer")) {
				runTimer();
			} else if (type.equals("queue")) {
				runQueue();
			}
			if ( !type.equals("run") ) {
				break;
			}

			// Create and configure top level frame
			String title = (m_type == WEBDEMO) ? Strings.MEETING + " - " + getParameter("SessionId") : "WebInteractive";
			m_frame = new Frame(title);
			m_frame.setBackground(BLUE);
			m_frame.setLayout(new GridBagLayout());
			m_frame.addWindowListener(this);
			// m_width and m_height keep the session size, while the first frame may differ: a
			// WIUSER frame starts at 410 by 460 for polling but later screens use 275 by 375, and
			// the agent starts at 275 by 400.
			m_width = (m_type == WIUSER) ? WIUSER_WIDTH : WEBDEMO_WIDTH;
			m_height = (m_type == WIUSER) ? WIUSER_HEIGHT : WEBDEMO_HEIGHT;
			int width = (m_testing) ? TEST_WIDTH
					  : (m_type == WIUSER) ? POLL_WIDTH
					  : WEBDEMO_WIDTH;
			int height = (m_testing) ? TEST_HEIGHT
					  : (m_type == WIUSER) ? POLL_HEIGHT
					  : (m_type == WIHOST) ? WIHOST_HEIGHT
					  : WEBDEMO_HEIGHT;
			m_frame.setSize(width, height);
			m_screen = getToolkit().getScreenSize();
			// The frame is placed against the top-right corner of the screen.
			m_frame.setLocation(m_screen.width - width, 0);
			m_frame.setResizable(false);

			// Check dlls
			m_dlls = (m_testing) ? m_testDlls : m_userDlls;
			boolean success = true;
			String dir = getParameter("TemporaryDirectory");
			for (int i = 0; i < m_dlls.length; i++) {
				// Any missing library file shows the invalid-install screen and ends setup.
				if( !new File(dir + m_dlls[i]).exists() ) {
					success = false;
					break;
				}
			}
			if (!success) {
				showUI(Strings.INVALID_INSTALL, Color.white, null, null);
				break;
			}

			// Run test
			if (m_testing) {
				// In test mode the results are always shown, and setup ends after the test.
				runTest(dir, false);
				break;
			}

			// Test if necessary
			if (getParameter("Connection") == null) {
				// Without a stored connection type, a silent test runs under the Test type; the
				// previous Type value is put back afterwards. Failure ends setup, while success
				// disposes the frame and restarts the loop, which now finds the Connection
				// parameter.
				String temp = setParameter("Type", TYPE_TEST);
				if ( !runTest(dir, true) ) {
					break;
				}
				setParameter("Type", temp);
				m_frame.dispose();
				continue;
			}

			// Build buttons and panels
			buildButtons(dir);
			ImageCanvas gif = null;
			// The interactive user sees the polling screen while the connection is made; other
			// types see the connecting image.
			if (m_type != WIUSER) {
				gif = showUI(Strings.CONNECTING, Color.white, dir + "loading.gif", null);
			} else {
				showPolling();
			}
			m_applet[8] = new PeersStubApplet();
			m_applet[8].init();

			// Initialize connection
			m_applet[6] = new ConnectionApplet();
			// Slot 6 holds the connection applet so the proxy prompt in showDocument can reach it.
			m_applet[6].init();

			// Wait for connection
			AbortableEvent pause = new AbortableEvent();
			// Polls ConnectionManager every 222 ms, repainting the image when present, and has no
			// time limit.
			while ( !ClassRegistry.doBooleanCommand("ConnectionManager", 140, null, false) ) {
				pause.msWait(222);
				if (gif != null) {
					gif.repaint();
				}
			}

			// Get Connection class for sending unsolicited messages
			try {
				// Both an exception and a null result end setup, since the queue requests need
				// this connection.
				m_connection = (Connection) ClassRegistry.doCommand("ConnectionManager", 119, null, true);
			} catch (Exception e1) {
				m_connection = null;
			}
			if (m_connection == null) {
				break;
			}

			// Initialize main display
			GridBagConstraints constraints = buildPanels(dir);

			// Load DLLs
			for (int i = 0; i < m_dlls.length; i++) {
				// The libraries are loaded only after the connection exists and the panels are
				// built, and each preload name is then registered to this object.
				System.load(dir + m_dlls[i]);
			}
			ClassRegistry.addClass("ProductDownloadPreloadApplet", this);
			ClassRegistry.addClass("ViewportApplet" + "PreloadApplet", this);
			ClassRegistry.addClass("FileTransferApplet" + "PreloadApplet", this);
			ClassRegistry.addClass("ExportApplet" + "PreloadApplet", this);
			ClassRegistry.addClass("VoiceApplet" + "PreloadApplet", this);
			ClassRegistry.addClass("CobrowseApplet" + "PreloadApplet", this);
			ClassRegistry.addClass("VideoApplet" + "PreloadApplet", this);
			ClassRegistry.addClass("WhiteBoardApplet" + "PreloadApplet", this);

			// Extension applet
			if (m_type >= WIUSER) {
				// Only the interactive types get an extension applet; for the user it starts
				// locating a host with the user id and the handle.
				m_applet[17] = new ExtensionApplet();
				m_applet[17].init();

				// User ID for handle locate
				if (m_type == WIUSER) {
					((ExtensionApplet) m_applet[17]).locateHost(getParameter("UserId"), "", m_handle);
				}
			}

			// Wait for the session to be joined
			m_event.msWait(55555);

			// Initialize applets
			m_applet[0] = new PeersApplet();
			m_applet[0].init();
			m_applet[1] = new ChatApplet();
			m_applet[1].init();
			// The chat applet is placed on its card before m_uiEvent is set, since the screen
			// builders blocked on that event show the chat card.
			m_panel[PANEL_CHAT].add(m_applet[1], constraints);
			m_panel[PANEL_CARD].add(m_panel[PANEL_CHAT], TAB_CHAT);
			m_uiEvent.set();
			ClassRegistry.doCommand("ConnectionManager", 108, new Integer(1));
			m_applet[2] = new LkVoiceApplet();
			m_applet[2].init();
			// Hosts get a viewport and viewers get a viewer plus a control applet in slot 15; slot
			// 5 gets a control applet for every type.
			m_applet[3] = (m_host) ? (Applet) new ViewportApplet() : new ViewerApplet();
			m_applet[3].init();
			if ( !m_host ) {
				m_applet[15] = new ControlApplet(15, m_host);
				m_applet[15].init();
			}
			m_applet[5] = new ControlApplet(5, m_host);
			m_applet[5].init();
			m_applet[10] = new VideoApplet();
			m_applet[10].init();
			m_applet[7] = new FileTransferApplet();
			m_applet[7].init();
			m_applet[13] = new RecorderApplet();
			m_applet[13].init();
			m_applet[14] = new PollingApplet();
			m_applet[14].init();
			m_applet[16] = new DocMgrApplet();
			m_applet[16].init();
			// The export applet is created here only if showDocument has not already made one.
			if (m_host && (m_applet[11] == null)) {
				m_applet[11] = new ExportApplet();
				m_applet[11].init();
			}

			// Start IPC thread for application communication
			new Thread(this, "ipc").start();
			// The IPC thread starts for every type; WEBDEMO and HIDDEN setups end here, while the
			// interactive types go on to register for queue changes.
			if (m_type < WIUSER) {
				break;
			}

			// Register for queue changes
			ClassRegistry.addClass("QueueChanged", this);

			// Load WI dlls
			String[] diag = (m_type == WIHOST) ? m_wiHostDlls : m_wiUserDlls;
			// The diagnostic libraries for the interactive type are loaded, then their preload
			// names are registered.
			for (int i = 0; i < diag.length; i++) {
				System.load(dir + diag[i]);
			}
			ClassRegistry.addClass("SysInfoApplet" + "PreloadApplet", this);
			ClassRegistry.addClass("RecoverItApplet" + "PreloadApplet", this);

			// Add control applets for reboot and recovery
			m_applet[12] = new ControlApplet(12, m_host);
			// Slots 12 and 9 get control applets for the reboot and recovery controls.
			m_applet[12].init();
			m_applet[9] = new ControlApplet(9, m_host);
			m_applet[9].init();

			// Request queues
			if (m_type == WIHOST) {
				// Queues are requested before the waiting list, since updateWaiting groups users
				// by the queue rows.
				m_connection.send(new Message(6, 4024, null));
				m_connection.send(new Message(6, 4025, null));
			}
			break;
		}
		if ( type.equals("run") ) {
			// Wait forever
			new AbortableEvent().doWait();
			// The setup thread parks on an event that nothing else can reach, so this line runs
			// only if that wait returns.
			m_thread = null;
		}
	}

	/**
	Show user interface

	@param host Show the host tabs
	*/
	private void showUI(boolean host) {
		// Wait for connection to finish loading
		m_uiEvent.doWait();
		// Waits until run has added the chat card, then stops any countdown through the shared
		// event.
		m_timerEvent.set();

		// Hide frame unless on the Microsoft JVM
		if (!m_msjvm) {
			m_frame.setVisible(false);
		}

		// Remove old panels, and set frame properties
		m_frame.removeAll();
		m_frame.setSize(m_width, m_height);
		m_frame.setBackground( BLUE );

		// Create constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		// WEBDEMO uses three rows (header, cards and the peers applet), while other types end with
		// the cards, with the tab row between header and cards for hosts.
		constraints.gridheight = (m_type == WEBDEMO) ? 1 : GridBagConstraints.RELATIVE;
		constraints.gridwidth = GridBagConstraints.REMAINDER;

		// Top
		m_frame.add(m_panel[PANEL_TOP], constraints);

		// Tabs
		if (host) {
			m_frame.add(m_panel[PANEL_TABS], constraints);
		}

		// Cards
		constraints.gridheight = (m_type == WEBDEMO) ? GridBagConstraints.RELATIVE : GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 10.0;
		m_frame.add(m_panel[PANEL_CARD], constraints);

		// Peers
		constraints.weighty = 1.0;
		constraints.gridheight = GridBagConstraints.REMAINDER;
		// Only WEBDEMO shows the peers applet under the cards.
		if (m_type == WEBDEMO) {
			m_frame.add(m_applet[0], constraints);
		}

		// Finalize
		switchTabs(host ? TAB_HOST : TAB_CHAT);
		// The HIDDEN type builds its screens but never shows the frame.
		if (m_type != HIDDEN) {
			m_frame.show();
		}
		m_panel[PANEL_TOP].repaint();
	}

	/**
	Prompt the user to accept a control request

	@param control Control request
	*/
	private void showUI(int control) {
		// Only controls 4, 7, 9 and 69 have prompt texts; any other id returns before m_control
		// changes.
		String text = (control == 4) ? Strings.START_RC
					: (control == 7) ? Strings.START_FT
					: (control == 9) ? Strings.START_RI
					: (control == 69) ? Strings.START_RB : null;
		if (text == null) {
			return;
		}
		m_control = control;

		// Separate lines
		String[] strings = new String[32];
		int line = 0;
		// Splits the text at line breaks into at most 32 lines. An empty line becomes " " so its
		// label keeps a line's height. Example: "A\n\nB" gives "A", " " and "B".
		for (int k = 0, newLine; k < text.length(); k = newLine + 1) {
			// Find next line break
			newLine = text.indexOf("\n", k);
			if (newLine != -1) {
				strings[line++] = (k == newLine) ? " " : text.substring(k, newLine);
			} else {
				strings[line] = text.substring(k);
				break;
			}
		}

		// Remove old panels
		m_panel[PANEL_PROMPT].removeAll();
		// The prompt card is rebuilt on each request, so labels from a previous prompt do not
		// remain.
		m_panel[PANEL_PROMPT].setBackground(Color.white);

		// Build panels
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridheight = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		for (int k = 0; k < strings.length; k++) {
			// Unused slots are null and are skipped, so only real lines become labels.
			if (strings[k] != null) {
				m_panel[PANEL_PROMPT].add(uiLabel(strings[k], BLUE, Font.BOLD, 12), constraints);
			}
		}

		// Buttons
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.insets.left = 65;
		// Yes and No share one row, with a 65-pixel left inset that moves the pair towards the
		// centre.
		m_panel[PANEL_PROMPT].add(m_button[YES], constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets.left = 5;
		m_panel[PANEL_PROMPT].add(m_button[NO], constraints);
		constraints.insets.left = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridheight = GridBagConstraints.RELATIVE;
		// The countdown label is reset to the full timeout in black before the timer thread starts
		// counting down.
		m_timerLabel.setText(Integer.toString(m_timeout));
		m_timerLabel.setForeground(Color.black);
		m_panel[PANEL_PROMPT].add(m_timerLabel, constraints);

		// Add glue
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		m_panel[PANEL_PROMPT].add(new Label(""), constraints);
		// Validated before the card is shown so the new labels are laid out.
		m_panel[PANEL_PROMPT].validate();

		// Show card
		((CardPanel) m_panel[PANEL_CARD]).show(TAB_PROMPT);

		// Start auto-answer thread
		new Thread(this, "timer").start();
	}

	/**
	Show agent
	*/
	private void showAgent() {
		// Wait for connection to finish loading
		m_uiEvent.doWait();

		// Hide frame unless on the Microsoft JVM
		if (!m_msjvm) {
			m_frame.setVisible(false);
		}

		// Remove old panels, and set frame properties
		m_frame.removeAll();
		m_frame.setSize(m_width, m_height);
		m_frame.setBackground( BLUE );
		// The HTML-user check runs each time the agent screen is built, so the tool buttons follow
		// the current caller.
		checkUser();

		// Create constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridheight = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER;

		// Top
		m_frame.add(m_panel[PANEL_TOP], constraints);

		// Tabs
		m_frame.add(m_panel[PANEL_TABS], constraints);

		// Cards
		constraints.gridheight = GridBagConstraints.RELATIVE;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 10.0;
		m_frame.add(m_panel[PANEL_CARD], constraints);

		// Peers
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.weighty = 1.0;
		// The peers applet fills the last row under the cards.
		m_frame.add(m_applet[0], constraints);

		// Finalize
		switchTabs(TAB_HOST);
		m_frame.show();

		// Refresh panel
		m_panel[PANEL_TOP].repaint();
	}

	/**
	Custom message dispatcher

	@param message Message
	*/
	private void showUI(String message) {
		// Polling
		if (message.indexOf("user_polling") != -1) {
			// The tests run in order and the first match wins, so a message containing both
			// "UserNav" and "HostNav" shows the user screen.
			showPolling();
		}

		// Navigation
		else if (message.indexOf("UserNav") != -1) {
			showUI(false);
		}

		// Show waiting to connect
		else if (message.indexOf("host_available") != -1) {
			showAvailable();
		}

		// Host navigation
		else if (message.indexOf("HostNav") != -1) {
			// HostNav shows the agent screen for the agent type and the host screen for everyone
			// else.
			if (m_type == WIHOST) {
				showAgent();
			} else {
				showUI(true);
			}
		}
	}

	/**
	showUI

	@param text Text
	@param foreground Foreground color
	@param image Image
	@param extra Extra components
	*/
	private ImageCanvas showUI(String text, Color foreground, String image, Label extra) {
		// Hide frame unless on the Microsoft JVM
		if (!m_msjvm) {
			m_frame.setVisible(false);
		}

		m_frame.removeAll();
		// With no image path, an empty label takes the image row so the layout keeps three rows.
		ImageCanvas gif = (image == null) ? null : new ImageCanvas(FontUtilities.getImage(image));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.SOUTH;
		m_frame.add(uiLabel(text, foreground), constraints);
		constraints.gridheight = GridBagConstraints.RELATIVE;
		constraints.anchor = GridBagConstraints.NORTH;
		if (gif != null) {
			m_frame.add(gif, constraints);
		} else {
			m_frame.add(new Label(""), constraints);
		}
		// The extra row has four times the vertical weight, which keeps the text and image in the
		// upper part of the frame.
		constraints.weighty = 4.0;
		constraints.gridheight = GridBagConstraints.REMAINDER;
		m_frame.add((extra == null) ? new Label("") : extra, constraints);
		m_frame.validate();

		if (m_type != HIDDEN) {
			m_frame.show();
		}
		// The image canvas is returned so the caller can repaint it to animate while it waits.
		return gif;
	}

	/**
	Show connection parameters

	@param tester Connection parameters
	*/
	private void showUI(TestApplet tester) {
		// Hide frame unless on the Microsoft JVM
		if (!m_msjvm) {
			m_frame.setVisible(false);
		}

		// Remove old panels, and set frame properties
		m_frame.removeAll();
		// The results screen uses its own size at the top-right corner, whatever the current type.
		m_frame.setLocation(m_screen.width - TEST_WIDTH, 0);
		m_frame.setSize(TEST_WIDTH, TEST_HEIGHT);
		m_frame.setTitle(Strings.TEST_RESULTS);
		Color fillColor = BLUE;
		Color textColor = OFF_WHITE;

		// Create panels
		Panel top = new Panel(new GridBagLayout());
		// Captions go in a coloured left column and values in a light right column, one row per
		// property.
		Panel left = new Panel(new GridBagLayout());
		left.setBackground(fillColor);
		Panel right = new Panel(new GridBagLayout());
		right.setBackground(textColor);

		// Create constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridheight = GridBagConstraints.RELATIVE;
		constraints.gridwidth = GridBagConstraints.REMAINDER;

		// Top
		m_frame.add(top, constraints);

		// Captions
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		m_frame.add(left, constraints);

		// Values
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		m_frame.add(right, constraints);

		// Build rows
		constraints.gridheight = 1;

		// OS
		left.add(uiLabel(Strings.OS, textColor), constraints);
		right.add(uiLabel(tester.getProperty("os.name") + " " + tester.getProperty("os.version"), fillColor), constraints);

		// JVM
		left.add(uiLabel(Strings.JVM, textColor), constraints);
		right.add(uiLabel(tester.getProperty("java.vendor") + " V" + tester.getJvmVersion(), fillColor), constraints);

		// Temporary directory
		left.add(uiLabel(Strings.TEMP_DIR, textColor), constraints);
		right.add(uiLabel(tester.getTemporaryDirectory(), fillColor), constraints);

		// MFC42
		left.add(uiLabel(Strings.MFC42, textColor), constraints);
		// A status of "0" shows as found; any other status is shown in red as not found.
		right.add((tester.getMfc42Status().equals("0")) ? uiLabel(Strings.FOUND, fillColor)
			: uiLabel(Strings.NOT_FOUND, Color.red), constraints);

		// Connection
		left.add(uiLabel(Strings.CONNECTION, textColor), constraints);
		right.add((tester.isConnected()) ? uiLabel(Strings.ESTABLISHED, fillColor)
			: uiLabel(Strings.NOT_ESTABLISHED, Color.red), constraints);

		// Response
		constraints.gridheight = GridBagConstraints.RELATIVE;
		left.add(uiLabel(Strings.AVG_RESPONSE, textColor), constraints);
		// Response time and mode are shown only when the test connected; otherwise both read
		// untested.
		right.add(uiLabel((tester.isConnected()) ? (tester.getResponseTime() + " ms") : Strings.UNTESTED, fillColor), constraints);

		// Mode
		constraints.gridheight = GridBagConstraints.REMAINDER;
		left.add(uiLabel(Strings.MODE, textColor), constraints);
		right.add(uiLabel((tester.isConnected()) ? tester.getConnectionType() : Strings.UNTESTED, fillColor), constraints);

		// Finalize
		m_frame.setBackground( Color.white );
		m_frame.validate();

		if (m_type != HIDDEN) {
			m_frame.show();
		}
	}

	/**
	Create Label

	@param text Text
	@param foreground Foreground color
	*/
	private Label uiLabel(String text, Color foreground) {
		// These overloads give Arial 16 in plain style, or black plain text at a chosen size.
		return uiLabel(text, foreground, Font.PLAIN, 16);
	}

	/**
	Create Label

	@param text Text
	@param font Font size
	*/
	private Label uiLabel(String text, int font) {
		return uiLabel(text, Color.black, Font.PLAIN, font);
	}

	/**
	Create Label

	@param text Text
	@param foreground Foreground color
	@param style Font style
	@param size Font size
	*/
	private Label uiLabel(String text, Color foreground, int style, int size) {
		Label label = new Label(text);
		label.setFont(new Font("Arial", style, size));
		label.setForeground(foreground);
		return label;
	}

	/**
	show polling UI
	*/
	private void showPolling() {
		// Hide frame unless on the Microsoft JVM
		if (!m_msjvm) {
			// The polling screen uses its own size and background, placed at the top-right corner.
			m_frame.setVisible(false);
		}

		// Setup frame
		m_frame.removeAll();
		m_frame.setBackground(Color.white);
		m_frame.setSize(POLL_WIDTH, POLL_HEIGHT);
		m_frame.setLocation(m_screen.width - POLL_WIDTH, 0);

		// Build panels
		if (m_gif == null) {
			// Both images are loaded only once and reused on later calls.
			m_gif = new ImageCanvas( FontUtilities.getImage(getParameter("TemporaryDirectory") + "one_moment.gif") );
			m_poll = new ImageCanvas( FontUtilities.getImage(getParameter("TemporaryDirectory") + "polling.gif") );
		}

		// Create constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridheight = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER;

		// Polling image
		m_frame.add(m_poll, constraints);

		// Locating
		constraints.insets.top = 15;
		m_frame.add(uiLabel(Strings.LOCATING_REP, Color.black, Font.BOLD | Font.ITALIC, 16), constraints);
		m_frame.add(uiLabel(Strings.ONE_MOMENT, Color.black, Font.BOLD | Font.ITALIC, 16), constraints);

		// Animated image
		m_frame.add(m_gif, constraints);

		// Cancel button
		constraints.insets.top = 35;
		m_frame.add(m_button[CANCEL], constraints);

		// Status label
		constraints.insets.top = 15;
		Label status = uiLabel(Strings.PREFER_NOWAIT, 12);
		m_frame.add(status, constraints);

		// Email message
		constraints.insets.top = 0;
		// The email row puts the right-aligned prompt, the link button and the trailing text side
		// by side.
		constraints.insets.left = 80;
		constraints.gridwidth = 1;
		constraints.gridheight = GridBagConstraints.RELATIVE;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		Label message = uiLabel(Strings.PLEASE, 12);
		message.setAlignment(Label.RIGHT);
		m_frame.add(message, constraints);
		constraints.insets.left = 0;
		m_frame.add(m_button[EMAIL], constraints);
		constraints.insets.left = 2;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		m_frame.add(uiLabel(Strings.SEND_EMAIL, 12), constraints);

		// Add glue
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		m_frame.add(new Label(""), constraints);
		m_frame.validate();
		// The poll image is repainted after showing, and a gif thread starts to animate the
		// waiting image.
		m_frame.show();

		// Force redraw
		m_poll.repaint();

		// Start animation timer
		new Thread(this, "gif").start();
	}

	/*************
	 **  RUN	**
	 *************/

	/**
	Start IPC
	*/
	private void runIpc() {
		// Messages longer than the 4096-byte buffer cannot be received in one call; lenP carries
		// the buffer size in and the received length out on each call.
		byte[] buffer = new byte[4096];
		int[] lenP = new int[1];
		NativeSupport ipc = new NativeSupport();
		while (true) {
			lenP[0] = buffer.length;
			// A nonzero result from the native call ends the thread without closing the program.
			if (ipc.DispatchIpc(1, buffer, lenP) != 0) {
				return;
			}
			// The bytes are decoded with the platform's default charset.
			String message = new String(buffer, 0, lenP[0]);
			System.out.println("ipc: " + message);

			// Ping
			if (message.equals("PING")) {
			}

			// Show document
			else if (message.equals("DOCS")) {
				if ( m_applet[16] != null ) {
					ClassRegistry.doCommand("DocMgrApplet", 2, null);
				}
			}

			// Show playback
			else if ( message.startsWith("PLAY") ) {
				dispatchPlayback((RecorderApplet) m_applet[13], message);
			}

			// Stop
			else if (message.equals("EXIT")) {
				if (m_type == HIDDEN) {
					// EXIT ends the program only for the HIDDEN type; for other types it is
					// ignored.
					message = "STOP";
				}
			}
			if (message.equals("STOP")) {
				break;
			}
		}
		// Reached only through STOP, so the IPC peer can close the whole program.
		windowClosing(null);
	}

	/**
	Dispatch playback to recorder applet

	@param recorder RecorderApplet
	@param message Message
	*/
	private void dispatchPlayback(RecorderApplet recorder, String message) {
		if ( recorder != null ) {
			// Parse message
			String path = null;
			String title = null;
			// The path and the title may come in either order, and each runs to the other marker
			// or to the end. Example: "PLAY:PATH:a.rec:TITLE:Demo" gives path "a.rec" and title
			// "Demo"; 6 and 7 are the marker lengths. A missing marker leaves its value null.
			int path_token = message.indexOf(":PATH:");
			int title_token = message.indexOf(":TITLE:");
			if (path_token != -1) {
				path = (title_token > path_token) ? message.substring(path_token + 6, title_token) : message.substring(path_token + 6);
			}
			if (title_token != -1) {
				title = (path_token > title_token) ? message.substring(title_token + 7, path_token) : message.substring(title_token + 7);
			}

			// Play
			recorder.playback(path, title);
		}
	}

	/**
	Animate gif
	*/
	private void runGif() {
		// Repaints the waiting image about every 222 ms until the shared event is set.
		m_timerEvent.reset();
		while (m_timerEvent.msWait(222) == AbortableEvent.TIMEOUT) {
			m_gif.repaint();
		}
	}
}
