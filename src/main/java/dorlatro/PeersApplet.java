/*
 * Shows the session's participants in a CustomList, with a status icon row per peer, and turns
 * popup-menu and toolbar actions into commands sent to other components through
 * ClassRegistry.doCommand or as Messages on the shared Connection. init reads the applet
 * parameters and builds the menus, buttons and list through setDisplay. It then starts a thread
 * whose run method fetches the Connection, loads the images and registers with the AppletManager,
 * and only then sets m_loaded. Incoming messages reach messageReceived, which doCommand command 4
 * also calls, and update the PeerData attached to each list item. stateChanged is the one place
 * that changes a peer's control flags and icon; it returns the lookup name that callers then send
 * out. Menu indexes below 17 double as indexes into PeerData.controls, PeerData.capable and
 * m_ctrlEnabled, so those constants must stay aligned.
 */
package dorlatro;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Vector;

import dorlatro.awt.CustomList;
import dorlatro.awt.FontUtilities;
import dorlatro.awt.ImageButton;
import dorlatro.awt.IndexedCheckboxMenuItem;
import dorlatro.awt.IndexedMenuItem;
import dorlatro.awt.ListItem;
import dorlatro.awt.TextFrame;
import dorlatro.awt.ToolTipThread;
import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.Utilities;

/*
* Lists the session's participants and provides the menus and toolbar that
* control each participant's chat, voice, video, viewport, remote control,
* co-browse, whiteboard, polling, document manager, transfer and display options.
*/
public class PeersApplet extends DockableApplet implements Runnable, WindowListener, MouseListener,
     ActionListener, ItemListener, ClassConnection, MessageListener {
	// Supported commands
	public static final String NAME = "PeersApplet";
	/**
	 * Command numbers answered by doCommand, alongside the bare numeric cases handled in the same
	 * switch.
	 */
	public static final int SHOULD_LOAD = 100;
	public static final int CONTROL_STOPPING = 101;
	public static final int GET_SELECTIONS = 102;
	public static final int ENABLE_WHITEBOARD = 103;
	public static final int ENABLE_VIEWPORT = 104;
	public static final int WHITEBOARD_CHANGE = 105;
	public static final int CONTROL_STARTING = 107;
	public static final int GET_MICS = 108;
	public static final int SET_MICS = 109;
	public static final int FILTER_USERS = 110;
	public static final int CHAT_INFO = 111;
	public static final int VOICE_INFO = 112;
	public static final int SET_ICON = 113;

	/**
	 * Loader thread started by init; run sets it back to null when it finishes, and destroy stops
	 * it if it is still running.
	 */
	private Thread m_thread = null;
	/**
	 * Deferred work held until the viewport reports it has stopped: either a Message for
	 * m_connection or an Object[] for AppletManager command 109. CONTROL_STOPPING sends it and
	 * then clears it.
	 */
	private Object m_transferObject;
	/**
	 * Pair of {control, request} saved by FILTER_USERS and applied once, by the next
	 * ENABLE_VIEWPORT, through filterUsers.
	 */
	private int m_filterUsers[];
	private Toolkit m_tools = null;
	private Connection m_connection = null;

	// Applets whose active state is passed on when control is transferred
	private String[] m_appletList = {
		"ChatApplet",
		"VoiceApplet",
		"ViewportApplet",
		"VideoApplet"
	};

	/**
	 * The local node's properties. Index 0 serves as the local lookup name and index 25 as the
	 * display name. Replaced by message 4004 or by AppletManager command 107 in run.
	 */
	private String[] m_props = new String[50];
	private boolean m_showAll;		// Also list the local node
	/**
	 * Host mode; it decides which menu, toolbar and icon layout are built. Command 5 sets it and
	 * TRANSFER_CONTROL flips it.
	 */
	private boolean m_host;
	private boolean m_docking;
	private boolean m_scaling;
	/**
	 * True while a viewport Start or Stop message waits in m_transferObject because the local
	 * viewer is still running; CONTROL_STOPPING clears it.
	 */
	private boolean m_transferActive;
	private boolean m_filters;
	private boolean m_recordPlayback;
	/**
	 * Cleared while the whiteboard is enabled (ENABLE_WHITEBOARD), which keeps the two scaling
	 * menu items disabled in mouseReleased.
	 */
	private boolean m_enableScaling = true;

	private CustomList m_peersList = null;
	/**
	 * Indexed by the constants below. MENU_ITEMS is 45, so FLAGGED through CLEAR_FEEDBACK (46 to
	 * 49) are never menu slots, only codes for stateChanged.
	 */
	private MenuItem[] m_menu = new MenuItem[MENU_ITEMS];

	/**
	 * Menu indexes. Those below 17 are also control indexes into PeerData.controls and capable,
	 * m_ctrlEnabled and the rows of m_image. VOICE and AUDIO share the value 2.
	 */
	private static final int CHAT = 1;
	private static final int VOICE = 2;
	private static final int AUDIO = 2;
	private static final int VIEWPORT = 3;
	private static final int RC = 4;
	private static final int COBROWSE = 5;
	private static final int VIDEO = 10;
	private static final int WHITEBOARD = 15;
	private static final int POLLING = 14;
	private static final int DOCMGR = 16;
	private static final int TRANSFER_VIEWPORT = 6;
	private static final int TRANSFER_CONTROL = 8;
	private static final int PROPERTIES = 17;
	private static final int FILTERS = 18;
	private static final int SIGNAL = 19;
	private static final int DOCK = 20;
	private static final int TOOLBAR = 21;
	private static final int RECORD_PLAYBACK = 22;
	private static final int LOCK_SESSION = 23;
	private static final int TERMINATE = 24;
	private static final int SCALE_FAST = 25;
	private static final int HIGH_COMPRESSION = 26;
	private static final int MEDIUM_COMPRESSION = 27;
	private static final int LOW_COMPRESSION = 28;
	private static final int CHAT_CLEAR = 29;
	private static final int TALK = 30;
	private static final int CAMERA = 31;
	private static final int AV_BOTH = 32;
	private static final int AV_NONE = 33;
	private static final int MC_BOTH = 34;
	private static final int MC_NONE = 35;
	private static final int PERFORMANCE = 36;
	private static final int CACHE_LEVELS = 37;
	private static final int RESPONSE = 38;
	private static final int RESOLUTION = 39;
	private static final int SLOW_NODE = 40;
	private static final int CIPHER = 41;
	private static final int DOCK_VIEWER = 42;
	private static final int FILTER_VIEWPORT = 43;
	private static final int SCALE_SMOOTH = 44;
	private static final int MENU_ITEMS = 45;
	/**
	 * Feedback codes used only as stateChanged control values, for the raised hand, yes and no
	 * replies, and clearing both.
	 */
	private static final int FLAGGED = 46;
	private static final int REPLIED_YES = 47;
	private static final int REPLIED_NO = 48;
	private static final int CLEAR_FEEDBACK = 49;
	/**
	 * Image paths and loaded images. Rows are control indexes, with row 0 holding the flag, and
	 * columns are the IMAGE_* states. setDisplay fills the paths and run loads the images; a null
	 * path leaves its image null.
	 */
	private String[][] m_url = new String[17][IMAGE_STATES];
	private Image[][] m_image = new Image[17][IMAGE_STATES];
	/**
	 * Alternate images that lockSession and setEncryptState swap onto the lock and cipher buttons;
	 * run loads them.
	 */
	private Image m_lockDn;
	private Image m_keyUp;
	private Image m_unencUp;
	private Image m_encDn;

	/**
	 * Suffixes, in IMAGE_* order, appended to Statics.CONTROLS[i] to form the applet parameter
	 * names that can override each default image path.
	 */
	private static final String[] m_state = {
		"Disabled",
		"Enabled",
		"Active",
		"Transmit"
	};
	/**
	 * Default image file names, relative to m_tempDir, one row per control index and one column
	 * per IMAGE_* state. The polling row's Enabled and Active images are reused for the yes and no
	 * replies. The whiteboard row's Active image marks a peer that hosts the transferred viewport.
	 */
	private static final String[][] m_defaultUrl = {
		{	// Flag Raised
			"spacer.gif",
			"flag_raised.gif",
			null,
			null
		},
		{	// KeyboardChat
			"spacer.gif",
			"keyboard_chat.gif",
			null,
			"chatactive.gif"
		},
		{	// Audio
			"spacer.gif",
			"voice_chat.gif",
			"micapplet.gif",
			"micactive.gif"
		},
		{	// Viewport
			"spacer.gif",
			"viewport_icon.gif",
			"viewport_enabled.gif",
			null
		},
		{	// RemoteControl
			null,
			null,
			null,
			null
		},
		{	// CoBrowse
			"spacer.gif",
			"cobrowse.gif",
			null,
			null
		},
		{
			null,
			null,
			null,
			null
		},
		{
			null,
			null,
			null,
			null
		},
		{
			null,
			null,
			null,
			null
		},
		{
			null,
			null,
			null,
			null
		},
		{	// Video
			"spacer.gif",
			"tvapplet.gif",
			"videoapplet.gif",
			null
		},
		{
			null,
			null,
			null,
			null
		},
		{
			null,
			null,
			null,
			null
		},
		{
			null,
			null,
			null,
			null
		},
		{	// Polling
			"spacer.gif",
			"yes.gif",
			"no.gif",
			null
		},
		{	// WhiteBoard
			"spacer.gif",
			"pencil.gif",
			"garrow.gif",
			null
		},
		{
			null,
			null,
			null,
			null
		}
	};
	/**
	 * Whiteboard icons selected by the number that whiteboardChange receives, so that number must
	 * lie in 0 to 7.
	 */
	private Image[] m_whiteboardImage = new Image[8];
	/**
	 * setDisplay prefixes these names with m_tempDir in place, so the array holds full paths only
	 * after its initial call.
	 */
	private String[] m_whiteboardUrl = {
		"pencil_white.gif",
		"pencil_black.gif",
		"pencil_red.gif",
		"pencil_yellow.gif",
		"pencil_green.gif",
		"pencil_ltblue.gif",
		"pencil_blue.gif",
		"pencil_pink.gif"
	};
	/**
	 * Column indexes into m_image and m_url, matching the order of m_state.
	 */
	private static final int IMAGE_DISABLED = 0;
	private static final int IMAGE_ENABLED = 1;
	private static final int IMAGE_ACTIVE = 2;
	private static final int IMAGE_TRANSMIT = 3;
	private static final int IMAGE_STATES = 4;
	// Icon positions within each list item
	private static final int FLAG_ICON = 0;
	/**
	 * Slot positions in a list item's image row. buildMenu reassigns them and the two counts below
	 * for each mode, so that each enabled feature takes the next slot after the flag.
	 */
	private int CHAT_ICON = 1;
	private int RC_ICON = 2;
	private int WHITEBOARD_ICON = 3;
	private int VOICE_ICON = 4;
	private int VIDEO_ICON = 5;
	private int COBROWSE_ICON = 6;
	private int HOST_ICONS = 7;
	private int USER_ICONS = 2;
	/**
	 * Toolbar button that every ToolTipThread popup is anchored to. buildToolbar moves it to the
	 * remote control button when the signal button is not shown.
	 */
	private int m_ttIndex = 0;

	/**
	 * Toolbar panel that buildToolbar refills and enableToolbar places above or below the peers
	 * list.
	 */
	private Panel m_toolPanel = new Panel( new GridBagLayout() );
	private ImageButton[] m_button = new ImageButton[BUTTON_TOTAL];
	/**
	 * Indexes into m_button. BUTTON_TOTAL sizes the array, so a new button must be numbered below
	 * BUTTON_PRINT or that constant must move.
	 */
	private static final int BUTTON_SIGNAL = 0;
	private static final int BUTTON_AUDIO = 1;
	private static final int BUTTON_VIDEO = 2;
	private static final int BUTTON_RC = 3;
	private static final int BUTTON_LOCK = 4;
	private static final int BUTTON_WHITEBOARD = 5;
	private static final int BUTTON_CIPHER = 6;
	private static final int BUTTON_YES = 7;
	private static final int BUTTON_NO = 8;
	private static final int BUTTON_PRINT = 9;
	private static final int BUTTON_TOTAL = BUTTON_PRINT + 1;

	// Index 0 holds the toolbar setting, the others the control settings
	private boolean[] m_ctrlEnabled = new boolean[17];
	/**
	 * Container for the peers list and the toolbar; enableToolbar rebuilds it and setDisplay adds
	 * it to m_display.
	 */
	private Panel m_panel = new Panel(new GridBagLayout());
	/**
	 * Compression values taken from the applet parameters (defaults 8, 5 and 2). compressionLevel
	 * maps the three radio items to these values.
	 */
	private int m_highCompression;
	private int m_mediumCompression;
	private int m_lowCompression;
	/**
	 * Prefix of every image path, obtained from ConnectionManager command 133 in init, so it must
	 * be read before setDisplay runs.
	 */
	private String m_tempDir;
	private String m_hidePrefix;	// Hide peers whose names start with this prefix
	private boolean m_topBar;		// If true, put toolbar above items rather than below items
	private boolean m_signalButton;
	private boolean m_audioControl;
	private boolean m_videoControl;
	private boolean m_feedbackButton;
	private boolean m_toolbarOption;
	private boolean m_printButton;
	/**
	 * Worker threads. The stats thread serves PERFORMANCE and CACHE_LEVELS, the response thread
	 * serves RESPONSE, and the icon thread receives the CHAT_INFO, VOICE_INFO and AUDIO stop
	 * updates. displayChanged aborts whichever of the first two the chosen mode does not need.
	 */
	private WorkerThread m_statsThread;
	private WorkerThread m_respThread;
	private WorkerThread m_iconThread;
	/**
	 * Set at the end of run. Until then, peers added by message 3000 do not start their worker,
	 * and signal and pause messages refresh nothing.
	 */
	private boolean m_loaded;
	/**
	 * Never reassigned in this class, so run always asks the AppletManager for the local
	 * properties instead of sending ConnectionManager command 114.
	 */
	private boolean m_loadedFromStub = true;
	private boolean m_verbose;
	private boolean m_debug;

	// Imported from dorlatro.connection.MessageListener
	public void messageReceived(Connection connection, Object message) {
		// Dispatches on the request code of the incoming Message. Peer-specific cases look the
		// peer up by the lookup name in strings[0] and do nothing further when no list item
		// matches. Several cases also forward the message to AppletManager command 4.
		Message msg = (Message)message;
		int request = msg.getRequest();

		switch (request) {
	    	// New node: adds it to the end of the list and, once loading has finished, starts the
	    	// worker the new PeerData carries.
	    	case 3000: {
	    		PeerData data = addPeer(Messages.unmarshallNodeUpdate(msg), false);
	    		if (m_loaded) data.worker.start();
	    		ClassRegistry.doCommand("AppletManager", 4, msg);
	    		break;
	    	}
	    	// Node update: refreshes the peer's PeerData from the message and recolours its entry
	    	// with the colour that update chose.
	    	case 3001: {
	    		String[] strings = Messages.unmarshallNodeUpdate(msg);
	    		ListItem item = m_peersList.getLastItemAt(-1, strings[0]);
	    		if (item != null) {
					PeerData data = (PeerData)item.data;
			    	data.update(m_host, strings, m_ctrlEnabled, m_containerForeground);
					m_peersList.setLastColorAt(-1, strings[0], data.color);
	    		}
	    		ClassRegistry.doCommand("AppletManager", 4, msg);
	    		break;
	    	}
	    	case 3004: {
	    		// Node leaving. On the host, when only one remote entry remains (two when the
	    		// local node is listed too), RecorderApplet gets command 106 with false, the
	    		// counterpart of the true that addPeer sends when the first peer arrives. The
	    		// peer's worker is then aborted and replaced with a new one built with the flag
	    		// true.
	    		if (m_host && m_peersList.getItemCount() == (m_showAll ? 2 : 1)) {
			    	ClassRegistry.doCommand("RecorderApplet", 106, new Boolean(false));
			    }
	    		String[] strings = Messages.unmarshallNodeUpdate(msg);
	    		ListItem item = m_peersList.getItemAt(-1, strings[0]);
	    		if (item != null) {
					PeerData data = (PeerData)item.data;
					data.worker.abort();
					data.worker = new WorkerThread(m_host, m_peersList, strings[0], true);
					data.worker.start();
	    		}
	    		ClassRegistry.doCommand("AppletManager", 4, msg);
	    		break;
	    	}
			case 3006: {
				Object[] datum = Messages.unmarshallPingMessage(msg);
				// Element [0][2] of the timing table decides the path: zero sends the message back
				// through ConnectionManager command 104, and anything else hands the data to the
				// response-time thread if one is running.
				if (((long[][])datum[1])[0][2] == 0L) {
					// echo one more time
	    			ClassRegistry.doCommand("ConnectionManager", 104, msg);
				} else if (m_respThread != null) {
					m_respThread.setResponseData(datum, true);
				}
				break;
			}
			case 3007: {
				String[] strings = Messages.unmarshallSignalRequest(msg);
				ListItem item = m_peersList.getItemAt(-1, strings[0]);
				// Maps the signal word to a feedback code: Hand to FLAGGED, Yes to REPLIED_YES, No
				// to REPLIED_NO, anything else to CLEAR_FEEDBACK. It is applied with state false,
				// so a host sees the mark raised and a user sees it cleared. The list beeps and
				// redraws only when stateChanged reports a change after loading. Example: a host
				// gets Hand for an unflagged peer; stateChanged toggles flagged to true, returns
				// the lookup, and updateDisplay runs.
				if (item != null && stateChanged(item, -1, strings[1].equals("Hand") ?
						FLAGGED : strings[1].equals("Yes") ?
						REPLIED_YES : strings[1].equals("No") ?
						REPLIED_NO : CLEAR_FEEDBACK, false) != null && m_loaded) updateDisplay();
				break;
			}
			// Accepted and ignored, so it is not forwarded.
			case 3014:
				break;
			case 3016:
			case 3017: {
				String[] strings = Messages.unmarshallStrings(msg);
				ListItem item = m_peersList.getLastItemAt(-1, strings[0]);
				if (item == null) break;
				PeerData data = (PeerData)item.data;
				// 3016 and 3017 share one update; the boolean passed tells PeerData which of the
				// two arrived.
				data.update(strings, request == 3017);
				break;
			}
			case 4004:
				// Local node properties: stored as m_props, listed at the top when ShowAll is on,
				// then passed on through the default case below.
				m_props = Messages.unmarshallNodeUpdate(msg);
				if (m_showAll) addPeer(m_props, true);
			// Every unlisted request code is forwarded to the AppletManager. Case order in the
			// source does not matter, except that 4004 falls through into this case.
			default:
				ClassRegistry.doCommand("AppletManager", 4, msg);
				break;
			case 4007: {
				// Filter report: opens one filters window per named peer and reuses an open one.
				// Windows start at the frame's location, the parent's, or 0,0, and each next one
				// is shifted 5 pixels right and down.
				Object[] datum = Messages.unmarshallGetFiltersResponse(msg);
				String[] strings = (String[])datum[0];
				byte[][] bytes = (byte[][])datum[1];
				Point point = m_frame  != null ?
					m_frame.getLocation() :
						getParent()  != null ?
							getParent().getLocation() :
							new Point(0,0);
				for (int i = 0; i < strings.length; i++) {
					ListItem item = m_peersList.getItemAt(-1, strings[i]);
					if (item != null) {
						PeerData data = (PeerData)item.data;
						TextFrame filtersFrame = data.filtersFrame;
						if (filtersFrame == null) {
							filtersFrame = showFilters(item.name, bytes[i], point);
							data.filtersFrame = filtersFrame;
						}
						filtersFrame.show();
						// Stagger them
						point.x += 5;
						point.y += 5;
					}
				}
				break;
			}
			case 4009:
				if (m_statsThread != null) {
					m_statsThread.setResponseData(Messages.unmarshallStatisticsResponse(msg), false);
				}
				break;
			case 4010: {
				// Flush notice: strings[1] gives the origin (0 for the user, any other value for
				// the server) and strings[2] the control index into Formats.controls, or -1 for
				// the queue. For example, origin 0 and control -1 relabel the entry as its name
				// followed by "(FLUSHED USER QUEUE)" in the Strings texts.
				String[] strings = Messages.unmarshallFlushedMessage(msg);
				ListItem item = m_peersList.getItemAt(-1, strings[0]);
				if (item == null) break;
				PeerData data = (PeerData)item.data;
				int control = Integer.parseInt(strings[2]);
				Integer.parseInt(strings[3]);
				int origin = Integer.parseInt(strings[1]);
				String originName = origin == 0 ? Strings.USER : Strings.SERVER;
				String controlName = control == -1 ? Strings.QUEUE : Formats.controls[control];
				m_peersList.setDisplayAt(-1, strings[0],
					new StringBuffer().append(item.name).append("  (").append(Strings.FLUSHED).
					append(" ").append(originName).append(" ").append(controlName).
					append(")").toString());
				break;
			}
			case 4012: {
				// Only supporting Viewport, Voice, Video
				Object[] objects = Messages.unmarshallPauseRequest(msg);
				String[] strings = (String[])objects[0];
				int control = ((Integer)objects[1]).intValue();
				control = control == 3 ? VIEWPORT :
						control == 2 ? AUDIO :
						control == 10 ? VIDEO :
						control == 11 ? AUDIO : -1;
				if (control != -1) {
					ListItem item = m_peersList.getItemAt(-1, strings[0]);
					stateChanged(item, -1, control, false);
					if (m_loaded) updateDisplay();
				}
				break;
			}
			case 6001: {
				// Updates the peer from strings[1] and rebuilds its label with the user-side
				// default string.
				String[] strings = Messages.unmarshallStrings(msg);
				ListItem item = m_peersList.getLastItemAt(-1, strings[0]);
				if (item == null) break;
				PeerData data = (PeerData)item.data;
				data.update(strings[1]);
				m_peersList.setDisplayAt(-1, strings[0], new StringBuffer().append(item.name)
							.append(data.defaultString(false)).toString());
				break;
			}
		}
	}
	/**
	 * Asks AppletManager command 1 whether the named applet is active. When it is not and a
	 * tooltip is wanted, shows TOOLTIP_INACTIVE on the current tooltip button.
	 */
	private boolean isControlActive(String appletName, boolean showTooltip) {
		boolean rc = ClassRegistry.doBooleanCommand("AppletManager", 1, appletName, false);
		if (rc == false && showTooltip)
			new ToolTipThread(m_button[m_ttIndex], Strings.TOOLTIP_INACTIVE, 18);
		return rc;
	}
	/**
	 * The value "69" turns the peer's whiteboard icon off; any other value must parse to an index
	 * into m_whiteboardImage. Only a user records the change in PeerData; a host only changes the
	 * icon.
	 */
	private void whiteboardChange(String lookupName, String strImage) {
		ListItem item = m_peersList.getItemAt(-1, lookupName);
		if (item != null) {
			boolean enabled = !strImage.equals("69");
			if (!m_host) ((PeerData)item.data).controls[WHITEBOARD] = enabled;
			item.images.setElementAt(enabled ? m_whiteboardImage[
				Integer.parseInt(strImage)] : m_image[WHITEBOARD][IMAGE_DISABLED], WHITEBOARD_ICON);
			m_peersList.flush();
		}
	}
	/**
	 * Picks the level in this order: the menu item that fired, the value given, then medium. It
	 * then checks each radio item whose value equals the result. Example: an event from
	 * LOW_COMPRESSION gives m_lowCompression (2 by default) and leaves only LOW checked. A value
	 * matching none of the three leaves all unchecked.
	 */
	private Integer compressionLevel(ItemEvent ie, Integer val) {
		int value = val != null ? val.intValue() : m_mediumCompression;
		if (ie != null) {
			value = ie.getSource() == m_menu[HIGH_COMPRESSION] ? m_highCompression :
					ie.getSource() == m_menu[LOW_COMPRESSION] ? m_lowCompression : m_mediumCompression;
		}
		((CheckboxMenuItem)m_menu[HIGH_COMPRESSION]).setState(value == m_highCompression);
		((CheckboxMenuItem)m_menu[MEDIUM_COMPRESSION]).setState(value == m_mediumCompression);
		((CheckboxMenuItem)m_menu[LOW_COMPRESSION]).setState(value == m_lowCompression);
		return new Integer(value);
	}
	/**
	 * Builds a 350 by 350 window, not yet shown, titled with the peer name and listing the filter
	 * bytes as formatted by Formats.filters in a monospaced font.
	 */
	private TextFrame showFilters(String name, byte[] bytes, Point point) {
		TextFrame filtersFrame = new TextFrame(this,
			new StringBuffer(Strings.FILTERS).append(": ").append(name).toString(),
			Formats.filters(bytes),
			m_containerBackground,
			m_containerForeground,
			new Font("Monospaced", Font.PLAIN, 12));
		filtersFrame.setLocation(point);
		filtersFrame.setSize(350, 350);
		return filtersFrame;
	}
	/**
	 * Acts only for VIEWPORT. Collects the list indexes of every peer that is not a host and
	 * applies the viewport state to them: request 0 means on and goes to ConnectionManager 107,
	 * any other request means off and goes to 106. Does nothing when no such peer exists.
	 */
	private void filterUsers(int control, int request) {
		if (control == VIEWPORT) {
			int found = 0;
			int count = m_peersList.getItemCount();
			int[] indexes = new int[count - 1];
			for (int i = 0; i < count; i++) {
				ListItem item = m_peersList.getItemAt(i, null);
				PeerData data = item == null ? null : (PeerData)item.data;
				if (item != null && !data.host)
					indexes[found++] = i;
			}
			if (found == 0) return;
			Object[] selectionRequest = getSelectionRequest(indexes, VIEWPORT, control, request == 0);
			ClassRegistry.doCommand("ConnectionManager", request == 0 ? 107 : 106, selectionRequest);
		}
	}
	public void mouseReleased(MouseEvent e) {
		// When AppletManager command 114 answers false, the event is consumed and the menu states
		// are left untouched.
		if (ClassRegistry.doBooleanCommand("AppletManager", 114, null, false) == false) {
			e.consume();
			return;
		}
		// Recomputes every menu item's enabled and checked state from the current selection and
		// the other applets' states, so the list's menu reflects them when shown.
		try {
			boolean selected = m_peersList.haveSelection();
			// Items created with the needs-selection flag are greyed out when nothing is selected.
			for (int i = 0; i < m_menu.length; i++) {
				// Items that act on peers need a selection
				if (IndexedMenuItem.needsSelection(m_menu[i]))
					m_menu[i].setEnabled(selected);
			}
			m_menu[DOCK].setEnabled(!m_floatingFrame);

			// Viewer options apply only while the ViewerApplet is active; scaling also requires
			// m_enableScaling and docking requires the Docking parameter.
			boolean isViewerActive = ClassRegistry.doBooleanCommand("AppletManager",
				117, "ViewerApplet", false);
			m_menu[SCALE_FAST].setEnabled(m_enableScaling && isViewerActive);
			m_menu[SCALE_SMOOTH].setEnabled(m_enableScaling && isViewerActive);
			m_menu[DOCK_VIEWER].setEnabled(m_docking && isViewerActive);

			boolean scaledValue = ClassRegistry.doBooleanCommand("ViewerApplet", 102, null, false);
			boolean scaledFast = ClassRegistry.doBooleanCommand("ViewerApplet", 105, null, false);
			((CheckboxMenuItem)m_menu[SCALE_SMOOTH]).setState(scaledValue && scaledFast);
			((CheckboxMenuItem)m_menu[SCALE_FAST]).setState(scaledValue && !scaledFast);

			((CheckboxMenuItem)m_menu[DOCK_VIEWER]).setState(ClassRegistry.doBooleanCommand("ViewerApplet",
				104, null, false));
			boolean viewportActive = ClassRegistry.doBooleanCommand("AppletManager",
				1, "ViewportApplet", false);
			if (m_host) {
				m_menu[SLOW_NODE].setEnabled(viewportActive);
			}
			// Compression items are touched only while the viewport runs. If ViewportApplet
			// command 100 throws or returns null, compressionLevel falls back to medium.
			if (viewportActive) {
				m_menu[HIGH_COMPRESSION].setEnabled(viewportActive);
				m_menu[MEDIUM_COMPRESSION].setEnabled(viewportActive);
				m_menu[LOW_COMPRESSION].setEnabled(viewportActive);
				Integer integer = null;
				try {
					integer = (Integer)ClassRegistry.doCommand("ViewportApplet", 100, null);
				} catch (Exception ex) {
					// The ViewportApplet may not have finished loading
				}
				compressionLevel(null, integer);
			}
			if (selected) {
				int[] selectedIndexes = m_peersList.getSelections();
				// Menu states follow only the first selected peer, even when several are selected.
				PeerData data = (PeerData)m_peersList.getItemAt(selectedIndexes[0], null).data;
				((CheckboxMenuItem)m_menu[CHAT]).setState(data.controls[CHAT]);
				((CheckboxMenuItem)m_menu[POLLING]).setState(data.controls[POLLING]);
				((CheckboxMenuItem)m_menu[DOCMGR]).setState(data.controls[DOCMGR]);
				// RC might be disabled even though the viewport is enabled
				m_menu[RC].setEnabled(viewportActive && data.controls[VIEWPORT] && data.capable[RC]);
				m_menu[WHITEBOARD].setEnabled(viewportActive && data.controls[VIEWPORT] && data.capable[WHITEBOARD]);
				((CheckboxMenuItem)m_menu[VIEWPORT]).setEnabled(!data.host);
				((CheckboxMenuItem)m_menu[VIEWPORT]).setState(data.controls[VIEWPORT]);
				((CheckboxMenuItem)m_menu[RC]).setState(data.controls[RC]);
				((CheckboxMenuItem)m_menu[WHITEBOARD]).setState(data.controls[WHITEBOARD]);
				if (m_host == false) {
					// Signal Menu Option: only for a single selected host
					m_menu[SIGNAL].setEnabled(m_signalButton && data.host &&
						!data.flagged && selectedIndexes.length == 1);
					m_menu[TRANSFER_CONTROL].setEnabled(data.host && selectedIndexes.length == 1);
				} else {
					m_menu[SIGNAL].setEnabled(data.flagged);
					// Menu indexes below 17 correspond to control indexes
					for (int i = 0; i < 17; i++) {
						if (m_menu[i] != null && m_menu[i].isEnabled())
							m_menu[i].setEnabled(data.capable[i]);
					}
					if (!data.capable[AUDIO] && !data.capable[VIDEO]) {
						m_menu[AV_BOTH].setEnabled(false);
						m_menu[AV_NONE].setEnabled(false);
					}
					m_menu[FILTER_VIEWPORT].setEnabled(data.capable[TRANSFER_VIEWPORT]);
					((CheckboxMenuItem)m_menu[COBROWSE]).setState(data.controls[COBROWSE]);
					// BROADCAST_AUDIO, BROADCAST_VIDEO
					int mediaState = data.controls[AUDIO] && data.controls[VIDEO] ? AV_BOTH :
							!data.controls[AUDIO] && !data.controls[VIDEO] ? AV_NONE :
							data.controls[AUDIO] ? AUDIO : VIDEO;
					((CheckboxMenuItem)m_menu[AUDIO]).setState(mediaState == AUDIO);
					((CheckboxMenuItem)m_menu[VIDEO]).setState(mediaState == VIDEO);
					((CheckboxMenuItem)m_menu[AV_BOTH]).setState(mediaState == AV_BOTH);
					((CheckboxMenuItem)m_menu[AV_NONE]).setState(mediaState == AV_NONE);
					// Same reduction for the peer's talk and camera flags into TALK, CAMERA,
					// MC_BOTH or MC_NONE.
					mediaState = data.talk && data.camera ? MC_BOTH :
							!data.talk && !data.camera ? MC_NONE :
							data.talk ? TALK : CAMERA;
					((CheckboxMenuItem)m_menu[TALK]).setState(mediaState == TALK);
					((CheckboxMenuItem)m_menu[CAMERA]).setState(mediaState == CAMERA);
					((CheckboxMenuItem)m_menu[MC_BOTH]).setState(mediaState == MC_BOTH);
					((CheckboxMenuItem)m_menu[MC_NONE]).setState(mediaState == MC_NONE);
					((CheckboxMenuItem)m_menu[TRANSFER_VIEWPORT]).setState(data.viewportHost && !data.filter);
					((CheckboxMenuItem)m_menu[FILTER_VIEWPORT]).setState(data.viewportHost && data.filter);
					// TALK, MIC: Availability
					boolean voiceActive = ClassRegistry.doBooleanCommand("AppletManager",
						1, "VoiceApplet", false);
					// Talk needs the local VoiceApplet and the peer's audio. An active VideoApplet
					// re-enables MC_NONE and TALK below, whatever the voice state.
					m_menu[TALK].setEnabled(voiceActive && data.controls[AUDIO]);
					m_menu[MC_NONE].setEnabled(voiceActive);
					// CAMERA, MIC: Availability
					boolean videoActive = ClassRegistry.doBooleanCommand("AppletManager",
						1, "VideoApplet", false);
					m_menu[CAMERA].setEnabled(videoActive && data.controls[VIDEO]);
					m_menu[MC_BOTH].setEnabled(videoActive);
					if (videoActive) {
						m_menu[MC_NONE].setEnabled(true);
						m_menu[TALK].setEnabled(data.controls[AUDIO]);
					}
					// With a single selection, transfer of control depends on the peer's node type
					// and capability. With several selected, transfer, filter and remote control
					// are all disabled.
					if (selectedIndexes.length == 1) {
						m_menu[TRANSFER_CONTROL].setEnabled(Messages.isNodeType(
							data.properties, "WebDemo") && data.capable[TRANSFER_CONTROL]);
					} else {
						m_menu[TRANSFER_VIEWPORT].setEnabled(false);
						m_menu[FILTER_VIEWPORT].setEnabled(false);
						m_menu[TRANSFER_CONTROL].setEnabled(false);
						m_menu[RC].setEnabled(false);
					}
				}
			}
		} catch (Exception ex) {
			Utilities.exceptionHandler(ex);
		}
	}
	public void itemStateChanged(ItemEvent e) {
		// Handles checkbox menu toggles only. The item's own index decides the action, and the
		// list is redrawn after every handled case.
		if (!(e.getSource() instanceof MenuItem)) return;
		try {
			int sx = IndexedMenuItem.getIndex(e.getSource());
			switch (sx) {
				case CHAT:
				case POLLING:
				case DOCMGR: {
					int[] indexes = m_peersList.getSelections();
					String[] lookupNames = new String[indexes.length];
					boolean state = ((CheckboxMenuItem)m_menu[sx]).getState();
					// Options are sent as a 68-byte row per selected peer, filled with 120 except
					// the toggled control's byte, which is 1 or 0. Example: enabling POLLING for
					// two peers sends two rows with byte 14 set to 1. A lookup name stays null
					// when stateChanged refused that peer. Slots 2 and 3 of args stay null.
					byte[][] bytes = new byte[indexes.length][68];
					// All options are sent at once; the unchanged ones keep their value
					for (int i = 0; i < bytes.length; i++)
						for (int j = 0; j < 68; j++)
							bytes[i][j] = 120;
					int control = sx;
					for (int i = 0; i < indexes.length; i++) {
						lookupNames[i] = stateChanged(null, indexes[i], sx, state);
						bytes[i][control] = (byte)(state ? 1 : 0);
					}
					Object[] args = new Object[4];
					args[0] = lookupNames;
					args[1] = bytes;
					ClassRegistry.doCommand("ConnectionManager", 112, args);
					break;
				}
				case AUDIO:
					// With video enabled, AUDIO behaves as one of the four broadcast radio items.
					// Without video it falls into the plain request below.
					if (m_ctrlEnabled[VIDEO]) {
						avStateChanged(sx);
						break;
					}
					// Without video, audio is a plain control request
				case VIEWPORT:
				case COBROWSE: {
					// The request's Boolean state chooses ConnectionManager command 107 for on and
					// 106 for off.
					Object[] request = getSelectionRequest(e);
					ClassRegistry.doCommand("ConnectionManager",
						((Boolean)request[1]).booleanValue() ? 107 : 106, request);
					break;
				}
				case TALK:
					// With video enabled, TALK is one of the four enable radio items. Otherwise it
					// falls into the RC request, sent to ConnectionManager 105.
					if (m_ctrlEnabled[VIDEO]) {
						mcStateChanged(sx);
						break;
					}
				case RC:
					ClassRegistry.doCommand("ConnectionManager", 105, getSelectionRequest(e));
					break;
				case TRANSFER_VIEWPORT:
				case FILTER_VIEWPORT: {
					// Resets any pending transfer, then, when turning on: if the local viewport
					// runs it is told to stop (ViewportApplet 15) and the viewer is requested
					// (AppletManager 109). Otherwise any peer already hosting the viewport is
					// stopped first. While the local viewer is still active, the Start or Stop
					// message waits in m_transferObject until CONTROL_STOPPING, and otherwise it
					// is sent at once. Building the selection request also updates the peers'
					// icons.
					boolean filterViewport = sx == FILTER_VIEWPORT;
					m_transferActive = false;
					m_transferObject = null;
					boolean state = ((CheckboxMenuItem)m_menu[sx]).getState();
					if (state) {
						if (ClassRegistry.doBooleanCommand("AppletManager",
							1, "ViewportApplet", false)) {
							ClassRegistry.doCommand("ViewportApplet", 15, null);
							ClassRegistry.doCommand("AppletManager", 109, "ViewerApplet");
						} else {
							m_transferActive = ClassRegistry.doBooleanCommand("AppletManager",
								1, "ViewerApplet", false);
							controlChanging(VIEWPORT);
						}
					}
					Message msg = Messages.marshallDistributeRequest(
						(String[])getSelectionRequest(e)[0],
						Messages.marshallControlCommand("ViewportApplet", state ? "Start" : "Stop",
							filterViewport ? "Filter" : null));
					if (m_transferActive) m_transferObject = msg;
					else m_connection.send(msg);
					break;
				}
				case VIDEO:
				case AV_BOTH:
				case AV_NONE:
					avStateChanged(sx);
					break;
				case WHITEBOARD:
					ClassRegistry.doCommand("ConnectionManager", 105, getSelectionRequest(e));
					break;
				case TOOLBAR:
					enableToolbar(((CheckboxMenuItem)m_menu[sx]).getState(), m_topBar);
					break;
				case LOCK_SESSION:
					lockSession(((CheckboxMenuItem)m_menu[LOCK_SESSION]).getState());
					break;
				case SCALE_FAST:
				case SCALE_SMOOTH: {
					// The two scale items act as a pair that can both be off: checking one
					// unchecks the other. ViewerApplet 101 then gets {either checked, true, smooth
					// checked}.
					int sm = sx == SCALE_FAST ? SCALE_SMOOTH : SCALE_FAST;
					if (((CheckboxMenuItem)m_menu[sx]).getState())
						((CheckboxMenuItem)m_menu[sm]).setState(false);
					Object[] args = new Object[3];
					args[0] = new Boolean(((CheckboxMenuItem)m_menu[sx]).getState() ||
						((CheckboxMenuItem)m_menu[sm]).getState());
					args[1] = new Boolean(true);
					args[2] = new Boolean(((CheckboxMenuItem)m_menu[SCALE_SMOOTH]).getState());
					ClassRegistry.doCommand("ViewerApplet", 101, args);
					break;
				}
				case HIGH_COMPRESSION:
				case MEDIUM_COMPRESSION:
				case LOW_COMPRESSION:
					ClassRegistry.doCommand("ViewportApplet", 101, compressionLevel(e, null));
					break;
				case CAMERA:
				case MC_BOTH:
				case MC_NONE:
					mcStateChanged(sx);
					break;
				case PERFORMANCE:
				case CACHE_LEVELS:
				case RESPONSE:
				case RESOLUTION:
				case SLOW_NODE:
					// All display modes go through displayChanged, which also resets the radio
					// checks.
					displayChanged(sx);
					break;
				case CIPHER:
					setEncryptState(((CheckboxMenuItem)m_menu[CIPHER]).getState());
					break;
				case DOCK_VIEWER:
					ClassRegistry.doCommand("ViewerApplet", 103,
						new Boolean(((CheckboxMenuItem)m_menu[DOCK_VIEWER]).getState()));
					break;
				default:
					System.out.println("UNKNOWN itemStateChanged:"+e);
					break;
			}
			m_peersList.flush();
		} catch (Exception ex) {
			Utilities.exceptionHandler(ex);
		}
	}
	private String stateChanged(ListItem item, int index, int control, boolean state) {
		// Resolves the item from the index when none is given. A peer lacking the capability for a
		// control below 17 is left unchanged, with a tooltip only when enabling. The return value
		// is the peer's lookup name, or null when nothing was applied, which callers use to leave
		// that peer out of a request. Callers must flush the list to show icon changes.
		if (item == null && index != -1) item = m_peersList.getItemAt(index, null);
		PeerData data = null;
		if (item == null) {
			control = -1;
		} else {
			data = (PeerData)item.data;
			// Controls the peer isn't capable of are ignored
			if (control < 17 && data.capable[control] == false) {
				if (state) new ToolTipThread(m_button[m_ttIndex],
					Strings.TOOLTIP_DISABLED, 18);
				control = -1;
				item = null;
			}
		}
		switch (control) {
			case CHAT:
				// Chat sets its icon and then falls through to store the flag like polling and
				// document manager.
				item.images.setElementAt(m_image[CHAT][state ? IMAGE_ENABLED : IMAGE_DISABLED], CHAT_ICON);
			case POLLING:
			case DOCMGR:
				data.controls[control] = state;
				break;
			case AUDIO:
				// Turning audio off also clears talk and unchecks TALK, so the voice icon drops to
				// disabled rather than staying active.
				data.controls[control] = state;
				if (state == false) {
					data.talk = state;
					((CheckboxMenuItem)m_menu[TALK]).setState(data.talk);
				}
				item.images.setElementAt(m_image[VOICE][data.talk ? IMAGE_ACTIVE :
					data.controls[control] ? IMAGE_ENABLED : IMAGE_DISABLED], VOICE_ICON);
				break;
			case VIEWPORT:
				// Turning the viewport off also clears remote control and whiteboard. If this peer
				// hosted the viewport, controlChanging stops it, which calls back here with
				// TRANSFER_VIEWPORT; otherwise only the whiteboard icon is reset.
				data.controls[control] = state;
				if (state == false) {
					data.controls[WHITEBOARD] = data.controls[RC] = false;
					((CheckboxMenuItem)m_menu[RC]).setState(false);
					((CheckboxMenuItem)m_menu[WHITEBOARD]).setState(false);
					((CheckboxMenuItem)m_menu[TRANSFER_VIEWPORT]).setState(false);
					((CheckboxMenuItem)m_menu[FILTER_VIEWPORT]).setState(false);
					if (data.viewportHost == true) {
						controlChanging(control);
					} else {
						item.images.setElementAt(m_image[WHITEBOARD][IMAGE_DISABLED], WHITEBOARD_ICON);
					}
				}
				item.images.setElementAt(m_image[VIEWPORT][data.controls[RC] ? IMAGE_ACTIVE :
					data.controls[VIEWPORT] ? IMAGE_ENABLED : IMAGE_DISABLED], RC_ICON);
				break;
			case RC:
				// Remote control can be on only while the peer's viewport is on; otherwise it is
				// forced off whatever was asked.
				data.controls[control] = data.controls[VIEWPORT] ? state : false;
				item.images.setElementAt(m_image[VIEWPORT][data.controls[RC] ? IMAGE_ACTIVE :
					data.controls[VIEWPORT] ? IMAGE_ENABLED : IMAGE_DISABLED], RC_ICON);
				break;
			case COBROWSE:
				data.controls[control] = state;
				item.images.setElementAt(m_image[COBROWSE][state ? IMAGE_ENABLED : IMAGE_DISABLED], COBROWSE_ICON);
				break;
			case FILTER_VIEWPORT:
				// Filtering sets its flag and falls through to the transfer case. Turning either
				// off also clears filter, so the filter flag is never left set without the
				// transfer.
				data.filter = state;
			case TRANSFER_VIEWPORT:
				data.viewportHost = state;
				item.images.setElementAt(m_image[WHITEBOARD][data.viewportHost ? IMAGE_ACTIVE : IMAGE_DISABLED],
					WHITEBOARD_ICON);
				if (state == false) data.filter = state;
				break;
			case VIDEO:
				// Turning video off also clears camera and unchecks CAMERA, mirroring the audio
				// case.
				data.controls[control] = state;
				if (state == false) {
					data.camera = state;
					((CheckboxMenuItem)m_menu[CAMERA]).setState(data.camera);
				}
				item.images.setElementAt(m_image[VIDEO][data.camera ? IMAGE_ACTIVE :
					data.controls[control] ? IMAGE_ENABLED : IMAGE_DISABLED], VIDEO_ICON);
				break;
			case WHITEBOARD:
				data.controls[control] = state;
				item.images.setElementAt(m_image[control][data.viewportHost ? IMAGE_ACTIVE :
					data.controls[control] ? IMAGE_ENABLED : IMAGE_DISABLED], WHITEBOARD_ICON);
				break;
			case TALK:
				// Talk and camera can be on only while the peer's audio or video control is on.
				data.talk = data.controls[AUDIO] ? state : false;
				item.images.setElementAt(m_image[VOICE][data.talk ? IMAGE_ACTIVE :
					data.controls[AUDIO] ? IMAGE_ENABLED : IMAGE_DISABLED], VOICE_ICON);
				break;
			case CAMERA:
				data.camera = data.controls[VIDEO] ? state : false;
				item.images.setElementAt(m_image[VIDEO][data.camera ? IMAGE_ACTIVE :
					data.controls[VIDEO] ? IMAGE_ENABLED : IMAGE_DISABLED], VIDEO_ICON);
				break;
			case FLAGGED:
				// Nothing changes, and null is returned, when the request is already satisfied:
				// state false with a host whose peer is flagged, or a user whose host is not
				// flagged, or state true from a host on an unflagged peer. Otherwise the flag
				// toggles. Example: a user raising a hand (state true) on an unflagged host
				// toggles flagged to true and shows the raised flag image.
				if ((state == false && ((m_host && data.flagged == true) ||
					(m_host == false && data.flagged == false)))
					|| (state == true && m_host && data.flagged == false)) {
					item = null;
				} else {
					data.flagged = !data.flagged;
					item.images.setElementAt(
						data.flagged ? m_image[FLAG_ICON][1] :
						m_image[FLAG_ICON][0], 0);
				}
				break;
			case REPLIED_YES:
			case REPLIED_NO:
				// Same rule as the flag, for replies. A new reply shows the polling Enabled image
				// for yes and the Active image for no; clearing it shows the Disabled flag image.
				if ((state == false && ((m_host && data.replied == true) ||
					(m_host == false && data.replied == false)))
					|| (state == true && m_host && data.replied == false)) {
					item = null;
				} else {
					data.replied = !data.replied;
					item.images.setElementAt(
						!data.replied ? m_image[FLAG_ICON][0] :
						control == REPLIED_YES ? m_image[POLLING][IMAGE_ENABLED] :
						m_image[POLLING][IMAGE_ACTIVE],0);
				}
				break;
			case CLEAR_FEEDBACK:
				// Clears both marks and resets slot 0. Null is returned when neither was set, so
				// signalUsers sends nothing for that peer.
				if (data.flagged || data.replied) {
					data.replied = false;
					data.flagged = false;
					item.images.setElementAt(m_image[FLAG_ICON][0], 0);
				} else item = null;
				break;
			default:
				break;
		}
		return item == null ? null : item.lookup;
	}
	public void windowClosing(WindowEvent e) {
		try {
			// The main frame closes through the superclass. Any other window is a peer's filters
			// or properties window; dropping its reference makes the next request build a new one.
			if (e.getWindow() == m_frame) {
				super.windowClosing(e);
			} else {
				for (int i = 0; i < m_peersList.getItemCount(); i++) {
					ListItem item = m_peersList.getItemAt(i, null);
					PeerData data = (PeerData)item.data;
					if (e.getWindow() == data.filtersFrame) {
						data.filtersFrame = null;
					} else if (e.getWindow() == data.propsFrame) {
						data.propsFrame = null;
					}
				}
			}
		} catch (Exception ex) {
			Utilities.exceptionHandler(ex);
		}
	}
	private void avStateChanged(int sx) {
		// The four broadcast items act as radio buttons: unchecking one re-checks it. Checking one
		// sets all four, then sends separate AUDIO and VIDEO requests built from the new checkbox
		// states. Example: AV_NONE unchecks AUDIO and VIDEO, so both requests go to
		// ConnectionManager 106.
		boolean state = ((CheckboxMenuItem)m_menu[sx]).getState();
		if (state == false) {
			((CheckboxMenuItem)m_menu[sx]).setState(!state);
		} else {
			((CheckboxMenuItem)m_menu[AUDIO]).setState(sx == AUDIO || sx == AV_BOTH);
			((CheckboxMenuItem)m_menu[VIDEO]).setState(sx == VIDEO || sx == AV_BOTH);
			((CheckboxMenuItem)m_menu[AV_BOTH]).setState(sx == AV_BOTH);
			((CheckboxMenuItem)m_menu[AV_NONE]).setState(sx == AV_NONE);
			Object[] request = getSelectionRequest(AUDIO, AUDIO);
			ClassRegistry.doCommand("ConnectionManager",
				((Boolean)request[1]).booleanValue() ? 107 : 106, request);
			request = getSelectionRequest(VIDEO, VIDEO);
			ClassRegistry.doCommand("ConnectionManager",
				((Boolean)request[1]).booleanValue() ? 107 : 106, request);
		}
	}
	private void displayFrame() {
		displayFrame(false);
	}
	protected void displayFrame(boolean forceful) {
		// Shows the frame only once run has obtained a connection.
		if (m_connection != null) super.displayFrame(forceful);
	}
	private void mcStateChanged(int sx) {
		// Radio behaviour for the four enable items: unchecking re-checks, and checking applies
		// the choice.
		boolean state = ((CheckboxMenuItem)m_menu[sx]).getState();
		if (state == false) {
			((CheckboxMenuItem)m_menu[sx]).setState(!state);
		} else {
			mcStateChanged(sx, null);
		}
	}
	private void mcStateChanged(int sx, Object request) {
		((CheckboxMenuItem)m_menu[TALK]).setState(sx == TALK || sx == MC_BOTH);
		((CheckboxMenuItem)m_menu[CAMERA]).setState(sx == CAMERA || sx == MC_BOTH);
		((CheckboxMenuItem)m_menu[MC_BOTH]).setState(sx == MC_BOTH);
		((CheckboxMenuItem)m_menu[MC_NONE]).setState(sx == MC_NONE);
		ClassRegistry.doCommand("ConnectionManager", 105, getSelectionRequest(TALK, AUDIO));
		ClassRegistry.doCommand("ConnectionManager", 105, getSelectionRequest(CAMERA, VIDEO));
	}
	protected void toggleDocking() {
		// Components are taken out of the current container before the superclass moves the
		// applet, then re-added by setDisplay. The menu label then offers the opposite of the new
		// state.
		Component[] components = Utilities.removeAll(m_frame != null ? m_frame : this);
		super.toggleDocking();
		m_menu[DOCK].setLabel(m_frame != null ? Strings.DOCK : Strings.UNDOCK);
		setDisplay(false, components);
	}
	private Object[] applyControlRequest(final int val, final boolean start) {
		Object[] request = null;
		// Only for VIEWPORT with a non-empty list: turns remote control off for every peer and
		// returns {lookup names, start, VIEWPORT, null}. Otherwise returns null, which command 12
		// uses to skip sending.
		if (m_peersList.getItemCount() != 0 && val == VIEWPORT) {
			String[] lookupNames = new String[m_peersList.getItemCount()];
			for (int i = 0; i < m_peersList.getItemCount(); i++) {
				lookupNames[i] = stateChanged(null, i, RC, false);
			}
			request = new Object[4];
			request[0] = lookupNames;
			request[2] = new Integer(val);
			request[1] = new Boolean(start);
			m_peersList.flush();
		}
		return request;
	}
	private void buildToolbar(boolean viewport) {
		// The panel is hidden while its contents are rebuilt. Buttons take fixed-size cells in one
		// row and a trailing label with all the weight pushes them left.
		// GridBagConstraints.RELATIVE marks a cell as the second to last in its row.
		GridBagConstraints gbc = new GridBagConstraints();
		m_toolPanel.setVisible(false);
		m_toolPanel.removeAll();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0,2,2,2);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weighty = 0.0;
		gbc.weightx = 0.0;
		// The yes and no reply buttons appear only for users, and only with the FeedbackButton
		// parameter.
		boolean feedback = m_feedbackButton && !m_host;
		gbc.gridwidth = !viewport && !feedback ? GridBagConstraints.RELATIVE : 1;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		m_button[BUTTON_SIGNAL].setToolTip(m_host ? Strings.TOOLTIP_ACKNOWLEDGE : Strings.TOOLTIP_SIGNAL);
		if (m_signalButton) {
			m_toolPanel.add(m_button[BUTTON_SIGNAL], gbc);
		} else {
			// Without the signal button, tooltips anchor to the remote control button, since the
			// signal button is not in the panel.
			m_ttIndex = BUTTON_RC;
		}
		if (feedback) {
			m_toolPanel.add(m_button[BUTTON_YES], gbc);
			if (!viewport && !m_printButton) gbc.gridwidth = GridBagConstraints.RELATIVE;
			m_toolPanel.add(m_button[BUTTON_NO], gbc);
		}
		if (viewport && m_ctrlEnabled[RC]) m_toolPanel.add(m_button[BUTTON_RC], gbc);
		if (viewport && m_ctrlEnabled[WHITEBOARD]) m_toolPanel.add(m_button[BUTTON_WHITEBOARD], gbc);
		if (m_audioControl && m_host && (m_ctrlEnabled[AUDIO] || m_ctrlEnabled[VIDEO]))
			m_toolPanel.add(m_button[BUTTON_AUDIO], gbc);
		if (m_videoControl && m_host && m_ctrlEnabled[VIDEO]) m_toolPanel.add(m_button[BUTTON_VIDEO], gbc);
		if (m_printButton) {
			if (!m_host) gbc.gridwidth = GridBagConstraints.RELATIVE;
			m_toolPanel.add(m_button[BUTTON_PRINT], gbc);
		}
		// On the host a blank label separates the lock and cipher buttons from the rest.
		if (m_host) {
			m_toolPanel.add(new Label(""), gbc);
			m_toolPanel.add(m_button[BUTTON_LOCK], gbc);
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			m_toolPanel.add(m_button[BUTTON_CIPHER], gbc);
		}
		// Filler to keep the buttons to the left
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		m_toolPanel.add(new Label(""), gbc);
		m_toolPanel.setVisible(true);
		// Reads the TOOLBAR menu item, so m_menu must be built before the toolbar.
		Utilities.validate(m_toolPanel, m_ctrlEnabled[0] && ((CheckboxMenuItem)m_menu[TOOLBAR]).getState());
	}
	public void actionPerformed(ActionEvent e) {
		if (!(e.getSource() instanceof MenuItem)) {
			// Toolbar buttons are handled by dispatchToolBar; other non-menu sources are ignored.
			if (e.getSource() instanceof ImageButton) dispatchToolBar(e);
			return;
		}
		try {
			int sx = IndexedMenuItem.getIndex(e.getSource());
			int[] indexes = m_peersList.getSelections();
			switch (sx) {
				case TRANSFER_CONTROL: {
					// Hands host control to the first selected peer. The names of the active
					// applets among m_appletList are collected, m_host is flipped, and the same
					// array is sent twice: command 117 with the local role and 116 with the peer's
					// role and properties. Example: chat and voice active give count 2, an 8-slot
					// array, and applet names in slots 6 and 7. Slot 1 stays null.
					int count = 0;
					String[] applets = new String[m_appletList.length];
					for (int i = 0; i < applets.length; i++) {
						if (ClassRegistry.doBooleanCommand("AppletManager", 1, m_appletList[i], false))
							applets[count++] = m_appletList[i];
					}
					m_host = !m_host;
					String[] args = new String[6 + count];
					String[] properties = ((PeerData)m_peersList.getItemAt(indexes[0], null).data).properties;
					args[0] = m_host ? "Host" : "User";
					args[2] = m_host ? m_props[0] : properties[0];
					args[3] = m_props[1];
					args[4] = m_props[2];
					ClassRegistry.doCommand("ConnectionManager", 117, args);
					args[0] = m_host ? "User" : "Host";
					args[2] = properties[0];
					args[3] = properties[1];
					args[4] = properties[2];
					args[5] = m_host ? m_props[0] : properties[0];
					for (int i = 0; i < count; i++) {
						args[6 + i] = applets[i];
					}
					ClassRegistry.doCommand("ConnectionManager", 116, args);
					break;
				}
				case PROPERTIES: {
					// One properties window per selected peer, reused if it is open, each shifted
					// 5 pixels from the previous.
					Point point = m_frame != null ?
						m_frame.getLocation() :
							getParent() != null ?
								getParent().getLocation() :
								new Point(0,0);
					for (int i = 0; i < indexes.length; i++) {
						PeerData data = (PeerData)m_peersList.getItemAt(indexes[i], null).data;
						TextFrame propsFrame = data.propsFrame;
						if (propsFrame == null) {
							propsFrame = showProperties(data, point);
							data.propsFrame = propsFrame;
						}
						propsFrame.show();
						// Stagger them
						point.x += 5;
						point.y += 5;
					}
					break;
				}
				case FILTERS:
				case TERMINATE: {
					// Sends the selected peers' lookup names to ConnectionManager: 115 to
					// terminate them, 111 to fetch their filters, which come back as message 4007.
					String[] lookupNames = new String[indexes.length];
					for (int i = 0; i < indexes.length; i++) {
						lookupNames[i] = m_peersList.getItemAt(indexes[i], null).lookup;
					}
					ClassRegistry.doCommand("ConnectionManager", sx == TERMINATE ? 115 : 111, lookupNames);
					break;
				}
				case SIGNAL:
					// A host clears the selected peers' feedback; a user raises a hand to the
					// host.
					if (m_host) signalUsers(); else signalHost("Hand");
					break;
				case DOCK:
					toggleDocking();
					break;
				case RECORD_PLAYBACK:
					break;
				case CHAT_CLEAR: {
					// Asks the ConnectionManager to clear chat history. With no peers listed the
					// ChatApplet is cleared directly; otherwise only a tooltip is shown.
					String[] args = new String[2];
					args[0] = "ClearChatHistory";
					ClassRegistry.doCommand("ConnectionManager", 110, args);
					if (m_peersList.getItemCount() == 0) {
						ClassRegistry.doCommand("ChatApplet", 100, null);
						break;
					}
					new ToolTipThread(m_button[m_ttIndex], Strings.TOOLTIP_CHAT_CLEAR, 18);
					break;
				}
				default:
					System.out.println("UNKNOWN actionPerformed:"+e);
					break;
			}
		} catch (Exception ex) {
			Utilities.exceptionHandler(ex);
		}
	}
	public Object doCommand(int command, Object object) {
		// Entry point for ClassRegistry commands. It returns a result only for the query commands
		// and null for the rest.
		Object response = null;
		if (m_verbose) System.out.println(new StringBuffer(
			NAME).append(":").append(command).append(":").append(object).toString());
		switch(command) {
			case 0:
				response = new Boolean(true);
				break;
			case 1:
				response = new Boolean(m_display.isShowing());
				break;
			case 2:
				displayFrame();
				break;
			case 3:
				// Closes the floating frame through windowClosing, then hides the display unless
				// running stand-alone.
				if (m_frame != null) {
					windowClosing(new WindowEvent(m_frame,
						WindowEvent.WINDOW_CLOSING));
				}
				if (!xApplet.standAlone) m_display.setVisible(false);
				break;
			case 4:
				messageReceived(m_connection, object);
				break;
			case 5:
				// Switches between host and user mode: the toolbar, the menu and the icon count
				// are rebuilt. Hosts start in the RESOLUTION display and users in the default one.
				m_host = ((String)object).equals("Host");
				buildToolbar(m_host);
				m_peersList.clearMenu();
				m_peersList.setMenu(buildMenu(m_host));
				m_peersList.setImageCount(m_host ? HOST_ICONS : USER_ICONS);
				displayChanged(m_host ? RESOLUTION : -1);
				break;
			case 6:
				messageError(null, null);
				break;
			case 7:
				break;
			case 8:
				if (object == null) break;
				((Integer)((Object[])object)[2]).intValue();
				break;
			case 9: {
				// A control has stopped. Video clears talk and camera on every peer, the viewport
				// clears remote control and whiteboard, and audio clears talk and resets the voice
				// icon (host) or chat icon (user) through the icon thread.
				if (object == null) break;
				int value = ((Integer)object).intValue();
				if (value == VIDEO) {
					controlStopping(TALK);
					controlStopping(CAMERA);
				} else if (value == VIEWPORT) {
					controlStopping(RC);
					controlStopping(WHITEBOARD);
				} else if (value == AUDIO) {
					controlStopping(TALK);
					if (m_iconThread != null)
						m_iconThread.setResponseData(null,
							m_host ? VOICE_ICON : CHAT_ICON, null);
				}
				break;
			}
			case 12: {
				// Turns remote control off on every peer and sends the viewport-off request when
				// the list is not empty.
				Object[] request = applyControlRequest(VIEWPORT, false);
				if (request != null) ClassRegistry.doCommand("ConnectionManager", 105, request);
				break;
			}
			case SHOULD_LOAD:
				// Accepts either {control, extra} or a bare Integer. Returns Boolean false only
				// when a peer hosts the viewport while the local applet checked in controlChanging
				// is active.
				if (object instanceof Object[]) {
					Object[] args = (Object[])object;
					response = controlChanging(
						((Integer)args[0]).intValue(),
						args[1]);
				} else if (object instanceof Integer) {
					response = controlChanging(((Integer)object).intValue());
				}
				break;
			case CONTROL_STOPPING:
				// Only the viewport matters. A waiting Message or AppletManager argument array is
				// sent now; with none waiting and no transfer pending, any peer still hosting the
				// viewport is stopped.
				if (((Integer)object).intValue() != VIEWPORT)
					break;
				m_enableScaling = true;
				if (m_transferObject == null) {
					if (!m_transferActive) controlChanging(VIEWPORT);
				} else if (m_transferObject instanceof Message) {
					m_connection.send((Message)m_transferObject);
				} else if (m_transferObject instanceof Object[]) {
					ClassRegistry.doCommand("AppletManager", 109, m_transferObject);
				}
				m_transferActive = false;
				m_transferObject = null;
				break;
			case GET_SELECTIONS:
				response = getSelections();
				break;
			case ENABLE_WHITEBOARD: {
				Object[] scaleArgs = new Object[3];
				// Boolean true enables the whiteboard, which turns viewer scaling off and unchecks
				// both scale items. The viewer gets {false, scaling allowed, false}.
				m_enableScaling = !((Boolean)object).booleanValue();
				if (m_enableScaling == false) {
					((CheckboxMenuItem)m_menu[SCALE_FAST]).setState(false);
					((CheckboxMenuItem)m_menu[SCALE_SMOOTH]).setState(false);
				}
				scaleArgs[0] = new Boolean(false);
				scaleArgs[1] = new Boolean(m_enableScaling);
				scaleArgs[2] = new Boolean(false);
				ClassRegistry.doCommand("ViewerApplet", 101, scaleArgs);
				break;
			}
			case ENABLE_VIEWPORT: {
				// Users only: rebuilds the toolbar and menu according to whether the viewport is
				// available, then applies any deferred FILTER_USERS request once.
				if (m_host) break;
				boolean viewport = ((Boolean)object).booleanValue();
				buildToolbar(viewport);
				m_peersList.clearMenu();
				m_peersList.setMenu(buildMenu(viewport));
				m_peersList.setImageCount(USER_ICONS);
				displayChanged(-1);
				if (m_filterUsers != null) {
					filterUsers(m_filterUsers[0], m_filterUsers[1]);
					m_filterUsers = null;
				}
				break;
			}
			case WHITEBOARD_CHANGE:
				whiteboardChange(((String[])object)[0], ((String[])object)[1]);
				break;
			case 106: {
				Vector vector = new Vector();
				// Returns a Vector of the peers' property arrays. An Integer limits it to peers
				// with that control on, with -1 meaning all. Boolean true keeps only peers that
				// pass the certificate, OS and x86 checks in Messages.
				boolean userSelection = object instanceof Boolean ?
					((Boolean)object).booleanValue() : false;
				int control = object instanceof Integer ? ((Integer)object).intValue() : -1;
				for (int i = 0 ; i < m_peersList.getItemCount() ; i++) {
					ListItem item = m_peersList.getItemAt(i, null);
					if (item == null) continue;
					PeerData peerData = (PeerData) item.data;
					if (userSelection) {
						if (Messages.hasCertificate(peerData.properties) == false ||
							Messages.isWindowsOS(peerData.properties) == false ||
							Messages.isx86(peerData.properties) == false)
							continue;
					}
					if (control == -1 || peerData.controls[control] == true)
						vector.addElement(peerData.properties);
				}
				response = vector;
				break;
			}
			case CONTROL_STARTING: {
				Object[] objects = null;
				int value;
				// AUDIO enables talk on every peer. VIDEO reads objects[1] and objects[2] as the
				// talk and camera flags, so it must arrive in the array form.
				if (object instanceof Integer) {
					value = ((Integer)object).intValue();
				} else {
					if (!(object instanceof Object[])) break;
					objects = (Object[])object;
					value = ((Integer)objects[0]).intValue();
				}
				if (value == AUDIO) {
					controlEnable(TALK, true);
					break;
				}
				if (value == VIDEO) {
					if (((Boolean)objects[1]).booleanValue()) controlEnable(TALK, true);
					if (((Boolean)objects[2]).booleanValue()) controlEnable(CAMERA, true);
				}
				break;
			}
			case GET_MICS:
				response = getMics();
				break;
			case SET_MICS:
				// Turns talk on for the peers at the given list indexes.
				if (object instanceof int[]) {
					Object[] args = getSelectionRequest((int[])object, TALK, AUDIO, true);
					ClassRegistry.doCommand("ConnectionManager", 105, args);
					m_peersList.flush();
				}
				break;
			case FILTER_USERS:
				if (object instanceof int[])
					m_filterUsers = (int[])object;
				break;
			case CHAT_INFO:
				// A String[] passes its slot 2 to the icon thread with the chat transmit image; a
				// plain String passes only the name.
				if (object != null && m_iconThread != null) {
					if (object instanceof String[]) {
						m_iconThread.setResponseData(((String[])object)[2],
							CHAT_ICON, m_image[CHAT][IMAGE_TRANSMIT], 6666);
					} else if (object instanceof String) {
						if (m_iconThread != null)
							m_iconThread.setResponseData((String)object,
								CHAT_ICON, null);
					}
				}
				break;
			case VOICE_INFO:
				// Passes the name to the icon thread with the voice transmit image, in the voice
				// slot on a host and the chat slot on a user.
				if (object != null && object instanceof String && m_iconThread != null) {
					m_iconThread.setResponseData((String)object,
						m_host ? VOICE_ICON : CHAT_ICON,
						m_image[VOICE][IMAGE_TRANSMIT], 2222);
				}
				break;
			case SET_ICON: {
				// Set the image for the specified item on the list
				Object[] args = (Object[])object;
				// Resets the chat or voice icon of the given item from its PeerData; other slots
				// are ignored.
				if (args[0] instanceof ListItem && args[1] instanceof Integer) {
					ListItem item = (ListItem)args[0];
					int icon = ((Integer)args[1]).intValue();
					PeerData node = (PeerData)item.data;
					if (icon == CHAT_ICON) {
						item.images.setElementAt(m_image[CHAT][node.controls[CHAT] ? IMAGE_ENABLED : IMAGE_DISABLED], CHAT_ICON);
					} else if (icon == VOICE_ICON) {
						item.images.setElementAt(m_image[VOICE][node.talk ? IMAGE_ACTIVE :
							node.controls[AUDIO] ? IMAGE_ENABLED : IMAGE_DISABLED], VOICE_ICON);
					}
				}
				break;
			}
			case 123:
				m_peersList.removeAllElements();
				break;
			default:
				System.out.println(NAME+":UNKNOWN:doCommand:"+command);
				break;
		}
		return response;
	}
	public void setSize(int width, int height) {
		// Resizing is ignored while the applet lives in a floating frame.
		if (!m_floatingFrame) {
			super.setSize(width, height);
			validate();
			m_rectangle.setSize(width, height);
		}
	}
	private Boolean controlChanging(int control) {
		return controlChanging(control, null);
	}
	private Boolean controlChanging(int control, Object object) {
		Boolean response = new Boolean(true);
		// Only the viewport and remote control need handling. The first peer found hosting the
		// viewport is stopped, and the rest of the list is not checked.
		if (control != VIEWPORT && control != RC) return response;
		for (int i = 0; i < m_peersList.getItemCount(); i++) {
			ListItem item = m_peersList.getItemAt(i, null);
			if (item == null || !((PeerData)item.data).viewportHost) continue;
			// Returns false while the local applet for this control is active. In that case a
			// six-slot request is kept in m_transferObject for AppletManager command 109, to be
			// sent on CONTROL_STOPPING. Slot 5 stays null.
			boolean active = ClassRegistry.doBooleanCommand("AppletManager", 1,
				control == VIEWPORT ? "ViewportApplet" : "ViewerApplet", false);
			response = new Boolean(!active);
			if (active) {
				// Sent once the peer's viewport has stopped
				Object[] args = new Object[6];
				args[0] = control == RC ? "ViewportApplet" : "ViewerApplet";
				args[1] = new Boolean(false);
				args[2] = new Boolean(control == RC);
				args[3] = new Boolean(false);
				args[4] = object;
				m_transferObject = args;
			}
			String[] lookupNames = new String[1];
			lookupNames[0] = item.lookup;
			// Sends Stop to that peer's viewport, then clears its host marks with
			// TRANSFER_VIEWPORT so the icon updates.
			m_connection.send(Messages.marshallDistributeRequest(lookupNames,
				Messages.marshallControlCommand("ViewportApplet", "Stop")));
			stateChanged(item, -1, TRANSFER_VIEWPORT, false);
			m_peersList.flush();
			break;
		}
		return response;
	}
	private void signalHost(String string) {
		// Looks for the first peer flagged as a host; the check afterwards rejects the case where
		// the loop ended on a non-host or the list was empty.
		int index = 0;
		PeerData data = null;
		for (int i = 0; i < m_peersList.getItemCount(); i++) {
			data = (PeerData)m_peersList.getItemAt(i, null).data;
			if (data.host) {
				index = i;
				break;
			}
		}
		if (data == null || data.host == false) {
			new ToolTipThread(m_button[m_ttIndex], Strings.TOOLTIP_NO_HOST, 18);
		} else {
			// A hand already raised, or a reply already sent, only shows a tooltip, so the signal
			// is never sent twice.
			if (string.equals("Hand") && data.flagged) {
				new ToolTipThread(m_button[m_ttIndex], Strings.TOOLTIP_HAND_RAISED, 18);
			} else if ((string.equals("Yes") || string.equals("No")) && data.replied) {
				new ToolTipThread(m_button[m_ttIndex], Strings.TOOLTIP_REPLY_SENT, 18);
			} else {
				// The command is {host lookup, local lookup, signal word, null}. It is sent
				// through ConnectionManager 109 only when stateChanged applied it. Example: "Yes"
				// with no earlier reply toggles replied to true and shows the yes image.
				String[] command = new String[4];
				command[1] = m_props[0];
				command[2] = string;
				command[0] = stateChanged(null, index, string.equals("Hand") ?
					FLAGGED : string.equals("Yes") ? REPLIED_YES : REPLIED_NO, true);
				if (command[0] != null) {
					ClassRegistry.doCommand("ConnectionManager", 109, command);
				}
				m_peersList.flush();
			}
		}
	}
	private void lockSession(boolean lock) {
		// Sends the lock state to the ConnectionManager, then syncs the menu check, the button
		// tooltip and both button images.
		String[] data = new String[2];
		data[0] = "LockSession";
		data[1] = lock ? "Lock" : "UnLock";
		ClassRegistry.doCommand("ConnectionManager", 110, data);
		((CheckboxMenuItem)m_menu[LOCK_SESSION]).setState(lock);
		m_button[BUTTON_LOCK].setToolTip(lock ? Strings.TOOLTIP_UNLOCK : Strings.TOOLTIP_LOCK);
		m_button[BUTTON_LOCK].setImage(lock ? m_lockDn : m_keyUp, true);
		m_button[BUTTON_LOCK].setImage(lock ? m_lockDn : m_keyUp, false);
	}
	private void setDisplay(boolean initial, Component[] components) {
		// With initial true, builds every image path, menu item, button, the list and the icon
		// thread before the toolbar, in that order. Later calls only re-add the panel and the
		// saved components, then revalidate in place or redisplay the frame.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		if (initial) {
			for (int i = 0; i < m_defaultUrl.length; i++) {
				for (int j = 0; j < m_defaultUrl[0].length; j++) {
					// Each path comes from a parameter named by Statics.CONTROLS[i] followed by
					// the state suffix, falling back to m_tempDir plus the default name; null
					// defaults get no path.
					if (m_defaultUrl[i][j] != null)
						m_url[i][j] = AppletParameters.getString(
							this,
							Statics.CONTROLS[i]+m_state[j],
							new StringBuffer().append(m_tempDir).append(m_defaultUrl[i][j]).toString());
				}
			}
			for (int i = 0 ; i < m_whiteboardUrl.length; i++) {
				m_whiteboardUrl[i] = new StringBuffer().append(m_tempDir).append(m_whiteboardUrl[i]).toString();
			}
			boolean encrypted = ClassRegistry.doBooleanCommand("ConnectionManager", 142, null, false);
			// The MenuItems must be created before the toolbar since it reads the toolbar item
			m_menu[PROPERTIES] = new IndexedMenuItem(Strings.PROPERTIES, PROPERTIES, true);
			m_menu[FILTERS] = new IndexedMenuItem(Strings.FILTERS, FILTERS, true);
			m_menu[CHAT] = new IndexedCheckboxMenuItem(Strings.KEYBOARD_CHAT, true, CHAT, true);
			m_menu[CHAT_CLEAR] = new IndexedMenuItem(Strings.CHAT_CLEAR, CHAT_CLEAR, false);
			m_menu[POLLING] = new IndexedCheckboxMenuItem(Strings.POLLING, true, POLLING, true);
			m_menu[DOCMGR] = new IndexedCheckboxMenuItem(Strings.DOCUMENT_MANAGER, true, DOCMGR, true);
			m_menu[AV_BOTH] = new IndexedCheckboxMenuItem(Strings.ENABLE_ALL, true, AV_BOTH, true);
			m_menu[AV_NONE] = new IndexedCheckboxMenuItem(Strings.ENABLE_NONE, false, AV_NONE, true);
			m_menu[MC_BOTH] = new IndexedCheckboxMenuItem(Strings.ENABLE_ALL, false, MC_BOTH, true);
			m_menu[MC_NONE] = new IndexedCheckboxMenuItem(Strings.ENABLE_NONE, true, MC_NONE, true);
			m_menu[VIDEO] = new IndexedCheckboxMenuItem(m_audioControl ?
				Strings.BROADCAST_VIDEO : Strings.BROADCAST_VIDEOX, false, VIDEO, true);
			m_menu[CAMERA] = new IndexedCheckboxMenuItem(m_audioControl ?
				Strings.ENABLE_CAMERA : Strings.ENABLE_CAMERAX, false, CAMERA, true);
			m_menu[VIEWPORT] = new IndexedCheckboxMenuItem(Strings.BROADCAST_VIEWPORT, true, VIEWPORT, true);
			m_menu[RC] = new IndexedCheckboxMenuItem(Strings.ENABLE_RC, false, RC, true);
			m_menu[COBROWSE] = new IndexedCheckboxMenuItem(Strings.COBROWSE, true, COBROWSE, true);
			m_menu[TRANSFER_CONTROL] = new IndexedMenuItem(Strings.TRANSFER, TRANSFER_CONTROL, true);
			m_menu[TRANSFER_VIEWPORT] = new IndexedCheckboxMenuItem(Strings.TRANSFER_VIEWPORT, false, TRANSFER_VIEWPORT, true);
			m_menu[FILTER_VIEWPORT] = new IndexedCheckboxMenuItem(Strings.FILTER_VIEWPORT, false, FILTER_VIEWPORT, true);
			m_menu[SCALE_FAST] = new IndexedCheckboxMenuItem(Strings.SCALE_FAST, false, SCALE_FAST, false);
			m_menu[SCALE_SMOOTH] = new IndexedCheckboxMenuItem(Strings.SCALE_SMOOTH, false, SCALE_SMOOTH, false);
			m_menu[DOCK_VIEWER] = new IndexedCheckboxMenuItem(Strings.DOCK_VIEWER, false, DOCK_VIEWER, false);
			m_menu[LOCK_SESSION] = new IndexedCheckboxMenuItem(Strings.LOCK_SESSION, false, LOCK_SESSION, false);
			// The cipher item starts checked per ConnectionManager command 142 and is enabled only
			// if the same command with "check" answers true.
			m_menu[CIPHER] = new IndexedCheckboxMenuItem(Strings.CIPHER, ClassRegistry.doBooleanCommand(
				"ConnectionManager", 142, null, false),
				CIPHER, false);
			m_menu[CIPHER].setEnabled(ClassRegistry.doBooleanCommand(
				"ConnectionManager", 142, new String("check"), false));
			m_menu[WHITEBOARD] = new IndexedCheckboxMenuItem(Strings.ENABLE_WHITEBOARD, false, WHITEBOARD, true);
			m_menu[TERMINATE] = new IndexedMenuItem(Strings.TERMINATE, TERMINATE, true);
			m_menu[RESOLUTION] = new IndexedCheckboxMenuItem(Strings.RESOLUTION, true, RESOLUTION);
			m_menu[PERFORMANCE] = new IndexedCheckboxMenuItem(Strings.PERFORMANCE, false, PERFORMANCE);
			m_menu[CACHE_LEVELS] = new IndexedCheckboxMenuItem(Strings.CACHE_LEVELS, false, CACHE_LEVELS);
			m_menu[RESPONSE] = new IndexedCheckboxMenuItem(Strings.RESPONSE, false, RESPONSE);
			m_menu[SLOW_NODE] = new IndexedCheckboxMenuItem(Strings.SLOW_NODE, false, SLOW_NODE);
			m_menu[HIGH_COMPRESSION] = new IndexedCheckboxMenuItem(Strings.HIGH, false, HIGH_COMPRESSION);
			m_menu[MEDIUM_COMPRESSION] = new IndexedCheckboxMenuItem(Strings.MEDIUM, true, MEDIUM_COMPRESSION);
			m_menu[LOW_COMPRESSION] = new IndexedCheckboxMenuItem(Strings.LOW, false, LOW_COMPRESSION);
			m_menu[DOCK] = new IndexedMenuItem(Strings.UNDOCK, DOCK);
			m_menu[RECORD_PLAYBACK] = new IndexedMenuItem(Strings.RECORD_PLAYBACK, RECORD_PLAYBACK);
			m_menu[TOOLBAR] = new IndexedCheckboxMenuItem(Strings.TOOLBAR, m_ctrlEnabled[0], TOOLBAR);
			m_menu[TOOLBAR].setEnabled(m_ctrlEnabled[0]);
			m_button[BUTTON_SIGNAL] = new ImageButton(Strings.TOOLTIP_SIGNAL, 20, 20, "!");
			m_button[BUTTON_YES] = new ImageButton(Strings.TOOLTIP_REPLY_YES, 20, 20, "/");
			m_button[BUTTON_NO] = new ImageButton(Strings.TOOLTIP_REPLY_NO, 20, 20, "x");

			m_button[BUTTON_AUDIO] = new ImageButton(Strings.TOOLTIP_AUDIO, 20, 20);
			m_button[BUTTON_VIDEO] = new ImageButton(Strings.TOOLTIP_VIDEO, 20, 20);
			m_button[BUTTON_RC] = new ImageButton(Strings.TOOLTIP_RC, 20, 20);
			m_button[BUTTON_PRINT] = new ImageButton(Strings.TOOLTIP_PRINT, 20, 20);

			m_button[BUTTON_WHITEBOARD] = new ImageButton(Strings.TOOLTIP_WHITEBOARD, 20, 20);
			m_button[BUTTON_LOCK] = new ImageButton(Strings.TOOLTIP_LOCK, 20, 20);
			if (encrypted) {
				m_button[BUTTON_CIPHER] = new ImageButton(Strings.TOOLTIP_UNENCRYPT, 20, 20);
			} else {
				m_button[BUTTON_CIPHER] = new ImageButton(Strings.TOOLTIP_ENCRYPT, 20, 20);
			}
			for (int i = 0; i < m_button.length; i++) {
				m_button[i].addActionListener(this);
			}
			MenuItem[] menuItems = buildMenu(m_host);
			// The list starts with the current mode's menu and icon count. The icon thread must
			// start before the toolbar, whose tooltip button it does not depend on.
			m_peersList = new CustomList(null, 7, m_host ? HOST_ICONS : USER_ICONS, menuItems, true);
			m_peersList.addItemListener(this);
			m_peersList.setForeground(m_containerForeground);
			m_peersList.setBackground(m_containerBackground);

			m_peersList.setMinimumSize(new Dimension(50, 70));
			m_iconThread = new WorkerThread(m_peersList);
			m_iconThread.start();
			buildToolbar(m_host);
			enableToolbar(m_ctrlEnabled[0], m_topBar);
		}
		m_display.setLayout(new GridBagLayout());
		m_display.setBackground(m_background);
		gbc.insets = new Insets(9,9,9,9);
		m_display.add(m_panel, gbc);
		Utilities.restoreAll(components);
		if (initial == false) {
			if (m_frame == null) {
				validate();
			} else {
				displayFrame(true);
			}
		}
	}
	public void mouseClicked(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
	}
	private void setEncryptState(boolean state) {
		// Sends the cipher state to ConnectionManager command 142, then syncs the menu check, the
		// tooltip and both button images.
		ClassRegistry.doBooleanCommand("ConnectionManager", 142, new Boolean(state), false);
		((CheckboxMenuItem)m_menu[CIPHER]).setState(state);
		m_button[BUTTON_CIPHER].setToolTip(state ? Strings.TOOLTIP_UNENCRYPT : Strings.TOOLTIP_ENCRYPT);
		m_button[BUTTON_CIPHER].setImage(state ? m_encDn :  m_unencUp, true);
		m_button[BUTTON_CIPHER].setImage(state ? m_encDn :  m_unencUp, false);
	}
	public void windowDeactivated(WindowEvent e) {
	}
	public void messageError(Connection c, String s) {
		// Detaches this listener from the connection under id 0.
		m_connection.removeMessageListener(this, 0);
	}
	public void mouseMoved(MouseEvent event) {
	}
	private int[] getMics() {
		// Returns the list indexes of peers whose talk flag is on, in list order.
		int[] response = null;
		Vector vector = new Vector();
		int count = m_peersList.getItemCount();
		for (int i = 0; i < count; i++) {
			ListItem item = m_peersList.getItemAt(i, null);
			PeerData data = item == null ? null : (PeerData)item.data;
			if (item != null && data.talk) vector.addElement(new Integer(i));
		}
		// No talking peers gives null
		if (vector.size() != 0) {
			int[] array = new int[vector.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = ((Integer)vector.elementAt(i)).intValue();
			}
			response = array;
		}
		return response;
	}
