/*
 * Coordinates a shared session between one host and its users: it tracks which peers join and
 * leave, picks the GUI page to show, and queues short status strings that callers poll through
 * checkQueue. init reads the applet parameters and starts a thread whose run method gets the
 * connection from the class registry, registers this object, and for popup users may start a
 * session query. After that, dataReceived turns incoming session messages into peer-table changes,
 * queue entries and loadGui calls, while public methods called from the page send requests out.
 * State such as m_inGroup, m_accepted, m_host, the per-control prompt states and the m_peers table
 * is shared between these callbacks, the helper threads and the page calls. Most outgoing work
 * goes through ClassRegistry.doCommand to named components or through m_connection.send.
 */
package dorlatro;

import java.awt.Toolkit;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dorlatro.connection.Connection;
import dorlatro.connection.DataListener;
import dorlatro.connection.Message;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.NativeSupport;
import dorlatro.utilities.StopThread;
import dorlatro.utilities.Utilities;

/**
 * Registered under NAME by run, so other components reach doCommand through the registry; as a
 * DataListener it is added to the connection as an extra listener.
 */
public class ExtensionApplet extends xApplet implements Runnable, ClassConnection, DataListener {
    public final static String NAME = "ExtensionApplet";
    /**
     * Command codes 100 to 108 accepted by doCommand, alongside the small numeric codes also
     * handled there.
     */
    public final static int INITIALIZE = 100;
    public final static int JOIN_GROUP = 101;
    public final static int LEAVE_GROUP = 102;
    public static final int SHOULD_LOAD = 103;
    public static final int VIEWER_ENABLED = 104;
    public static final int LOAD_GUI = 105;
    public static final int TOGGLE_VIEWPORT = 106;
    public static final int VIEWER_RC_ENABLED = 107;
    public static final int UPDATE_QUEUE = 108;
    /**
     * Names of GUI pages and prompts; loadGui sends a page name to AppletManager, and prompt names
     * are pushed as strings into message queues.
     */
    public final static String HOST_ACCEPT_PROMPT = "host_accept";
    public final static String HOST_OFFLINE_GUI = "host_offline";
    public final static String HOST_AVAILABLE_GUI = "host_available";
    public final static String USER_LOGIN_GUI = "user_login";
    public final static String USER_POLLING_GUI = "user_polling";
    public final static String USER_VIEWPORT_PROMPT = "user_viewport";
    public final static String USER_FILETRANSFER_PROMPT = "user_filetransfer";
    public final static String USER_RECOVERIT_PROMPT = "user_recoverit";
    public final static String USER_SYSINFO = "user_sysinfo";
    public final static String USER_STATUS = "user_status";
    public final static String USER_FEEDBACK = "feedback";
    public final static String USER_REBOOT = "user_reboot";
    public final static int REBOOT = 0x45;
    /**
     * Strings pushed into the per-page message queues; ABORT also drives m_queueEvent, which is
     * reset when ABORT is queued and set when checkQueue hands it out.
     */
    final static String ABORT = "Abort!";
    final static String REMOTE_STARTED = "RemoteViewPortStarted";
    final static String REMOTE_STOPPED = "RemoteViewPortStopped";
    final static String LOCAL_STARTED = "LocalViewPortStarted";
    final static String LOCAL_STOPPED = "LocalViewPortStopped";
    final static String LOCAL_RC_STARTED = "LocalControlStarted";
    final static String LOCAL_RC_STOPPED = "LocalControlStopped";
    final static String REMOTE_RC_STARTED = "RemoteControlStarted";
    final static String REMOTE_RC_STOPPED = "RemoteControlStopped";
    public final static String REMOTE_REJECTED = "ControlNotAccepted";
    final static String CHAT_RECEIVED = "ChatReceived";
    public final static String QUEUE_UPDATE = "QueueChanged";
    /**
     * Bit flags where HOST and USER combine into BOTH; m_ctrlTypes and m_guiTypes use them to mark
     * which side a control or page applies to.
     */
    final static int NONE = 0x0;
    final static int USER = 0x2;
    final static int HOST = 0x1;
    final static int BOTH = 0x3;
    