public void destroy() {
// Stops the worker and loader threads, unregisters from ClassRegistry and detaches both listener
// ids. The m_destroyed guard lets it run only once.
if (m_destroyed) return;
super.destroy();
if (m_iconThread != null) m_iconThread.stop();
if (m_respThread != null) m_respThread.stop();
if (m_statsThread != null) m_statsThread.stop();
if (m_thread != null) m_thread.stop();
ClassRegistry.remClass(NAME, this);
if (m_connection != null) {
	m_connection.removeMessageListener(this, 0);
	m_connection.removeMessageListener(this, 8);
}
if (m_verbose) System.out.println(NAME+":destroyed");
}
	private MenuItem[] buildMenu(boolean viewport) {
		// Refreshes m_ctrlEnabled from AppletManager command 102. Chat may fall back to the
		// ChatEmbedded parameter, the viewport follows the remote control setting, and the
		// AudioControl and VideoControl parameters can force audio and video off.
		boolean appTransfer = ClassRegistry.doBooleanCommand("AppletManager", 108, null, true);
		m_ctrlEnabled[CHAT] = ClassRegistry.doBooleanCommand(
			"AppletManager", 102, new Integer(CHAT), false);
		if (m_ctrlEnabled[CHAT] == false) {
			m_ctrlEnabled[CHAT] =
				AppletParameters.getBoolean(this, "ChatEmbedded", false);
		}
		m_ctrlEnabled[POLLING] = ClassRegistry.doBooleanCommand(
			"AppletManager", 102, new Integer(POLLING), false);
		m_ctrlEnabled[DOCMGR] = ClassRegistry.doBooleanCommand(
			"AppletManager", 102, new Integer(DOCMGR), false);
		m_ctrlEnabled[COBROWSE] = ClassRegistry.doBooleanCommand(
			"AppletManager", 102, new Integer(COBROWSE), false);
		m_ctrlEnabled[AUDIO] = ClassRegistry.doBooleanCommand(
			"AppletManager", 102, new Integer(AUDIO), false);
		m_ctrlEnabled[VIDEO] = ClassRegistry.doBooleanCommand(
			"AppletManager", 102, new Integer(VIDEO), false);
		// The viewport follows the remote control setting
		m_ctrlEnabled[VIEWPORT] = ClassRegistry.doBooleanCommand(
			"AppletManager", 102, new Integer(RC), false);
		m_ctrlEnabled[WHITEBOARD] = ClassRegistry.doBooleanCommand(
			"AppletManager", 102, new Integer(WHITEBOARD), false);
		if (m_audioControl == false) m_ctrlEnabled[AUDIO] = false;
		if (m_videoControl == false) m_ctrlEnabled[VIDEO] = false;
		// Audio and talk items are rebuilt on each call because their labels depend on whether
		// video is enabled.
		m_menu[AUDIO] = new IndexedCheckboxMenuItem(
			m_ctrlEnabled[VIDEO] ? Strings.BROADCAST_AUDIO : Strings.BROADCAST_VOICE,
				false, AUDIO, true);
		m_menu[TALK] = new IndexedCheckboxMenuItem(
			m_ctrlEnabled[VIDEO] ? Strings.ENABLE_MIC : Strings.ENABLE_TALK,
				false, TALK, true);
		// Whether peer options were added, which adds a separator
		boolean hasOptions = false;
		// Icon slots are renumbered from 1, after the flag, in feature order. Example: a host with
		// chat, viewport, audio, video and cobrowse gets chat 1, viewport 2, whiteboard 3, voice
		// 4, video 5, cobrowse 6 and seven icons. A user with chat and viewport gets 1, 2 and 3
		// and four icons.
		USER_ICONS = 1;	// Flag
		HOST_ICONS = 1;	// Flag
		// numItems must match the number of slots the code below fills, separators included, or
		// the array overflows or ends with unused slots. Any change to the filling code needs the
		// same change here.
		int numToolItems = m_signalButton ? 5 : 4;
		if (m_toolbarOption == false) numToolItems--;
		if (m_ctrlEnabled[CHAT]) { numToolItems++; CHAT_ICON = HOST_ICONS++; USER_ICONS++; hasOptions = true; }
		if (viewport && m_ctrlEnabled[VIEWPORT]) {
			numToolItems++; RC_ICON = m_host ? HOST_ICONS++ : USER_ICONS++;
			hasOptions = true;
			WHITEBOARD_ICON = m_host ? HOST_ICONS++ : USER_ICONS++;
		}
		if (m_host && (m_ctrlEnabled[AUDIO] || m_ctrlEnabled[VIDEO])) {
			numToolItems++; VOICE_ICON = HOST_ICONS++; hasOptions = true;
		if (m_ctrlEnabled[VIDEO]) VIDEO_ICON = HOST_ICONS++; }
		if (m_host && m_ctrlEnabled[COBROWSE]) { numToolItems++; COBROWSE_ICON = HOST_ICONS++; hasOptions = true; }
		if (m_host && m_ctrlEnabled[POLLING]) { numToolItems++; hasOptions = true; }
		if (m_host && m_ctrlEnabled[DOCMGR]) { numToolItems++; hasOptions = true; }
		if (m_scaling) { numToolItems++; hasOptions = true; }
		if (m_recordPlayback) { numToolItems++; }
		if (m_filters) { numToolItems++; }
		if (m_floatingFrame == false) { numToolItems++; }
		if (m_host == false && m_docking) { numToolItems++; }
		int numItems;
		if (m_host) {
			numItems = numToolItems + (hasOptions ? 3 : 2);
		} else if (appTransfer) {
			numItems = numToolItems + (hasOptions ? 2 : 1);
		} else {
			numItems = numToolItems + (hasOptions ? 0 : -1);
		}
		MenuItem[] menuItems = new MenuItem[numItems];
		m_menu[SIGNAL] = m_host ? new IndexedMenuItem(Strings.ACKNOWLEDGE, SIGNAL, true) :
			new IndexedMenuItem(Strings.RAISE_HAND, SIGNAL, true);
		// Viewport Options
		Menu viewportMenu = new Menu(Strings.VIEWPORT_OPTIONS);
		viewportMenu.add(m_menu[VIEWPORT]);
		if (m_ctrlEnabled[WHITEBOARD]) viewportMenu.add(m_menu[WHITEBOARD]);
		if (m_ctrlEnabled[RC]) viewportMenu.add(m_menu[RC]);
		// Compression Level
		Menu compressionMenu = new Menu(Strings.COMPRESSION_OPTIONS);
		compressionMenu.add(m_menu[HIGH_COMPRESSION]);
		compressionMenu.add(m_menu[MEDIUM_COMPRESSION]);
		compressionMenu.add(m_menu[LOW_COMPRESSION]);
		viewportMenu.addSeparator();
		viewportMenu.add(compressionMenu);
		if (m_host && m_ctrlEnabled[TRANSFER_VIEWPORT]) {
			viewportMenu.addSeparator();
			viewportMenu.add(m_menu[FILTER_VIEWPORT]);
			viewportMenu.add(m_menu[TRANSFER_VIEWPORT]);
		}
		// A slot skipped by incrementing menuIndex stays null and stands for a separator.
		int menuIndex = 0;
		// Properties
		menuItems[menuIndex++] = m_menu[PROPERTIES];
		if (m_filters) menuItems[menuIndex++] = m_menu[FILTERS];
		if ( m_signalButton) menuItems[menuIndex++] = m_menu[SIGNAL];
		// Separator
		menuIndex++;
		// The host gets attendee options, chat, audio/video and viewport submenus, then the
		// session and display option menus.
		if (m_host) {
			// Attendee Options
			if (m_ctrlEnabled[COBROWSE]) menuItems[menuIndex++] = m_menu[COBROWSE];
			if (m_ctrlEnabled[DOCMGR]) menuItems[menuIndex++] = m_menu[DOCMGR];
			if (m_ctrlEnabled[POLLING]) menuItems[menuIndex++] = m_menu[POLLING];
			if (m_scaling) {
				Menu subMenu = new Menu(Strings.VIEWER_OPTIONS);
				subMenu.add(m_menu[SCALE_FAST]);
				subMenu.add(m_menu[SCALE_SMOOTH]);
				menuItems[menuIndex++] = subMenu;
			}
			// Chat Options
			if (m_ctrlEnabled[CHAT]) {
				Menu subMenu = new Menu(Strings.CHAT_OPTIONS);
				subMenu.add(m_menu[CHAT]);
				subMenu.addSeparator();
				subMenu.add(m_menu[CHAT_CLEAR]);
				menuItems[menuIndex++] = subMenu;
			}
			// AV Options
			Menu subMenu = new Menu(
				!m_ctrlEnabled[VIDEO] ? Strings.VOICE_OPTIONS :
				m_ctrlEnabled[AUDIO] ? Strings.AV_OPTIONS : Strings.VIDEO);
			// The audio/video submenu depends on which of the two are enabled: voice items alone,
			// video items alone, or broadcast and enable submenus when both are.
			if (!m_ctrlEnabled[VIDEO]) {
				subMenu.add(m_menu[AUDIO]);
				subMenu.add(m_menu[TALK]);
			} else if (!m_ctrlEnabled[AUDIO]) {
				subMenu.add(m_menu[VIDEO]);
				subMenu.add(m_menu[CAMERA]);
			} else {
				Menu broadcastMenu = new Menu(Strings.AV_BROADCAST);
				broadcastMenu.add(m_menu[AUDIO]);
				broadcastMenu.add(m_menu[VIDEO]);
				broadcastMenu.add(m_menu[AV_BOTH]);
				broadcastMenu.add(m_menu[AV_NONE]);
				subMenu.add(broadcastMenu);
				Menu enableMenu = new Menu(Strings.AV_ENABLE);
				enableMenu.add(m_menu[TALK]);
				enableMenu.add(m_menu[CAMERA]);
				enableMenu.add(m_menu[MC_BOTH]);
				enableMenu.add(m_menu[MC_NONE]);
				subMenu.add(enableMenu);
			}
			if (m_ctrlEnabled[AUDIO] || m_ctrlEnabled[VIDEO])
				menuItems[menuIndex++] = subMenu;
			// Viewport Options
			if (m_ctrlEnabled[VIEWPORT]) menuItems[menuIndex++] = viewportMenu;
			// Separator
			if (menuIndex < numItems && menuItems[menuIndex-1] != null) menuIndex++;
			// Session Options
			Menu controlMenu = new Menu(Strings.CONTROL_OPTIONS);
			controlMenu.add(m_menu[LOCK_SESSION]);
			controlMenu.add(m_menu[CIPHER]);
			if (m_ctrlEnabled[TRANSFER_CONTROL]) {
				controlMenu.addSeparator();
				controlMenu.add(m_menu[TRANSFER_CONTROL]);
			}
			controlMenu.addSeparator();
			controlMenu.add(m_menu[TERMINATE]);
			menuItems[menuIndex++] = controlMenu;
			// Display Options
			subMenu = new Menu(Strings.DISPLAY_OPTIONS);
			subMenu.add(m_menu[RESOLUTION]);
			subMenu.add(m_menu[PERFORMANCE]);
			subMenu.add(m_menu[CACHE_LEVELS]);
			subMenu.add(m_menu[RESPONSE]);
			menuItems[menuIndex++] = subMenu;
			if (m_recordPlayback) menuItems[menuIndex++] = m_menu[RECORD_PLAYBACK];
		} else {
			// Users get chat, viewport, viewer scaling, docking and recording items, then transfer
			// of control when the AppletManager allows it.
			if (m_ctrlEnabled[CHAT]) menuItems[menuIndex++] = m_menu[CHAT];
			if (m_ctrlEnabled[VIEWPORT] && viewport) menuItems[menuIndex++] = viewportMenu;
			if (m_scaling) {
				Menu subMenu = new Menu(Strings.VIEWER_OPTIONS);
				subMenu.add(m_menu[SCALE_FAST]);
				subMenu.add(m_menu[SCALE_SMOOTH]);
				menuItems[menuIndex++] = subMenu;
			}
			if (m_docking) menuItems[menuIndex++] = m_menu[DOCK_VIEWER];
			if (m_recordPlayback) menuItems[menuIndex++] = m_menu[RECORD_PLAYBACK];
			// Separator
			if (menuIndex < numItems && menuItems[menuIndex-1] != null) menuIndex++;
			if (appTransfer) menuItems[menuIndex++] = m_menu[TRANSFER_CONTROL];
		}
		// Separator
		if (menuIndex < numItems && menuItems[menuIndex-1] != null) menuIndex++;
		// Frame Options
		if (m_floatingFrame == false) menuItems[menuIndex++] = m_menu[DOCK];
		if (m_toolbarOption) menuItems[menuIndex++] = m_menu[TOOLBAR];
		return menuItems;
	}
	private PeerData addPeer(String[] strings, boolean local) {
		// Builds the PeerData and a label made of a space, the name in strings[25] and the mode's
		// default string. Peers added after loading start green. strings[0] becomes the lookup
		// key. The local node is not selectable and goes to the top; others go to the end.
		PeerData data = new PeerData(m_host, m_peersList, strings, m_ctrlEnabled,
			m_containerForeground);
		String name = new StringBuffer(" ")
						.append(strings[25])
							.append(data.defaultString(m_host))
							.toString();
		ListItem item = new ListItem(name, data, m_loaded ? Color.green : data.color);
		item.name = new StringBuffer(" ").append(strings[25]).toString();
		item.lookup = strings[0];
		if (local) item.selectable = false;
		// Seven images are always added in control order (flag, chat, viewport, whiteboard, audio,
		// video, cobrowse), whatever the mode's icon count.
		item.images.addElement(m_image[FLAG_ICON][0]);
		item.images.addElement(m_image[CHAT][data.controls[CHAT] ? IMAGE_ENABLED : IMAGE_DISABLED]);
		item.images.addElement(m_image[VIEWPORT][data.controls[VIEWPORT] ? IMAGE_ENABLED : IMAGE_DISABLED]);
		item.images.addElement(m_image[WHITEBOARD][IMAGE_DISABLED]);
		item.images.addElement(m_image[AUDIO][data.controls[AUDIO] ? IMAGE_ENABLED : IMAGE_DISABLED]);
		item.images.addElement(m_image[VIDEO][data.controls[VIDEO] ? IMAGE_ENABLED : IMAGE_DISABLED]);
		item.images.addElement(m_image[COBROWSE][data.controls[COBROWSE] ? IMAGE_ENABLED : IMAGE_DISABLED]);
		// Peers whose name starts with HidePrefix are not listed, but their PeerData is still
		// returned to the caller.
		if (m_hidePrefix == null || strings[25].startsWith(m_hidePrefix) == false)
			m_peersList.add(local ? 0 : -1, item);
		// On the host, the first listed remote peer names the RecorderApplet session as the title,
		// a dash and the peer's name, then sends it command 106 with true.
		if (m_host && m_peersList.getItemCount() == (m_showAll ? 2 : 1)) {
			String title = m_props[25] != null ?
				m_props[25] : (String)ClassRegistry.doCommand("AppletManager",
				104, new Integer(25));
			ClassRegistry.doCommand("RecorderApplet", 105,
				new StringBuffer().append(title).append(" - ").append(strings[25]).toString());
		    ClassRegistry.doCommand("RecorderApplet", 106, new Boolean(true));
		}
		return data;
	}
	private Object[] getSelectionRequest(ItemEvent e) {
		// Takes the index and the new state from the checkbox item that fired.
		return getSelectionRequest(IndexedMenuItem.getIndex(e.getSource()),
			((CheckboxMenuItem)e.getSource()).getState());
	}
	private Object[] getSelectionRequest(int index, boolean state) {
		// Maps a menu index to the control family it belongs to. Example: RC and both transfer
		// items map to VIEWPORT. An unmapped index keeps control 0.
		int control = 0;
		switch (index) {
			case AUDIO:
			case TALK:
				control = AUDIO;
				break;
			case VIDEO:
			case CAMERA:
				control = VIDEO;
				break;
			case RC:
			case FILTER_VIEWPORT:
			case VIEWPORT:
			case TRANSFER_VIEWPORT:
				control = VIEWPORT;
				break;
			case COBROWSE:
				control = COBROWSE;
				break;
			case WHITEBOARD:
				control = WHITEBOARD;
				break;
			default:
				if (m_verbose)
					System.out.println("ERROR::getSelectionRequest:"+index);
		}
		return getSelectionRequest(index, control, state);
	}
	public void windowOpened(WindowEvent event) {
	}
	public void windowDeiconified(WindowEvent e) {
	}
	public void windowClosed(WindowEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	private void displayChanged(boolean host) {
		// Relabels every peer with its name and the default string for the chosen mode.
		for (int i = 0; i < m_peersList.getItemCount(); i++) {
			ListItem item = m_peersList.getItemAt(i, null);
			if (item != null) {
				PeerData data = (PeerData)item.data;
				m_peersList.setDisplayAt(-1, item.lookup,
					new StringBuffer().append(item.name)
				   .append(data.defaultString(host)).toString());
			}
		}
	}
	private void displayChanged(int index) {
		// Stops whichever worker the new mode does not use. The stats thread is reused between
		// PERFORMANCE and CACHE_LEVELS by changing its type.
		if (index != RESPONSE && m_respThread != null) {
			m_respThread.abort();
			m_respThread = null;
		}
		if ((index != PERFORMANCE && index != CACHE_LEVELS) && m_statsThread != null) {
			m_statsThread.abort();
			m_statsThread = null;
		}
		switch (index) {
			case PERFORMANCE:
				if (m_statsThread == null) {
					m_statsThread = new WorkerThread(m_peersList, 1);
					m_statsThread.start();
				} else m_statsThread.setType(1);
				break;
			case CACHE_LEVELS:
				if (m_statsThread == null) {
					m_statsThread = new WorkerThread(m_peersList, 3);
					m_statsThread.start();
				} else m_statsThread.setType(3);
				break;
			case RESPONSE:
				if (m_respThread == null) {
					m_respThread = new WorkerThread(m_peersList, m_props[0]);
					m_respThread.start();
				}
				break;
			case RESOLUTION:
				displayChanged(true);
				break;
			default:
				displayChanged(false);
				break;
		}
		((CheckboxMenuItem)m_menu[PERFORMANCE]).setState(false);
		((CheckboxMenuItem)m_menu[CACHE_LEVELS]).setState(false);
		((CheckboxMenuItem)m_menu[RESOLUTION]).setState(false);
		((CheckboxMenuItem)m_menu[RESPONSE]).setState(false);
		((CheckboxMenuItem)m_menu[SLOW_NODE]).setState(false);
		((CheckboxMenuItem)m_menu[index == -1 ? RESOLUTION : index]).setState(true);
	}
	public void windowActivated(WindowEvent e) {
	}
	private void controlStopping(final int val) {
		// Turns the control off on every peer.
		controlEnable(val, false);
	}
	private Object[] getSelectionRequest(int index, int control) {
		// Takes the state from the menu item's current check.
		return getSelectionRequest(index, control, ((CheckboxMenuItem)m_menu[index]).getState());
	}
	private Object[] getSelectionRequest(int index, int control, boolean state) {
		// Applies the request to the current selection.
		return getSelectionRequest(m_peersList.getSelections(), index, control, state);
	}
	private Object[] getSelectionRequest(int[] indexes, int index, int control, boolean state) {
		// Applies the state locally through stateChanged to each peer that peerEnabled accepts,
		// then returns {lookup names, state, control, null}. A refused peer leaves a null entry,
		// so receivers must skip nulls.
		String[] lookupNames = new String[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			ListItem item = m_peersList.getItemAt(indexes[i], null);
			PeerData data = item == null ? null : (PeerData)item.data;
			if (item != null && peerEnabled(data, control, index, state))
				lookupNames[i] = stateChanged(null, indexes[i], index, state);
		}
		Object[] request = new Object[4];
		request[0] = lookupNames;
		request[2] = new Integer(control);
		request[1] = new Boolean(state);
		return request;
	}
	private void dispatchToolBar(ActionEvent event) {
		boolean refresh = false;
		// Cipher, lock, the user's signal, yes, no and print work without a selection. Every later
		// branch needs at least one selected peer and otherwise shows TOOLTIP_USERS.
		if (event.getSource() == m_button[BUTTON_CIPHER]) {
			setEncryptState(!(((CheckboxMenuItem)m_menu[CIPHER]).getState()));
		} else if (event.getSource() == m_button[BUTTON_LOCK]) {
			lockSession(!((CheckboxMenuItem)m_menu[LOCK_SESSION]).getState());
		} else if (m_host == false && event.getSource() == m_button[BUTTON_SIGNAL]) {
			signalHost("Hand");
		} else if (event.getSource() == m_button[BUTTON_YES]) {
			signalHost("Yes");
		} else if (event.getSource() == m_button[BUTTON_NO]) {
			signalHost("No");
		} else if (event.getSource() == m_button[BUTTON_PRINT]) {
			if (isControlActive("ViewerApplet", true)) {
				ClassRegistry.doCommand("ViewerApplet", 106, null);
			}
		} else if (m_peersList.haveSelection() == false) {
			new ToolTipThread(m_button[m_ttIndex], Strings.TOOLTIP_USERS, 18);
		} else if (event.getSource() == m_button[BUTTON_SIGNAL]) {
			signalUsers();
		} else {
			refresh = true;
			int[] indexes = m_peersList.getSelections();
			// Toggles act on the state of the first selected peer only.
			PeerData data = (PeerData)m_peersList.getItemAt(indexes[0], null).data;
			if (event.getSource() == m_button[BUTTON_RC]) {
				if (isControlActive("ViewportApplet", true)) {
					ClassRegistry.doCommand("ConnectionManager", 105,
						getSelectionRequest(RC, !data.controls[RC]));
				}
			} else if (event.getSource() == m_button[BUTTON_WHITEBOARD]) {
				// With the local viewer active, the WhiteBoardApplet is toggled locally; otherwise
				// the whiteboard is requested for the selection while the viewport runs.
				if (isControlActive("ViewerApplet", false)) {
					ClassRegistry.doCommand("WhiteBoardApplet", 10,
						new Boolean(!isControlActive("WhiteBoardApplet", false)));
				} else if (isControlActive("ViewportApplet", true)) {
					ClassRegistry.doCommand("ConnectionManager", 105,
						getSelectionRequest(WHITEBOARD, !data.controls[WHITEBOARD]));
				}
			} else if (event.getSource() == m_button[BUTTON_VIDEO]) {
				if (isControlActive("VideoApplet", true)) {
					// Toggle the camera, keeping the mic as it is
					int value = data.talk ? data.camera ? TALK : MC_BOTH :
						data.camera ? MC_NONE : CAMERA;
					mcStateChanged(value, null);
				}
			} else if (event.getSource() != m_button[BUTTON_AUDIO]) {
				new ToolTipThread(m_button[m_ttIndex], "Button?", 18);
			} else if (isControlActive("VoiceApplet", false) || isControlActive("VideoApplet", true)) {
				if (m_ctrlEnabled[VIDEO] == false) {
					// Without video the mic is a plain talk toggle sent to ConnectionManager 105.
					ClassRegistry.doCommand("ConnectionManager", 105,
						getSelectionRequest(TALK, !data.talk));
				} else {
					// Toggle the mic, keeping the camera as it is
					int value = data.camera ? data.talk ? CAMERA : MC_BOTH :
						data.talk ? MC_NONE : TALK;
					mcStateChanged(value, null);
				}
			}
		}
		if (refresh)
			m_peersList.flush();
	}
	private void enableToolbar(boolean visible, boolean top) {
		// Rebuilds the panel with the list and, if visible, the toolbar above or below it. The
		// list always takes the spare space.
		m_panel.setVisible(false);
		m_panel.removeAll();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridheight = GridBagConstraints.RELATIVE;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		if (top) {
			gbc.weighty = 0.0;
			gbc.weightx = 0.0;
			if (visible) m_panel.add(m_toolPanel, gbc);
			gbc.weighty = 1.0;
			gbc.weightx = 1.0;
			gbc.gridheight = GridBagConstraints.REMAINDER;
			m_panel.add(m_peersList, gbc);
		} else {
			gbc.weighty = 1.0;
			gbc.weightx = 1.0;
			if (!visible) gbc.gridheight = GridBagConstraints.REMAINDER;
			m_panel.add(m_peersList, gbc);
			gbc.weighty = 0.0;
			gbc.weightx = 0.0;
			gbc.gridheight = GridBagConstraints.REMAINDER;
			if (visible) {
				// Padding between the peers list and the toolbar
				gbc.insets = new Insets(5,0,0,0);
				m_panel.add(m_toolPanel, gbc);
			}
		}
		m_panel.setVisible(true);
		m_panel.validate();
		Utilities.validate(m_toolPanel, visible);
	}
	private TextFrame showProperties(PeerData data, Point point) {
		String[] strings = data.properties;
		String[] filters;
		// Group peers with a table list its values one per line; other peers show
		// Formats.userProperties of their properties. The window is 350 by 220 and is returned
		// unshown.
		if (data.group && data.hash != null) {
			filters = new String[data.hash.size()];
			int i = 0;
			Enumeration enumeration = data.hash.elements();
			while (enumeration.hasMoreElements()) {
				filters[i++] = new StringBuffer((String)enumeration.nextElement()).
					append("\n").toString();
			}
		} else {
			filters = Formats.userProperties(strings);
		}
		TextFrame propertiesFrame = new TextFrame(this,
			new StringBuffer(Strings.PROPERTIES).append(": ").append(strings[25]).toString(),
			filters,
			m_containerBackground,
			m_containerForeground,
			null);
		propertiesFrame.setLocation(point);
		propertiesFrame.setSize(350, 220);
		return propertiesFrame;
	}
	protected void finalize() throws Throwable {
		if (m_verbose) System.out.println("finalize:"+this);
	}
	private String[] getSelections() {
		// Returns the lookup names of the selected entries in selection order.
		int[] indexes = m_peersList.getSelections();
		String[] lookupNames = new String[indexes.length];
		for (int i = 0 ; i < indexes.length ; i++) {
			lookupNames[i] = m_peersList.getItemAt(indexes[i], null).lookup;
		}
		return lookupNames;
	}
	private void updateDisplay() {
		// Redraws the list, beeps and brings the frame up if there is a connection.
		m_peersList.flush();
		m_tools.beep();
		displayFrame();
	}
	private void signalUsers() {
		// Clears feedback for every selected peer. The same {peer lookup, local lookup, "Clear",
		// null} array is reused, with slot 0 changed per peer, and is sent only for peers whose
		// marks changed.
		int[] indexes = m_peersList.getSelections();
		String[] response = new String[4];
		response[1] = m_props[0];
		response[2] = "Clear";
		for (int i = 0 ; i < indexes.length ; i++) {
			response[0] = stateChanged(null, indexes[i], CLEAR_FEEDBACK, true);
			if (response[0] != null) ClassRegistry.doCommand("ConnectionManager", 109, response);
		}
		m_peersList.flush();
	}
	public void run() {
// Get the connection
		try {
			// Any failure to get the connection leaves it null, which skips image loading and
			// property setup; the applet still reports itself loaded below.
			m_connection = (Connection)ClassRegistry.doCommand("ConnectionManager", 119, null, true);
		} catch (Exception ex) {
			m_connection = null;
		}
		if (m_connection != null) {
// Preload the images
			try {
				if (PrivilegeManager.netscapeBrowser())
					netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
				// Loads every configured control image scaled by the list, after asking
				// PrivilegeManager for file access where it requires it.
				for (int i = 0 ; i < m_url.length; i++) {
					for (int j = 0; j < m_url[0].length; j++) {
						if (m_url[i][j] != null) {
							m_image[i][j] = m_peersList.getScaledImage(m_url[i][j]);
						}
					}
				}
				for (int i = 0 ; i < m_whiteboardUrl.length; i++) {
					m_whiteboardImage[i] = m_peersList.getScaledImage(m_whiteboardUrl[i]);
				}
				boolean encrypted = ClassRegistry.doBooleanCommand("ConnectionManager", 142, null, false);
				m_button[BUTTON_SIGNAL].load(
					new StringBuffer().append(m_tempDir).append("flagUp.gif").toString(),
					new StringBuffer().append(m_tempDir).append("flagDn.gif").toString());
				m_button[BUTTON_YES].load(
					new StringBuffer().append(m_tempDir).append("yesUp.gif").toString(),
					new StringBuffer().append(m_tempDir).append("yesDn.gif").toString());
				m_button[BUTTON_NO].load(
					new StringBuffer().append(m_tempDir).append("noUp.gif").toString(),
					new StringBuffer().append(m_tempDir).append("noDn.gif").toString());
				m_button[BUTTON_AUDIO].load(
					new StringBuffer().append(m_tempDir).append("micUp.gif").toString(),
					new StringBuffer().append(m_tempDir).append("micDn.gif").toString());
				m_button[BUTTON_VIDEO].load(
					new StringBuffer().append(m_tempDir).append("videoUp.gif").toString(),
					new StringBuffer().append(m_tempDir).append("videoDn.gif").toString());
				m_button[BUTTON_RC].load(
					new StringBuffer().append(m_tempDir).append("viewportUp.gif").toString(),
					new StringBuffer().append(m_tempDir).append("viewportDn.gif").toString());
				m_button[BUTTON_PRINT].load(
					new StringBuffer().append(m_tempDir).append("printUp.gif").toString(),
					new StringBuffer().append(m_tempDir).append("printDn.gif").toString());
				m_button[BUTTON_WHITEBOARD].load(
					new StringBuffer().append(m_tempDir).append("pencilUp.gif").toString(),
					new StringBuffer().append(m_tempDir).append("pencilDn.gif").toString());
				// The lock button shows keyUp in both states until lockSession swaps in the lock
				// image.
				m_button[BUTTON_LOCK].load(
					new StringBuffer().append(m_tempDir).append("keyUp.gif").toString(),
					new StringBuffer().append(m_tempDir).append("keyUp.gif").toString());
				// The cipher button starts with the image for the current encryption state.
				if (encrypted) {
					m_button[BUTTON_CIPHER].load(
						new StringBuffer().append(m_tempDir).append("encDn.gif").toString(),
						new StringBuffer().append(m_tempDir).append("encDn.gif").toString());
				} else {
					m_button[BUTTON_CIPHER].load(
						new StringBuffer().append(m_tempDir).append("unencUp.gif").toString(),
						new StringBuffer().append(m_tempDir).append("unencUp.gif").toString());
				}
				m_keyUp = FontUtilities.getImage(new StringBuffer().append(m_tempDir).
					append("keyUp.gif").toString());
				m_lockDn = FontUtilities.getImage(new StringBuffer().append(m_tempDir).
					append("lockDn.gif").toString());
				m_unencUp = FontUtilities.getImage(new StringBuffer().append(m_tempDir).
					append("unencUp.gif").toString());
				m_encDn = FontUtilities.getImage(new StringBuffer().append(m_tempDir).
					append("encDn.gif").toString());
			} catch (Exception ex) {
				Utilities.exceptionHandler(ex);
			}
			if (m_frame != null) FontUtilities.setIcon(m_frame, m_icon);
			if (m_loadedFromStub == false) {
				ClassRegistry.doCommand("ConnectionManager", 114, new Boolean(m_host));
			} else {
				m_props = (String[])ClassRegistry.doCommand("AppletManager", 107, this);
				if (m_showAll) addPeer(m_props, true);
			}
		}
		// Tells the AppletManager this applet is ready, then marks loading done and drops the
		// thread reference.
		ClassRegistry.doCommand("AppletManager", 101, "PeersApplet");
		m_loaded = true;
		m_thread = null;
	}
	public void windowIconified(WindowEvent e) {
	}
	private boolean peerEnabled(PeerData data, int control, int index, boolean state) {
		// Decides whether a state change may be applied to a peer and shows a tooltip when it may
		// not. Peers not yet initialized are always refused. Turning the viewport off is refused
		// for a host peer, and enabling options needs the peer's capability or base control.
		boolean rc = data.initialized;
		String string = data.initialized ? Strings.TOOLTIP_DISABLED : Strings.TOOLTIP_INITIALIZED;
		// Peers that aren't initialized yet are refused
		if (!data.initialized) index = -1;
		switch (index) {
			case VIEWPORT:
				string = Strings.TOOLTIP_HOST;
				if (state == false) rc = !data.host;
				break;
			case WHITEBOARD:
				// Enabling the whiteboard needs its capability. A capable peer falls through to
				// the RC check, which tests the same capability again.
				if (data.capable[index] == false && state) {
					rc = false;
					break;
				}
			case RC:
				if (state) rc = data.capable[index];
				break;
			case TRANSFER_VIEWPORT:
			case FILTER_VIEWPORT:
				if (state) rc = data.controls[VIEWPORT];
				break;
			case TALK:
				if (state) rc = data.controls[AUDIO];
				break;
			case CAMERA:
				if (state) rc = data.controls[VIDEO];
				break;
			default:
				break;
		}
		if (rc == false) {
			new ToolTipThread(m_button[m_ttIndex], string, 18);
		}
		return rc;
	}
	public void init() {
		// Reads all applet parameters before setDisplay, since menus, buttons and image paths
		// depend on them and on m_tempDir. The loader thread starts last.
		super.init();
		System.out.println(new StringBuffer(NAME).append(Strings.VERSION).toString());
		m_title = Strings.ATTENDEES;
		if (m_frame != null) m_frame.setTitle(m_title);
		m_tempDir = (String)ClassRegistry.doCommand("ConnectionManager", 133, null, true);
		m_host = AppletParameters.getString(this, "Type", "User").equalsIgnoreCase("Host");
		m_showAll = AppletParameters.getBoolean(this, "ShowAll", false);
		m_hidePrefix = AppletParameters.getString(this, "HidePrefix", null);
		m_icon = AppletParameters.getString(this, "Icon", new StringBuffer().append(m_tempDir).append("peersapplet.gif").toString());
		m_highCompression = AppletParameters.getInteger(this, "CompressionHigh", 8);
		m_mediumCompression = AppletParameters.getInteger(this, "CompressionMedium", 5);
		m_lowCompression = AppletParameters.getInteger(this, "CompressionLow", 2);
		m_recordPlayback = AppletParameters.getBoolean(this, "RecordPlayback", false);
		m_filters = AppletParameters.getBoolean(this, "Filters", false);
		m_scaling = AppletParameters.getBoolean(this, "Scaling", true);
		m_docking = AppletParameters.getBoolean(this, "Docking", false);
		m_ctrlEnabled[RC] =
			AppletParameters.getBoolean(this, "RemoteControl", true);
		m_ctrlEnabled[TRANSFER_VIEWPORT] =
			AppletParameters.getBoolean(this, "TransferViewport", true);
		m_ctrlEnabled[TRANSFER_CONTROL] =
			AppletParameters.getBoolean(this, "TransferControl", true);
		m_ctrlEnabled[0] =
			AppletParameters.getBoolean(this, "ToolBar", true);
		m_toolbarOption = AppletParameters.getBoolean(this, "ToolBarOption", true);
		m_signalButton = AppletParameters.getBoolean(this, "SignalButton", true);
		m_feedbackButton = AppletParameters.getBoolean(this, "FeedbackButton", false);
		m_printButton = AppletParameters.getBoolean(this, "PrintButton", false);
		m_audioControl = AppletParameters.getBoolean(this, "AudioControl", true);
		m_videoControl = AppletParameters.getBoolean(this, "VideoControl", true);
		m_topBar = AppletParameters.getBoolean(this, "TopBar", false);
		m_verbose = AppletParameters.getBoolean(this, "Verbose", false);
		m_debug = AppletParameters.getBoolean(this, "Debug", false);
		setDisplay(true, null);
		m_tools = getToolkit();
		m_thread = new Thread(this);
		m_thread.start();
	}
	private void controlEnable(int control, boolean action) {
		// Applies the state to every listed peer, then redraws once.
		for (int i = 0; i < m_peersList.getItemCount(); i++) {
			stateChanged(null, i, control, action);
		}
		m_peersList.flush();
	}
}