    private boolean m_remoteViewportRunning = false;
    private boolean m_localViewportRunning = false;
    private boolean m_rcLocalActive = false;
    private boolean m_rcRemoteActive = false;
    private Thread m_thread = null;
    private StopThread m_stopThread = null;
    private Toolkit m_tools = null;
    private Connection m_connection = null;
    /**
     * m_queueEvent tracks whether a queued ABORT has been consumed; the other three are set by
     * dataReceived or addPeer when a session list (4015), a join confirmation (4004) or a host
     * peer arrives.
     */
    private AbortableEvent m_queueEvent = new AbortableEvent();
    private AbortableEvent m_queryEvent = new AbortableEvent(true, false);
    private AbortableEvent m_loginEvent = new AbortableEvent(true, false);
    private AbortableEvent m_hostEvent = new AbortableEvent(true, false);
    /**
     * Seventeen entries indexed by control number; run widens entries 3 and 4 to BOTH for web
     * sessions, and INITIALIZE hands these arrays to AppletManager.
     */
    private int m_ctrlTypes[] = {BOTH, BOTH, BOTH, USER, HOST, BOTH, NONE, BOTH, NONE, BOTH, BOTH, NONE, BOTH, NONE, NONE, NONE, NONE};
    private boolean m_ctrlEnabled[] = {true, true, true, true, true, true, false, true, false, true, true, false, true, false, false, true, false};
    private String m_urlExtensions[] = new String[17];
    /**
     * Sentinel used when a parameter is absent; SessionId and QueueId default to it, and run and
     * loadGui compare against it.
     */
    final static String UNKNOWN = "lookup";
    private String m_type = null;
    private String m_query = null;
    private String m_userFeedback = null;
    private String m_sessionId = null;
    private String m_queueId = null;
    private boolean m_webExtra = false;
    private boolean m_webInteractive = false;
    private boolean m_host = false;
    private boolean m_inGroup = false;
    private String m_gui = "n/a";
    /**
     * Parallel arrays: m_guiTypes[i] marks whether page m_guis[i] belongs to the user or the host
     * side, and JOIN_GROUP sends both together.
     */
    private String m_guis[] = {USER_LOGIN_GUI, USER_POLLING_GUI, HOST_OFFLINE_GUI, HOST_AVAILABLE_GUI};
    private int m_guiTypes[] = {USER, USER, HOST, HOST};
    /**
     * Per-control prompt states kept by shouldLoad: IDLE, then PROMPTING while the user is asked,
     * then ACCEPTED after acceptControl grants it; the next load request turns ACCEPTED back into
     * IDLE.
     */
    final static int STATE_IDLE = 0;
    final static int STATE_PROMPTING = 1;
    final static int STATE_ACCEPTED = 2;
    private int m_controlState[] = new int[17];
    /**
     * Candidate session ids for a popup user; loadGui tries them in order, with m_index as the
     * next position to try.
     */
    private String m_sessions[] = null;
    private int m_index = 0;
    private boolean m_accepted = false;
    /**
     * Login details handed to helper threads: slot 0 holds the session id, 2 the name, 3 the role,
     * 7 a timestamp, and 9 the value sent as the LID parameter.
     */
    private String m_info[] = new String[20];
    /**
     * Strings last received with request 3015; acceptControl forwards them with its answer.
     */
    private String m_reboot[] = null;
    /**
     * Node record of the current peer; setMessageQueueInfo and rebootToUrl read fields 0, 32, 37,
     * 39 and 40 to 47 from it.
     */
    private String m_props[] = null;
    /**
     * Count of non-WebExtra peers a host is handling; in popup mode a second such peer arriving is
     * refused.
     */
    private int m_processing = 0;
    /**
     * Peers keyed by their node id, which is element 0 of each node record.
     */
    private Hashtable m_peers = new Hashtable();
    /**
     * Message queues keyed by page or prompt name, created on first use by getMessageQueue.
     */
    private Hashtable m_javaScript = new Hashtable();
    private boolean m_post = false;
    private boolean m_prompt = false;
    private boolean m_popup = false;
    private boolean m_destroyed = false;
    private boolean m_verbose = false;

    /**
     * Scans peers in hash-table order and returns the first one whose type matches and whose host
     * flag equals host, or null if none matches; with several matches the result depends on the
     * iteration order.
     */
    private String[] getNodeType(String type, boolean host) {
        String[] result = null;
        Enumeration enumeration = m_peers.elements();
        while (enumeration.hasMoreElements()) {
            String[] node = (String[])enumeration.nextElement();
            if (Messages.isNodeType(node, type)) {
                boolean isHost = Messages.isHost(node);
                if (host && isHost || !host && !isHost) {
                    result = node;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Only one StopThread exists at a time; start and destroy call abort, which cancels it and
     * clears the field so a later stop can create a new one.
     */
    public void stop() {
        if (m_stopThread == null) {
            m_stopThread = new StopThread(this);
            m_stopThread.start();
        }
    }
    
    /**
     * When url is null, builds an invite address from the base returned by ConnectionManager
     * command 128; the text before the first console marker becomes the prefix, with 'wiconsole'
     * checked before 'wdconsole', both case-insensitively. If no marker is found, url stays null
     * and reboot still sends it.
     */
    public void rebootToUrl(String url, String sessionId) {
        if (url == null) {
            String base = (String)ClassRegistry.doCommand("ConnectionManager", 128, null);
            if (base != null) {
                int consoleIndex = base.toLowerCase().indexOf("wiconsole");
                if (consoleIndex == -1)
                    consoleIndex = base.toLowerCase().indexOf("wdconsole");
                if (consoleIndex != -1) {
                    String prefix = base.substring(0, consoleIndex);
                    // Without an explicit session id, uses m_queueId up to its first comma; for
                    // example 'abc , def' gives 'abc', and a queue id with no comma is used whole.
                    if (sessionId == null) {
                        int commaIndex = m_queueId.indexOf(',');
                        sessionId
                            = commaIndex == -1 ? m_queueId : m_queueId.substring(0, commaIndex).trim();
                    }
                    // A user id without '@' gets a fixed domain appended, so the UID parameter
                    // carries an address-like value.
                    String userId = m_props[32];
                    if (userId.indexOf("@") == -1)
                        userId = new StringBuffer().append(userId).append("@users.example").toString();
                    url = new StringBuffer().append(prefix).append("GetHelp.asp?QUEUE=Invite&SID=").append(sessionId).append("&LID=").append(m_props[39]).append("&UID=").append(userId).toString();
                }
            }
        }
        reboot(url);
    }
    
    /**
     * Records the decision so that shouldLoad lets the next load of that control through, then
     * sends the answer on a helper thread with the first peer's id, the control number and
     * m_reboot. Control numbers at or above the array size are sent without being recorded.
     */
    public void acceptControl(int control, boolean accept) {
        if (control < m_controlState.length)
            m_controlState[control] = accept ? STATE_ACCEPTED : STATE_IDLE;
        Object[] objects = { firstNode(false), new Boolean(accept), new Integer(control), null, m_reboot };
        new HelperThread(objects).start();
    }
    
    /**
     * Builds the peer list with preferred peers at the front: host nodes for a user, and nodes
     * that are not WebExtra for a host. Each preferred node is inserted at index 0, so among
     * several of them the last one enumerated ends up first.
     */
    private Vector getUsers() {
        Vector vector = new Vector();
        Enumeration enumeration = m_peers.elements();
        while (enumeration.hasMoreElements()) {
            String[] node = (String[])enumeration.nextElement();
            if (!m_host && Messages.isHost(node))
                vector.insertElementAt(node, 0);
            else if (m_host && !Messages.isNodeType(node, "WebExtra"))
                vector.insertElementAt(node, 0);
            else
                vector.addElement(node);
        }
        return vector;
    }
        
    /**
     * Returns the full node record of the first peer from getUsers when full is true, otherwise a
     * one-element array holding only its id; returns null when there are no peers.
     */
    private String[] firstNode(boolean full) {
        String[] strings = null;
        Vector vector = getUsers();
        if (!vector.isEmpty())
            if (full)
                strings = (String[])vector.elementAt(0);
            else {
                strings = new String[1];
                strings[0] = ((String[])vector.elementAt(0))[0];
            }
        return strings;
    }
    
    /**
     * Decides whether an applet may start. Outside web sessions it always allows the load. A host
     * refuses the viewer while the remote viewport runs. For an accepted user in a group with
     * prompting on, the three named applets map to controls 4, 7 and 9: the first
     * FileTransferApplet request sets control 7 to PROMPTING, queues the file-transfer prompt and
     * refuses; after acceptControl(7, true) the next request passes and resets the state to IDLE.
     */
    private Boolean shouldLoad(String applet) {
        boolean load = true;
        if ((m_webInteractive || m_webExtra)) {
            if (m_host) {
                if (m_remoteViewportRunning && applet.equals("ViewportApplet"))
                    load = false;
            } else if (m_inGroup && m_prompt) {
                int control = 0;
                String prompt = null;
                if (applet.equals("ViewportApplet")) {
                    control = 4;
                    prompt = "user_viewport";
                } else if (applet.equals("FileTransferApplet")) {
                    control = 7;
                    prompt = "user_filetransfer";
                } else if (applet.equals("RecoverItApplet")) {
                    control = 9;
                    prompt = "user_recoverit";
                } else
                    return new Boolean(load);
                if (!m_accepted)
                    load = false;
                else if (m_controlState[control] == STATE_ACCEPTED)
                    m_controlState[control] = STATE_IDLE;
                else if (m_controlState[control] == STATE_PROMPTING)
                    load = false;
                else {
                    m_controlState[control] = STATE_PROMPTING;
                    updateMessageQueue("UserNav", prompt);
                    load = false;
                }
            }
        }
        // A refusal beeps only on the host side.
        if (!load && m_host)
            m_tools.beep();
        return new Boolean(load);
    }
    
    /**
     * Refusing sends command 125 for the pending peer. Accepting sends 124, resets the HostNav
     * queue to that peer's details and adds the peer fully, which reloads the GUI.
     */
    public void acceptUser(boolean accept) {
        if (!accept)
            ClassRegistry.doCommand("ConnectionManager", 125, m_props[0], true);
        else {
            ClassRegistry.doCommand("ConnectionManager", 124, m_props[0], true);
            clearMessageQueue("HostNav");
            setMessageQueueInfo("HostNav", m_props, false);
            addPeer(m_props, false);
        }
    }
    
    /**
     * Compares field 49 of the first peer's record with a fixed flag string; returns false when
     * there are no peers.
     */
    public boolean htmlUser() {
        boolean result = false;
        String[] strings = firstNode(true);
        if (strings != null)
            result = strings[49].equals("01010000000000000");
        return result;
    }
    
    /**
     * Moves the first peer from this session to target, and beeps when there is no peer.
     */
    public void transferSession1(String target) {
        String[] strings = firstNode(false);
        if (strings != null)
            transferSession(strings[0], m_sessionId, target);
        else
            m_tools.beep();
    }
    
    /**
     * Redirects the first peer's top frame to the feedback page, then leaves the group directly
     * instead of through a helper thread.
     */
    public void exitSession() {
        String[] strings = firstNode(false);
        if (strings != null && strings.length > 0)
            m_connection.send(Messages.marshallDistributeRequest(strings, Messages.marshallRedirectionRequest(m_userFeedback, null, null, "_top", null)));
        leaveGroup(false);
    }
    
    private void clearMessageQueue(String key) {
        Vector vector = getMessageQueue(key);
        vector.removeAllElements();
    }
    
    /**
     * Entry point for registry commands. It returns a Boolean for codes 0, 1, SHOULD_LOAD and a
     * user's TOGGLE_VIEWPORT, and null otherwise; codes it does not recognize are only logged.
     */
    public Object doCommand(int i, Object object) {
        Object result = null;
        if (m_verbose)
            System.out.println(new StringBuffer().append(NAME).append(":").append(i).append(":").append(object).toString());
        switch (i) {
        // Sets the role from the string. A web-interactive user is switched to web-extra. A host
        // in a web-extra session switches back to web-interactive, takes the first peer as
        // m_props, and counts that peer in m_processing unless it is WebExtra.
        case 5:
            m_host = ((String)object).equals("Host");
            if (!m_host && m_webInteractive) {
                m_webExtra = true;
                m_webInteractive = false;
            } else if (m_host) {
                m_processing = (!firstNodeType("WebExtra") ? 1 : NONE);
                if (m_webExtra) {
                    m_webExtra = false;
                    m_webInteractive = true;
                }
                m_props = firstNode(true);
            }
            loadGui();
            break;

        case 0:
            result = new Boolean(true);
            break;

        // Handled as a connection failure: dataError detaches the listener and forgets all peers.
        case 6:
            dataError(null, null);
            break;
                
        case 1:
            result = new Boolean(true);
            break;
                
        case 12:
            m_rcLocalActive = true;
            m_localViewportRunning = true;
            toggleRemoteControl(true);
            break;
                
        case TOGGLE_VIEWPORT:
            if (m_host)
                toggleRemoteViewport();
            else
                result = new Boolean(true);
            break;
                
        // Hands the control-type, enabled-flag and URL-extension arrays to AppletManager; run may
        // already have widened m_ctrlTypes before this point.
        case INITIALIZE:
            ClassRegistry.doCommand("AppletManager", 111, m_ctrlTypes);
            ClassRegistry.doCommand("AppletManager", 115, m_ctrlEnabled);
            ClassRegistry.doCommand("AppletManager", 112, m_urlExtensions);
            break;
                
        case VIEWER_ENABLED:
            trackControls(false, BOTH, ((Boolean)object).booleanValue());
            break;
                
        // Toggles only when the requested state differs from m_rcRemoteActive, so a repeated
        // request changes nothing.
        case VIEWER_RC_ENABLED:
            if (m_host && m_remoteViewportRunning && m_rcRemoteActive != ((Boolean)object).booleanValue())
                toggleRemoteControl(false);
            break;
                
        // Registers the page list, then joins directly for a host or a web-extra node outside
        // popup mode; in every other case it only shows the current page.
        case JOIN_GROUP:
            Object[] objects = { m_guis, m_guiTypes };
            ClassRegistry.doCommand("AppletManager", 113, objects);
            if (!m_popup && (m_webExtra || m_host))
                joinGroup();
            else
                loadGui();
            break;
                
        case LEAVE_GROUP:
            if (object != null && object instanceof Boolean)
                leaveGroup(((Boolean)object).booleanValue());
            else
                leaveGroup();
            break;
                
        case SHOULD_LOAD:
            result = shouldLoad((String)object);
            break;
                
        case LOAD_GUI:
            loadGui();
            break;
                
        // Code 8 carries an Object[] whose element 2 is the control and marks that control
        // running; code 9 carries the control as an Integer and marks it stopped. Both update the
        // local side.
        case 9:
        case 8:
            if (object != null)
                trackControls(true, i == 8 ? ((Integer)((Object[])object)[2]).intValue() : ((Integer)object).intValue(), i == 8);
            break;

        default:
            System.out.println(new StringBuffer().append(NAME).append(":UNKNOWN:").append("doCommand").append(":").append(i).toString());
            break;
        }
        return result;
    }
        
    /**
     * Sends a Start command for the named applet to the first peer.
     */
    public void load(String applet) {
        m_connection.send(Messages.marshallDistributeRequest(firstNode(false), Messages.marshallControlCommand(applet, "Start")));
    }
        
    /**
     * Only the host tracks control 3, the viewport. Stopping a viewport also clears the matching
     * remote-control flag and queues that stop before the viewport stop, so the page reads the
     * control stop first.
     */
    private void trackControls(boolean local, int control, boolean running) {
        if (m_host && control == 3)
            if (local) {
                m_localViewportRunning = running;
                if (!m_localViewportRunning) {
                    m_rcLocalActive = false;
                    updateMessageQueue("HostNav", LOCAL_RC_STOPPED);
                }
                updateMessageQueue("HostNav", m_localViewportRunning ? LOCAL_STARTED : LOCAL_STOPPED);
            } else {
                m_remoteViewportRunning = running;
                if (!m_remoteViewportRunning) {
                    m_rcRemoteActive = false;
                    updateMessageQueue("HostNav", REMOTE_RC_STOPPED);
                }
                updateMessageQueue("HostNav", m_remoteViewportRunning ? REMOTE_STARTED : REMOTE_STOPPED);
            }
    }

    public ExtensionApplet() {
    }

    /**
     * Cancels any StopThread that stop has started.
     */
    public void start() {
        abort();
    }

    /**
     * Sends request 3015 carrying the URL to the first peer on a helper thread; nothing is sent
     * when there is no peer.
     */
    private void reboot(String url) {
        String[] strings = firstNode(false);
        if (strings != null && strings.length > 0) {
            String[] urls = { url };
            new HelperThread(m_connection, Messages.marshallDistributeRequest(strings, new Message(8, 3015, Messages.marshallStrings(urls)))).start();
        }
    }
    
    public void dispatchMessage(Connection connection, Message message) {
    }
    
    public void reboot() {
        reboot(null);
    }

    public void leaveGroup() {
        leaveGroup(true);
    }
    
    /**
     * Beeps when not in a group, and web-extra nodes never leave here. A WebExtra-type host beeps
     * and stays, a non-popup host redirects the user away and stays, and a popup host continues.
     * With useHelper outside popup mode, a helper thread does the leaving with m_info. Otherwise
     * the flags and peers are cleared, ABORT is queued on a navigation page, ConnectionManager
     * gets command 123, and a popup starts a helper given m_queueEvent only when an ABORT was
     * queued.
     */
    private void leaveGroup(boolean useHelper) {
        if (!m_inGroup)
            m_tools.beep();
        else if (!m_webExtra) {
            if (m_host) {
                boolean stay = true;
                if (m_type.equals("WebExtra"))
                    m_tools.beep();
                else if (m_popup)
                    stay = false;
                else {
                    String[] strings = firstNode(false);
                    if (strings != null && strings.length > 0)
                        m_connection.send(Messages.marshallDistributeRequest(strings, Messages.marshallRedirectionRequest(m_userFeedback, null, null, "_top", null)));
                }
                if (stay)
                    return;
            }
            if (!m_popup && useHelper) {
                m_info[0] = m_sessionId;
                new HelperThread(m_info).start();
            } else {
                m_accepted = false;
                m_inGroup = false;
                m_peers.clear();
                boolean navigating
                        = m_gui.equals("UserNav") || m_gui.equals("HostNav");
                if (navigating)
                    updateMessageQueue(m_gui, ABORT);
                ClassRegistry.doCommand("ConnectionManager", 123, null);
                if (m_popup)
                    new HelperThread(navigating ? m_queueEvent : null, false).start();
            }
        }
    }
    
    /**
     * Beeps if already in a group; a popup user does nothing, and everyone else joins on a helper
     * thread given m_loginEvent.
     */
    public void joinGroup() {
        if (m_inGroup)
            m_tools.beep();
        else if (!m_popup || m_host)
            new HelperThread(m_loginEvent, 22222, m_host).start();
    }
    
    /**
     * Needs a non-empty name and lid and no current group. It fills the m_info login slots, then a
     * popup starts a helper, a user whose login event is already set starts the host search with
     * both events, and any other caller hears a beep.
     */
    public void locateHost(String name, String unused, String lid) {
        if (!m_inGroup && name != null && lid != null && name.length() != 0 && lid.length() != 0) {
            m_info[2] = name;
            m_info[3] = "User";
            m_info[9] = lid;
            m_info[7] = new Date().toString();
            m_info[0] = m_sessionId;
            if (m_popup)
                new HelperThread(null, false).start();
            else if (m_loginEvent.isSet())
                new HelperThread(m_loginEvent, 20000, m_hostEvent, 22222, m_info).start();
            else
                m_tools.beep();
        } else
            m_tools.beep();
    }
    
    /**
     * Sends a TransferSession command that moves node from one session to another.
     */
    public void transferSession(String node, String fromSession, String toSession) {
        String[] strings = { "TransferSession", node, fromSession, toSession };
        m_connection.send(Messages.marshallCommandMessage(strings));
    }

    public void transferSession2(String node, String fromSession) {
        transferSession(node, fromSession, m_sessionId);
    }

    public void dataSent(Connection connection, Message message) {
    }
    
    /**
     * Sends the first peer back to the queue id, and beeps when there is no peer.
     */
    public void transferSession0() {
        String[] strings = firstNode(false);
        if (strings != null)
            transferSession(strings[0], m_sessionId, m_queueId);
        else
            m_tools.beep();
    }
    
    /**
     * Appends fields 32, 39 and 37 of the node record. With full it then adds three formatted
     * lines, for example fields 40 and 41 as 'a x b', and finally field 39 again, in the order the
     * reader expects. Stand-alone mode queues nothing.
     */
    private void setMessageQueueInfo(String key, String[] info, boolean full) {
        if (xApplet.standAlone)
            return;
        Vector messageQueue = getMessageQueue(key);
        messageQueue.addElement(info[32]);
        messageQueue.addElement(info[39]);
        messageQueue.addElement(info[37]);
        if (full) {
            messageQueue.addElement(new StringBuffer().append(info[42]).append(" Java V").append(info[43]).append(" Class V").append(info[44]).toString());
            messageQueue.addElement(new StringBuffer().append(info[45]).append(" ").append(info[46]).append(" (").append(info[47]).append(")").toString());
            messageQueue.addElement(new StringBuffer().append(info[40]).append(" x ").append(info[41]).toString());
        }
        messageQueue.addElement(info[39]);
    }
    
    /**
     * Runs only once. It cancels any pending stop, stops the start-up thread if it is still set,
     * unregisters from the registry, detaches from the connection and aborts all four events.
     */
    public void destroy() {
        if (!m_destroyed) {
            m_destroyed = true;
            abort();
            if (m_thread != null)
                m_thread.stop();
            ClassRegistry.remClass(NAME, this);
            if (m_connection != null)
                m_connection.removeExtraListener(this);
            m_queryEvent.abort();
            m_queueEvent.abort();
            m_loginEvent.abort();
            m_hostEvent.abort();
            if (m_verbose)
                System.out.println(new StringBuffer().append(NAME).append(":").append("destroyed").toString());
        }
    }
    
    /**
     * Beeps when there is no peer or while the local viewport runs; otherwise sends Start or Stop.
     * The value returned is the state before the command takes effect, because the flag changes
     * only in trackControls.
     */
    public boolean toggleRemoteViewport() {
        String[] strings = firstNode(false);
        if (strings == null || m_localViewportRunning)
            m_tools.beep();
        else if (!m_remoteViewportRunning)
            m_connection.send(Messages.marshallDistributeRequest(strings, Messages.marshallControlCommand("ViewportApplet", "Start")));
        else
            m_connection.send(Messages.marshallDistributeRequest(strings, Messages.marshallControlCommand("ViewportApplet", "Stop")));
        return m_remoteViewportRunning;
    }

    private void addPeer(Message message, boolean updateOnly) {
        addPeer(Messages.unmarshallNodeUpdate(message), updateOnly);
    }
    
    /**
     * With updateOnly, only peers already in the table are replaced. A full add also sets
     * m_hostEvent when a user sees a host, stores a host's non-WebExtra peer field 39 in m_info[9]
     * for the LID parameter, and reloads the GUI.
     */
    private void addPeer(String[] strings, boolean updateOnly) {
        if (!updateOnly || m_peers.get(strings[0]) != null) {
            m_peers.remove(strings[0]);
            m_peers.put(strings[0], strings);
            if (!updateOnly) {
                if (!m_host && Messages.isHost(strings))
                    m_hostEvent.set();
                else if (m_host && !Messages.isNodeType(strings, "WebExtra"))
                    m_info[9] = strings[39];
                loadGui();
            }
        }
    }
        
    /**
     * Pops the oldest string for key, or returns an empty string if the queue is empty. Handing
     * out ABORT sets m_queueEvent, marking that the abort has been consumed.
     */
    public String checkQueue(String key) {
        Vector vector = getMessageQueue(key);
        String message = null;
        if (vector.isEmpty())
            message = "";
        else {
            message = (String)vector.elementAt(0);
            vector.removeElementAt(0);
            if (m_verbose)
                System.out.println(new StringBuffer().append("checkQueue:").append(key).append(" <- ").append(message).toString());
        }
        if (message.equals(ABORT))
            m_queueEvent.set();
        return message;
    }
        
    public void manageSocket(Socket socket, DataInputStream datainputstream, byte[] bs) {
    }
    
    /**
     * A user never queues to HostNav. In stand-alone mode the message goes to the QUEUE_UPDATE
     * component instead of a queue. Queuing ABORT resets m_queueEvent until checkQueue hands it
     * out.
     */
    private void updateMessageQueue(String key, String message) {
        if (m_verbose)
            Utilities.println(new StringBuffer().append("updateMessageQueue:").append(key)
                .append("<-").append(message).toString());
        if (!m_host && key.equals("HostNav"))
            return;
        if (xApplet.standAlone) {
            ClassRegistry.doCommand(QUEUE_UPDATE, UPDATE_QUEUE, message);
            return;
        }
        Vector vector = getMessageQueue(key);
        vector.addElement(message);
        if (message.equals(ABORT))
            m_queueEvent.reset();
    }
    
    private void abort() {
        if (m_stopThread != null) {
            m_stopThread.abort();
            m_stopThread = null;
        }
    }
    
    protected void finalize() throws Throwable {
        if (m_verbose)
            System.out.println(new StringBuffer().append("finalize").append(":").append(this).toString());
    }
    
    /**
     * For remote control it needs the remote viewport running, then flips the flag, tells
     * ViewerApplet, queues the new state and informs ConnectionManager with control 4. For local
     * control it needs a peer and a running local viewport, informs ConnectionManager with BOTH
     * and queues the state; on the user side it also tells ViewportApplet. It returns the flag of
     * the side asked for.
     */
    public boolean toggleRemoteControl(boolean local) {
        if (!local) {
            if (!m_remoteViewportRunning)
                m_tools.beep();
            else {
                m_rcRemoteActive = !m_rcRemoteActive;
                ClassRegistry.doCommand("ViewerApplet", 10, new Boolean(m_rcRemoteActive));
                updateMessageQueue("HostNav", m_rcRemoteActive ? REMOTE_RC_STARTED : REMOTE_RC_STOPPED);
                Object[] objects = {firstNode(false), new Boolean(m_rcRemoteActive), 
                    new Integer(4), null};
                ClassRegistry.doCommand("ConnectionManager", 105, objects);
            }
        } else {
            String[] strings = firstNode(false);
            if (strings == null || !m_localViewportRunning)
                m_tools.beep();
            else {
                m_rcLocalActive = !m_rcLocalActive;
                Object[] objects = {strings, new Boolean(m_rcLocalActive), 
                    new Integer(BOTH), null};
                ClassRegistry.doCommand("ConnectionManager", 105, objects);
                updateMessageQueue("HostNav", m_rcLocalActive ? LOCAL_RC_STARTED : LOCAL_RC_STOPPED);
                if (!m_host)
                    ClassRegistry.doCommand("ViewportApplet", 104, new Boolean(true));
            }
        }
        return local ? m_rcLocalActive : m_rcRemoteActive;
    }
    
    /**
     * Runs once, on the thread started by init. Without a connection nothing is registered.
     * Otherwise it builds the feedback URL from base and suffix, reads the session type, and
     * registers as listener and in the registry before starting any query, so replies reach
     * dataReceived.
     */
    public void run() {
        try {
            m_connection = (Connection)ClassRegistry.doCommand("ConnectionManager", 119, null, true);
        } catch (Exception exception) {
            m_connection = null;
        }
        if (m_connection != null) {
            String base = (String)ClassRegistry.doCommand("ConnectionManager", 128, null, true);
            String suffix = (String)ClassRegistry.doCommand("ConnectionManager", 132, null, true);
            m_userFeedback = new StringBuffer().append(base).append(USER_FEEDBACK).append(suffix).toString();
            m_type
                = (String)ClassRegistry.doCommand("ConnectionManager", 121, null, true);
            m_webInteractive = m_type.equals("WebInteractive");
            m_webExtra = m_type.equals("WebExtra");
            if (m_webInteractive || m_webExtra) {
                // Web sessions let both sides use controls 3 and 4.
                m_ctrlTypes[4] = m_ctrlTypes[3] = BOTH;
            }
            m_connection.addExtraListener(this);
            ClassRegistry.addClass(NAME, this);
            // A popup user without a session id queries for sessions on a helper thread; with an
            // id, that single id becomes the list that loadGui tries.
            if (m_popup && !m_host && !m_webExtra) {
                m_sessionId = AppletParameters.getString(this, "SessionId", UNKNOWN);
                if (m_sessionId.equals(UNKNOWN))
                    new HelperThread(m_queryEvent, 22222, 555, m_query).start();
                else {
                    m_sessions = new String[1];
                    m_sessions[0] = m_sessionId;
                }
            }
        }
        // Cleared so that destroy does not stop a thread that has already finished.
        m_thread = null;
    }
    
    /**
     * Handles control 0 and 8 messages by request number, and control 1 request 3 as chat. It
     * returns true for requests it consumes: 3002, 3003, 3010, 4015, a handled 4014, and a claimed
     * 2001.
     */
    public boolean dataReceived(Connection connection, Message message) {
        boolean result = false;
        int control = message.getControl();
        if (control == 0 || control == 8) {
            switch (message.getRequest()) {
            // A web-extra node claims control updates 7, 9 and 12 when a non-host WebInteractive
            // peer is present.
            case 2001:
                if (!m_webExtra)
                    break;
                int controlType = ((Integer)Messages.unmarshallControlUpdate(message)[0]).intValue();
                if (controlType == 9 || controlType == 12 || controlType == 7)
                    if (getNodeType("WebInteractive", false) != null) {
                        result = true;
                        break;
                    }
                break;
                
            // A node joined. A popup host refuses a non-WebExtra user when one is already being
            // handled; for example, with m_processing at 1 the increment makes it 2 and command
            // 125 is sent. Otherwise a popup host prompts through host_accept, a non-popup host
            // accepts at once, and all other nodes are added as peers.
            case 3000:
                String[] strings = Messages.unmarshallNodeUpdate(message);
                if (m_post && !m_host)
                    new NativeSupport().PostMessage("DorlatroRcsTrayIcon", 273, 1072, 0, strings[32]);
                if (m_host && !Messages.isNodeType(strings, "WebExtra")) {
                    if (m_popup && ++m_processing > 1)
                        ClassRegistry.doCommand("ConnectionManager", 125, strings[0], true);
                    else {
                        m_props = strings;
                        if (m_popup) {
                            clearMessageQueue(HOST_ACCEPT_PROMPT);
                            setMessageQueueInfo(HOST_ACCEPT_PROMPT, strings, false);
                            updateMessageQueue(m_gui, HOST_ACCEPT_PROMPT);
                        } else {
                            ClassRegistry.doCommand("ConnectionManager", 124, m_props[0], true);
                            clearMessageQueue("HostNav");
                            setMessageQueueInfo("HostNav", m_props, false);
                            addPeer(m_props, false);
                        }
                    }
                } else {
                    addPeer(strings, false);
                    if (m_host && firstNodeType("WebExtra"))
                        m_props = strings;
                }
                break;

            // Acceptance from the other side lets the user page switch to UserNav on the reload.
            case 3002:
                m_accepted = true;
                result = true;
                loadGui();
                break;
                    
            // Stores the reboot strings and queues the reboot prompt for the user page.
            case 3015:
                m_reboot = Messages.unmarshallStrings(message);
                updateMessageQueue("UserNav", USER_REBOOT);
                break;
                    
            case 3005:
                leaveGroup();
                break;
                    
            case 3003:
                result = true;
                leaveGroup();
                break;
                    
            // A rejection is shown on the current page; an acceptance of any control other than 4
            // is passed to AppletManager.
            case 3010:
                Object[] objects = Messages.unmarshallAcceptControlRequest(message);
                int acceptedControl = ((Integer)objects[0]).intValue();
                if (!((Boolean)objects[2]).booleanValue())
                    updateMessageQueue(m_gui, REMOTE_REJECTED);
                else {
                    if (acceptedControl != 4)
                        ClassRegistry.doCommand("AppletManager", 109, new Integer(acceptedControl));
                }
                result = true;
                break;
                    
            // A node left: the host's processing count drops for non-WebExtra nodes, the peer is
            // forgotten and the GUI reloads.
            case 3004:
                String[] leaving = Messages.unmarshallNodeUpdate(message);
                if (m_post && !m_host)
                    new NativeSupport().PostMessage("DorlatroRcsTrayIcon", 273, 1071, 0, null);
                if (m_host && !Messages.isNodeType(leaving, "WebExtra"))
                    m_processing--;
                m_peers.remove(leaving[0]);
                loadGui();
                break;
                    
            // Updates only peers that are already known.
            case 3001:
                addPeer(message, true);
                break;
                    
            // Join confirmation: releases m_loginEvent. On the first join it marks the group
            // joined, auto-accepts hosts and web-extra nodes, resets a user's prompt states, and a
            // non-popup host enables its queue before the GUI loads.
            case 4004:
                showStatus(Strings.JOINED_SESSION);
                if (m_post && !m_host)
                    new NativeSupport().PostMessage("DorlatroRcsTrayIcon", 273, 1071, 0, null);
                m_loginEvent.set();
                if (!m_inGroup) {
                    m_inGroup = true;
                    if (m_host || m_webExtra)
                        m_accepted = true;
                    if (!m_host) {
                        for (int index = 0; index < m_controlState.length; index++)
                            m_controlState[index] = STATE_IDLE;
                    }
                    if (!m_popup && m_host) {
                        String[] queueCommand = { m_queueId, "Enable", null, null };
                        ClassRegistry.doCommand("ConnectionManager", 137, queueCommand, true);
                    }
                    loadGui();
                }
                break;
                    
            // Session list received: loadGui tries it from index 0, and an empty list starts
            // another query with 9999 in place of the 555 used in run.
            case 4015:
                m_queryEvent.set();
                m_sessions = Messages.unmarshallDataBaseQuery(message);
                m_index = 0;
                loadGui();
                if (m_sessions.length == 0)
                    new HelperThread(m_queryEvent, 22222, 9999, m_query).start();
                result = true;
                break;
                    
            case 4014:
                String[] command = Messages.unmarshallCommandMessage(message);
                if (!m_webExtra && command[0].equals("TransferSession")) {
                    m_info[0] = command[1];
                    new HelperThread(m_info).start();
                    result = true;
                }
                break;
                    
            // Queue changes are shown only outside popup mode.
            case 4020:
                if (!m_popup)
                    updateMessageQueue(m_gui, QUEUE_UPDATE);
                break;
            }
        } else if (control == 1 && message.getRequest() == 3)
            updateMessageQueue(m_gui, CHAT_RECEIVED);
        return result;
    }
    
    /**
     * Asks ConnectionManager to end the first peer with command 115; nothing happens when there is
     * no peer.
     */
    public void terminate() {
        String[] strings = firstNode(false);
        if (strings != null)
            ClassRegistry.doCommand("ConnectionManager", 115, strings);
    }
    
    /**
     * Creates a queue on first use, so callers never receive null.
     */
    private Vector getMessageQueue(String key) {
        Vector vector = (Vector)m_javaScript.get(key);
        if (vector == null) {
            vector = new Vector();
            m_javaScript.put(key, vector);
        }
        return vector;
    }
    
    /**
     * Synchronized so that reloads from the listener, helper threads and page calls do not
     * interleave. It picks the next page from the role and state, and switches only when the name
     * differs from m_gui.
     */
    private synchronized void loadGui() {
        String gui = null;
        if (m_webExtra)
            gui = m_host ? "HostNav" : "UserNav";
        else if (!m_host) {
            if (m_info[2] == null)
                gui = USER_LOGIN_GUI;
            else {
                gui = USER_POLLING_GUI;
                if (!m_inGroup) {
                    // A logged-in popup user outside a group tries each candidate in turn. With
                    // two sessions m_index goes 0, 1, then 2; at 2 a known session id sends the
                    // top frame to Busy.asp, while an unknown one starts a new query.
                    if (m_popup) {
                        if (m_sessions.length != 0 && m_loginEvent.isSet()) {
                            if (m_index >= m_sessions.length) {
                                if (!m_sessionId.equals(UNKNOWN)) {
                                    String[] strings
                                        = { "_top", new StringBuffer().append(ClassRegistry.doCommand("ConnectionManager", 128, null, true)).append("Busy.asp").toString() };
                                    ClassRegistry.doCommand("ConnectionManager", 118, strings, true);
                                } else
                                    new HelperThread(m_queryEvent, 22222, 9999, m_query).start();
                            } else {
                                m_info[0] = m_sessions[m_index++];
                                new HelperThread(m_loginEvent, 20000, m_hostEvent, 22222, m_info).start();
                            }
                        }
                    }
                } else {
                    // A non-popup user with no peers left loses acceptance and falls back to the
                    // polling page.
                    if (!m_popup && getUsers().isEmpty())
                        m_accepted = false;
                    if (m_accepted)
                        gui = "UserNav";
                }
            }
        } else {
            // Outside a group the host shows the available page, or the offline page in popup
            // mode, and resets its count. In a group with no users it either aborts a pending
            // accept prompt or starts a helper when leaving HostNav; with users it switches to
            // HostNav, refreshing peers and chat on the switch.
            gui = HOST_AVAILABLE_GUI;
            if (!m_inGroup) {
                if (m_popup)
                    gui = HOST_OFFLINE_GUI;
                m_processing = NONE;
            } else if (getUsers().isEmpty()) {
                if (m_gui.equals(HOST_AVAILABLE_GUI) && m_processing == 0)
                    updateMessageQueue(HOST_ACCEPT_PROMPT, ABORT);
                else if (m_gui.equals("HostNav"))
                    new HelperThread().start();
                ClassRegistry.doCommand("ChatApplet", 101, null);
            } else {
                gui = "HostNav";
                if (!m_gui.equals(gui)) {
                    ClassRegistry.doCommand("PeersApplet", 2, null);
                    ClassRegistry.doCommand("ChatApplet", 2, null);
                }
            }
        }
        // Entries left in the old page's queue are logged and dropped, so the new page does not
        // read stale messages. The new page gets LID for a host or SID for a user when that value
        // is known.
        if (gui != null && !m_gui.equals(gui)) {
            Vector queue = getMessageQueue(m_gui);
            if (!queue.isEmpty()) {
                Utilities.println(new StringBuffer().append(m_gui).append(" message queue NOT empty!").toString());
                for (int i = 0; i < queue.size(); i++)
                    Utilities.println((String) queue.elementAt(i));
                clearMessageQueue(m_gui);
            }
            
            String[] args = { gui, null };
            if (m_host && m_info[9] != null)
                args[1] = new StringBuffer().append("?LID=").append(m_info[9]).toString();
            else if (!m_host && m_info[0] != null)
                args[1] = new StringBuffer().append("?SID=").append(m_info[0]).toString();
            ClassRegistry.doCommand("AppletManager", 109, args);
            m_gui = gui;
        }
    }

   /**
    * Reads the applet parameters with their defaults, then starts the thread that finishes setup
    * in run; m_host is set only when Type equals Host, ignoring letter case.
    */
   public void init() {
      System.out.println(new StringBuffer().append(NAME).append(Strings.VERSION).toString());
      m_tools = getToolkit();
      m_query = AppletParameters.getString(this, "Query", "Public");
      m_host = AppletParameters.getString(this, "Type", "User").equalsIgnoreCase("Host");
      m_sessionId = AppletParameters.getString(this, "SessionId", UNKNOWN);
      m_queueId = AppletParameters.getString(this, "QueueId", UNKNOWN);
      m_prompt = AppletParameters.getBoolean(this, "Prompt", true);
      m_popup = AppletParameters.getBoolean(this, "PopupType", false);
      m_post = AppletParameters.getBoolean(this, "PostMessage", false);
      m_verbose = AppletParameters.getBoolean(this, "Verbose", false);
      m_thread = new Thread(this);
      m_thread.start();
   }

    /**
     * Ignores both arguments; it detaches this listener from the current connection and forgets
     * all peers.
     */
    public void dataError(Connection connection, String string) {
        m_connection.removeExtraListener(this);
        m_peers.clear();
    }
    
    /**
     * Fills the sysinfo and status queues with the current peer's full details, then tells the
     * host page to show them.
     */
    public void sysinfo() {
        clearMessageQueue(USER_SYSINFO);
        setMessageQueueInfo(USER_SYSINFO, m_props, true);
        clearMessageQueue(USER_STATUS);
        setMessageQueueInfo(USER_STATUS, m_props, true);
        updateMessageQueue("HostNav", USER_SYSINFO);
    }
    
    /**
     * True only when the first peer from getUsers has the given type; false when there are no
     * peers.
     */
    private boolean firstNodeType(String type) {
        Vector vector = getUsers();
        if (!vector.isEmpty())
            return Messages.isNodeType((String[])vector.elementAt(0), type);
        return false;
    }
}
