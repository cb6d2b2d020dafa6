/*
 * Coordinates a set of named controls that are loaded into browser frames, routing commands and
 * network messages between them through ClassRegistry. The worker thread started by init fetches
 * the Connection, builds the ControlObject table from applet parameters, waits for the join reply
 * and then services the preload queue and transfer controls. Controls are loaded by pointing a
 * frame at their URL with showDocument. Each then reports back through doCommand with
 * MODULE_LOADING and MODULE_LOADED, which clear its flags, start it and flush the messages queued
 * for it while it was absent. The flags in m_controls and the loading counter are touched both by
 * the worker and by callers of doCommand and messageReceived. That is why the methods that change
 * them are synchronized on the applet.
 */
package dorlatro;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import dorlatro.awt.PromptDialog;
import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.StopThread;
import dorlatro.utilities.Utilities;

/**
 * Registered in ClassRegistry under NAME, so the other controls reach it through doCommand, while
 * the Connection delivers messages for control types 0 and 8 to messageReceived.
 */
public class PeersStubApplet extends xApplet implements Runnable,ClassConnection,MessageListener {
	/**
	 * Key under which run registers this object and under which destroy removes it;
	 * doCommand(1,NAME) answers for this object itself.
	 */
	public static final String NAME="AppletManager";
	// internal messages
	public static final int MODULE_LOADING=100;
	public static final int MODULE_LOADED=101;
	public static final int IS_ENABLED=102;
	public static final int GET_CONTROL_INITIALIZER=103;
	public static final int GET_PROPERTY=104;
	public static final int GET_SESSION_INFO=105;
	/**
	 * Positions in the String array returned by GET_SESSION_INFO, filled from m_props entries 1, 5
	 * and 6.
	 */
	public static final int SESSION_ID=0;
	public static final int SESSION_NAME=1;
	public static final int SESSION_DESCRIPTION=2;
	public static final int GET_USERS=106;
	public static final int ADD_MANAGER=107;
	public static final int IS_HOST=108;
	// load module and its argument indices
	public static final int LOAD_MODULE=109;
	/**
	 * Positions in the Object array accepted by the LOAD_MODULE command; the entry at LOAD_START
	 * must be a Boolean, like those at LOAD_SHOW and LOAD_RELOAD.
	 */
	public static final int LOAD_NAME=0;
	public static final int LOAD_SHOW=1;
	public static final int LOAD_START=2;
	public static final int LOAD_RELOAD=3;
	public static final int LOAD_INIT=4;
	public static final int LOAD_ARGS=5;
	public static final int LOAD_SIZE=6;
	public static final int STOP_ALL_CONTROLS=110;
	public static final int SET_CONTROL_TYPES=111;
	public static final int SET_URL_EXTENSIONS=112;
	public static final int ADD_GUIS=113;
	/**
	 * Positions in the Object array of ADD_GUIS: a String array of names and an int array of
	 * types, read pairwise by the same index.
	 */
	public static final int CTRL_GUIS=0;
	public static final int CTRL_TYPES=1;
	public static final int PRELOAD_DONE=114;
	public static final int SET_CONTROL_ENABLED=115;
	public static final int ALERT=116;
	public static final int IS_LOADED=117;
	public static final int QUEUE_MSG=118;
	
	// control types
	public static final int CTRL_NONE=0;
	public static final int CTRL_HOST=1;
	public static final int CTRL_USER=2;
	public static final int CTRL_BOTH=3;
	
	// GUI
	static final String JOIN_GUI="WebJoin";
	public static final String USER_GUI="UserNav";
	public static final String HOST_GUI="HostNav";
	public static final String GUI_FRAME="UserInterface";
	
	/**
	 * Non-null while the worker thread runs; run clears it on every exit path, so
	 * doCommand(1,NAME) reports whether the worker is still alive.
	 */
	private Thread m_thread;
	/**
	 * Created at most once by stop and cancelled by start or destroy through abort, so a return to
	 * the page before it finishes cancels the pending stop.
	 */
	private StopThread m_stopThread;
	private Toolkit m_tools;
	private Connection m_connection;
	/**
	 * Created in run only when a Connection was obtained; the ALERT command shows it just long
	 * enough to parent the prompt dialog.
	 */
	private Frame m_alertFrame;
	private Point m_alertPoint;
	private String m_type;
	private String m_alertImage;
	/**
	 * Exists only when the connection type is "WebDemo"; QUEUE_MSG appends to it and checkQueue
	 * pops from its front.
	 */
	private Vector m_queue;
	/**
	 * Wakes the worker loop in run early; set by initPreload and by every moduleLoaded, otherwise
	 * the loop sleeps up to 30000 ms.
	 */
	private AbortableEvent m_event=new AbortableEvent();
	/**
	 * Set once the join reply arrives; run and ADD_MANAGER wait on it for at most 22222 ms.
	 */
	private AbortableEvent m_loginEvent=new AbortableEvent();
	// login properties
	private String [] m_props=new String[50];
	/**
	 * Role used to pick the host or user GUI and to rewrite control URLs; command 5 can change it
	 * after init, while m_isHost is what IS_HOST reports and comes from the join reply.
	 */
	private boolean m_host;
	private boolean m_isHost;
	/**
	 * Stored peer messages keyed by a prefix plus an id, so a repeated message for the same id
	 * replaces the earlier one; replayed to a newly added manager and cleared on command 123 or
	 * messageError.
	 */
	private Hashtable m_peers=new Hashtable();
	// loading status frame
	private int m_loadingReference;
	private Frame m_loadingFrame;
	private int m_loadingWidth;
	private int m_loadingHeight;
	// modules
	private int [] m_ctrlTypes={CTRL_BOTH,CTRL_BOTH,CTRL_BOTH,CTRL_BOTH,CTRL_BOTH,CTRL_BOTH,CTRL_NONE,CTRL_BOTH,CTRL_NONE,CTRL_BOTH,CTRL_BOTH,CTRL_NONE,CTRL_BOTH,CTRL_BOTH,CTRL_BOTH,CTRL_NONE,CTRL_BOTH};
	private boolean [] m_ctrlEnabled={true,true,true,true,true,false,false,false,false,false,false,false,false,false,false,false,false};
	private boolean [] m_standAlone={true,true,true,true,true,true,false,true,false,false,true,true,false,true,true,true,true};
	/**
	 * GUI names paired by position with the types in m_guiTypes; run appends them to m_controls
	 * after the standard controls.
	 */
	private String [] m_guis={JOIN_GUI,USER_GUI,HOST_GUI};
	private int [] m_guiTypes={CTRL_BOTH,CTRL_USER,CTRL_HOST};
	/**
	 * Optional URL suffix per control index, appended in load only for non-GUI controls whose
	 * index is inside the array and whose entry is non-null.
	 */
	private String [] m_urlExtensions=new String[17];
	/**
	 * ControlObject entries in the order run adds them; lookups by name build a ControlObject from
	 * the name alone and rely on its equals, and lookups by number use the vector position
	 * directly.
	 */
	private Vector m_controls=new Vector();
	private String m_baseUrl;
	private String m_urlExt;
	// boolean - on demand or preload controls
	private boolean m_doPreload;
	/**
	 * True while the preload queue is being serviced; while set, load defers non-GUI controls
	 * other than the one runPreload is currently loading.
	 */
	private boolean m_preload;
	// modules to be preloaded
	private Vector m_preloadControls=new Vector();
	/**
	 * Names of controls to start once preloading is over, taken from the command 5 payload; the
	 * worker loop calls transferControl every 555 ms until all of them report active.
	 */
	private String [] m_transferControls;
	private int m_preloadIndex;
	/**
	 * Milliseconds after startLoad during which a loading control blocks preloading; zero means a
	 * loading control always blocks.
	 */
	private long m_preloadTimeout;
	// if this is enabled, user should have been guided to
	// group without joining - then dynamically transfer to the group
	private boolean m_userToHost;
	// have you joined the session
	private boolean m_inGroup;
	// extension
	private boolean m_extension;
	// start transfer controls
	private boolean m_startTransferControls;
	// destroyed
	private boolean m_destroyed;
	// verbose
	private boolean m_verbose;
	
	/*
	 * called every time the user leaves the
	 * web page displaying this applet
	 */
	public void stop() {
		// Only one StopThread is kept, so repeated stop calls without a start in between do not
		// create more.
		if (m_stopThread==null) {
			m_stopThread=new StopThread(this);
			m_stopThread.start();
		}
	}
	
	/*
	 * distribute message - does distribute - but no load for
	 * start control if module wasn't loaded
	 */
	private boolean distributeMessage(int command, Object objData) {
		// Sends the command to every loaded control in table order; unloaded controls are skipped
		// and their result stays null.
		boolean result=false;
		
		for (int i=0; i<m_controls.size(); i++) {
			Object objectResult=null;
			ControlObject control=(ControlObject) m_controls.elementAt(i);
			if (control.loaded)
				objectResult=ClassRegistry.doCommand(control.name,command,objData);
			// For command 1 the loop stops at the first control that answers true, so the result
			// means at least one control reports active; in stand-alone mode positions 0 and 1
			// never count.
			if (command==1 &&
				objectResult instanceof Boolean && ((Boolean) objectResult).booleanValue() &&
				!(standAlone && (i==0 || i==1))) {
				result=true;
				break;
			}
		}
		return result;
	}
	
	/*
	 * getState
	 */
	private synchronized boolean getState(String name, boolean loaded) {
		// An unknown name reports not loaded for isLoaded but still loading for isLoading, because
		// the default is the negation of the flag asked for.
		boolean result=!loaded;
		int i=m_controls.indexOf(new ControlObject(name));
		if (i!=-1) {
			ControlObject control=(ControlObject) m_controls.elementAt(i);
			return loaded ? control.loaded : control.loading;
		}
		return result;
	}
	
	/*
	 * pre load flag
	 */
	public boolean preloadDone() {
		// With preloading disabled this is always true; otherwise it needs both the join reply and
		// an empty preload queue.
		if (!m_doPreload)
			return true;
		return m_inGroup && !m_preload;
	}
	
	/*
	 * show that module is being loaded
	 */
	private void moduleLoading(String name) {
		moduleLoading(name,-1);
	}
	
	/*
	 * show that module is being loaded
	 */
	private synchronized void moduleLoading(String name, int control) {
		// create loading frame - if necessary
		if (m_loadingFrame==null) {
			m_loadingFrame=new Frame(Strings.MODULES_TITLE);
			m_loadingFrame.setBackground(new Color(0x336699));
			m_loadingFrame.setForeground(Color.white);
			Component label=new Label(Strings.MODULES_LOADING,Label.CENTER);
			label.setFont(new Font("Arial",Font.BOLD,14));
			m_loadingFrame.add(label,BorderLayout.CENTER);
			m_loadingFrame.setSize(new Dimension(m_loadingWidth,m_loadingHeight));
			// Places the frame up and left of the parent's position without going below zero: a
			// parent at (10,100) gives (10,70).
			Point loadingPoint=(getParent()!=null)?getParent().getLocation():new Point(0,0);
			if (loadingPoint.x>15) loadingPoint.x-=15;
			if (loadingPoint.y>30) loadingPoint.y-=30;
			m_loadingFrame.setLocation(loadingPoint);
		}
		// set loading flag
		if (control==-1)
			control=m_controls.indexOf(new ControlObject(name));
		if (control!=-1) {
			ControlObject ctrl=(ControlObject) m_controls.elementAt(control);
			ctrl.loading=true;
			// use reference to determine which
			// are waited for to be loaded and
			// to start their control
			if (!ctrl.showLoading) {
				ctrl.showLoading=true;
				m_loadingReference++;
			}
			m_loadingFrame.show();
		}
	}
	
	/*
	 * isLoading
	 */
	public boolean isLoading(String name) {
		return getState(name,false);
	}
	
	/*
	 * applyControlMessage
	 */
	private void applyControlMessage(Message message) {
		boolean load=false;
		int request=0;
		ControlObject control=null;
		Object objData=message;
		
		// Each case picks the command to forward, and for requests that name a control, the target
		// found by the control number in the unmarshalled update.
		switch (message.getRequest()) {
			case 2001:
				Object [] update=Messages.unmarshallControlUpdate(message);
				control=(ControlObject) m_controls.elementAt(((Integer) update[0]).intValue());
				// Only this case sets load, so an unloaded target is loaded and started with the
				// whole message as its initializer, and request is always 8 when load runs below.
				request=8;
				load=true;
				break;
			case 2002:
				update=Messages.unmarshallControlUpdate(message);
				control=(ControlObject) m_controls.elementAt(((Integer) update[0]).intValue());
				request=9;
				objData=update[0];
				break;
			case 3005:
				request=7;
				break;
			case 3009:
				update=Messages.unmarshallEnableControlRequest(message);
				control=(ControlObject) m_controls.elementAt(((Integer) update[0]).intValue());
				objData=update[2];
				request=10;
				// When the control at position 2 reports inactive, the request goes to the control
				// at position 10 instead, with the Boolean flag turned into 1 or 0.
				if (control.index==2) {
					// not active - hand the request to control 10 instead
					boolean active=((Boolean) doCommand(1,control.name)).booleanValue();
					if (!active) {
						control=(ControlObject) m_controls.elementAt(10);
						objData=new Integer(((Boolean) update[2]).booleanValue() ? 1 : 0);
					}
				}
				break;
			default:
				System.out.println("applyControlMessage:???");
				break;
		}
		// Requests without a target, which are 3005 and any unexpected request forwarded as
		// command 0, go to every loaded control.
		if (control==null) {
			distributeMessage(request,objData);
		} else {
			// A target that is not loaded and is not being loaded here simply drops the request;
			// only request 9 is also passed to PeersApplet whether the target is loaded or not.
			if (control.loaded)
				ClassRegistry.doCommand(control.name,request,objData);
			else if (load)
				// control not loaded yet - load and start it
				load(control.name,control.index,false,true,false,
					 (request==8) ? objData : null,null);
			// also pass this request on to the peers applet
			if (request==9)
				ClassRegistry.doCommand("PeersApplet",101,objData);
		}
	}

	/*
	 * handle CTRL-ALT-DEL
	 */
	public void ctrlAltDelete() {
		ClassRegistry.doCommand("ViewerApplet",100,null);
	}
	
	/*
	 * hello boss - here's a command
	 */
	public Object doCommand(int command, Object objData) {
		Object objectResult=null;
		if (m_verbose)
			System.out.println(NAME+":"+command+":"+objData);
		// Commands below 100 are shared with the other controls, and those from 100 up are the
		// internal codes declared at the top of the class.
		switch (command) {
			case 0:
				objectResult=new Boolean(true);
				break;
			// Asks whether a control is active: for NAME it checks the worker thread, an unloaded
			// control answers false without being asked, and a reply that is not a Boolean also
			// becomes false.
			case 1:
				String name=(String) objData;
				if (name.equals(NAME))
					objectResult=new Boolean(m_thread!=null);
				else if (!isLoaded(name))
					objectResult=new Boolean(false);
				else {
					objectResult=ClassRegistry.doCommand(name,command,objData);
					if (!(objectResult instanceof Boolean))
						objectResult=new Boolean(false);
				}
				break;
			case 4:
				messageReceived(m_connection,objData);
				break;
			// Marks the controls at positions 7, 9 and 12 unloaded so the next load requests their
			// pages again, then adopts the role from the first entry of the payload.
			case 5:
				((ControlObject) m_controls.elementAt(7)).loaded=
					((ControlObject) m_controls.elementAt(9)).loaded=
					((ControlObject) m_controls.elementAt(12)).loaded=false;
				String [] controlsTypes=(String []) objData;
				m_host=controlsTypes[0].equals("Host");
				setParameter("Type",controlsTypes[0]);
				distributeMessage(command,controlsTypes[0]);
				load(m_host ? HOST_GUI : USER_GUI,-1,false,false);
				// tell extension the type
				ClassRegistry.doCommand("ExtensionApplet",command,controlsTypes[0]);
				// transfer controls
				if (m_host && m_startTransferControls) {
					m_transferControls=BufferConversion.getStrings(controlsTypes,3);
					if (m_transferControls!=null) {
						// The transfer list is kept only when its first name ends with "Applet";
						// otherwise no transfer controls run.
						if (!m_transferControls[0].endsWith("Applet"))
							m_transferControls=null;
					}
				}
				// Either the browser's top window is sent to usertohost.asp with the session and
				// user ids from m_props entries 1 and 2, or preloading starts; the two paths never
				// both happen.
				if (m_userToHost || Utilities.needUrl((String) ClassRegistry.doCommand("ConnectionManager",133,null))) {
					// guide user to group
					String [] document=new String[5];
					document[0]="_top";
					document[1]=((String) ClassRegistry.doCommand("ConnectionManager",128,null))+"usertohost.asp"+"?SID="+m_props[1]+"&UID="+m_props[2];
					ClassRegistry.doCommand("ConnectionManager",118,document);
				} else
					// get to work!
					initPreload();
				break;
			case 6:
				distributeMessage(command,null);
				messageError(null,null);
				break;
			case 8:
			case 9:
				// A null payload is broadcast to all loaded controls; otherwise it goes to the
				// extension and to the control at position 0, whose reply is returned if it is
				// loaded.
				if (objData==null) {
					distributeMessage(command,objData);
					break;
				}
				ClassRegistry.doCommand("ExtensionApplet",command,objData);
				ControlObject control=(ControlObject) m_controls.elementAt(0);
				if (control.loaded)
					objectResult=ClassRegistry.doCommand(control.name,command,objData);
				break;
			case 12:
				if (isLoaded("PeersApplet"))
					ClassRegistry.doCommand("PeersApplet",command,objData);
				else
					ClassRegistry.doCommand("ExtensionApplet",command,objData);
				break;
			case MODULE_LOADING:
				moduleLoading((String) objData);
				break;
			case MODULE_LOADED:
				moduleLoaded((String) objData);
				break;
			case IS_ENABLED:
				if (objData instanceof Integer) {
					int index=((Integer) objData).intValue();
					ControlObject controlObject=(ControlObject) m_controls.elementAt(index);
					objectResult=new Boolean(controlObject.enabled);
				} else
					objectResult=new Boolean(false);
				break;
			case GET_PROPERTY:
				// The Integer payload indexes m_props directly, so it must lie within the array
				// currently held.
				objectResult=m_props[((Integer) objData).intValue()];
				break;
			case GET_SESSION_INFO:
				String [] sessionInfo=new String[3];
				sessionInfo[SESSION_ID]=m_props[1];
				sessionInfo[SESSION_NAME]=m_props[5];
				sessionInfo[SESSION_DESCRIPTION]=m_props[6];
				objectResult=sessionInfo;
				break;
			case GET_USERS:
				control=(ControlObject) m_controls.elementAt(0);
				if (control.loaded) {
					objectResult=ClassRegistry.doCommand(control.name,command,objData);
				} else {
					// Without a loaded control 0 the list is built from stored messages with
					// request 3000; with a true Boolean payload only peers that have a
					// certificate, Windows and x86 are included.
					boolean video=objData instanceof Boolean && ((Boolean) objData).booleanValue();
					Vector peers=new Vector();
					for (Enumeration e=m_peers.elements(); e.hasMoreElements(); ) {
						Message peerMessage=(Message) e.nextElement();
						if (peerMessage.getRequest()==3000) {
							String [] nodeProperties=Messages.unmarshallNodeUpdate(peerMessage);
							if (!video || (Messages.hasCertificate(nodeProperties) && Messages.isWindowsOS(nodeProperties) && Messages.isx86(nodeProperties)))
								peers.addElement(nodeProperties);
						}
					}
					objectResult=peers;
				}
				break;
			case ADD_MANAGER:
				// the manager gets the properties of the join: a WI user's reader thread may still
				// hold the join reply, so wait for it
				if (!m_inGroup)
					m_loginEvent.msWait(22222);
				m_connection.addMessageListener((MessageListener) objData,0);
				m_connection.addMessageListener((MessageListener) objData,8);
				ClassRegistry.addClass("PeersApplet",(ClassConnection) objData);
				// give the manager all stored peer messages
				for (Enumeration e=m_peers.elements(); e.hasMoreElements(); )
					ClassRegistry.doCommand("PeersApplet",4,(Message) e.nextElement());
				objectResult=m_props;
				break;
			case IS_HOST:
				objectResult=new Boolean(m_isHost);
				break;
			case LOAD_MODULE:
				name=null;
				String args=null;
				boolean show=false;
				boolean start=false;
				boolean reload=false;
				Object initializer=null;
				// The payload shape selects the mode: a String only loads, a String array adds a
				// URL suffix, an Integer picks a control by position and starts it, an Object
				// array gives every flag, and any other shape is ignored.
				if (objData instanceof String)
					name=(String) objData;
				else if (objData instanceof String []) {
					name=((String []) objData)[0];
					args=((String []) objData)[1];
				} else if (objData instanceof Integer) {
					name=((ControlObject) m_controls.elementAt(((Integer) objData).intValue())).name;
					start=true;
				} else if (objData instanceof Object []) {
					name=(String) ((Object []) objData)[LOAD_NAME];
					show=((Boolean) ((Object []) objData)[LOAD_SHOW]).booleanValue();
					start=((Boolean) ((Object []) objData)[LOAD_START]).booleanValue();
					reload=((Boolean) ((Object []) objData)[LOAD_RELOAD]).booleanValue();
					initializer=((Object []) objData)[LOAD_INIT];
				} else
					break;
				load(name,-1,show,start,reload,initializer,args);
				break;
			case STOP_ALL_CONTROLS:
				// Sends command 3 to every loaded control and then polls every 555 ms until none
				// reports active; the caller blocks until they all stop.
				distributeMessage(3,null);
				// give controls some time to stop
				while (distributeMessage(1,null)) {
					// wait
					m_event.msWait(555);
				}
				break;
			case SET_CONTROL_TYPES:
				m_ctrlTypes=(int []) objData;
				break;
			case SET_URL_EXTENSIONS:
				m_urlExtensions=(String []) objData;
				break;
			case ADD_GUIS:
				String [] guis=(String []) ((Object []) objData)[CTRL_GUIS];
				int [] types=(int []) ((Object []) objData)[CTRL_TYPES];
				// New GUI entries take the current table size plus their offset as their index, so
				// their index matches their position in m_controls.
				int index=m_controls.size();
				for (int i=0; i<guis.length; i++)
					m_controls.addElement(new ControlObject(index+i,guis[i],types[i],
						GUI_FRAME,AppletParameters.getString(this,guis[i]+"Url",new String(m_baseUrl+guis[i]+m_urlExt)),
						false,true));
				break;
			case PRELOAD_DONE:
				objectResult=new Boolean(preloadDone());
				break;
			case SET_CONTROL_ENABLED:
				m_ctrlEnabled=(boolean []) objData;
				break;
			case ALERT:
				// The frame is visible only while the dialog is up; show is expected to return
				// when the prompt is dismissed, after which the frame is hidden and a beep sounds.
				m_alertFrame.setVisible(true);
				PromptDialog dialog=new PromptDialog(m_alertFrame,(String) objData,m_alertImage);
				dialog.show(m_alertPoint);
				m_alertFrame.setVisible(false);
				m_tools.beep();
				break;
			case IS_LOADED:
				objectResult=new Boolean(isLoaded((String) objData));
				break;
			case QUEUE_MSG:
				// just add another message to queue
				if (m_queue!=null && objData!=null && objData instanceof String)
					m_queue.addElement(objData);
				break;
			case 123:
				m_peers.clear();
				break;
			default:
				System.out.println(NAME+":"+"UNKNOWN:doCommand:"+command);
				break;
		}
		return objectResult;
	}
	
	/*
	 * messageReceived
	 */
	public void messageReceived(Connection connection, Object objMessage) {
		Message message=(Message) objMessage;
		int type=message.getControl();
		// messages for other controls are queued for them
		if (type!=0 && type!=8) {
			defaultMessageHandler(connection,type,message);
		} else switch (message.getRequest()) {
			case 2001:
			case 2002:
			case 3005:
			case 3009:
				applyControlMessage(message);
				break;
			case 3000:
				String [] nodeProperties=Messages.unmarshallNodeUpdate(message);
				// add node
				m_peers.put("ADD:"+nodeProperties[0],message);
				ClassRegistry.doCommand("FileTransferApplet",13,nodeProperties);
				ClassRegistry.doCommand("VideoApplet",13,nodeProperties);
				break;
			case 3001:
				nodeProperties=Messages.unmarshallNodeUpdate(message);
				// add node
				message.setRequest(3000);
				m_peers.put("ADD:"+nodeProperties[0],message);
				break;
			case 3004:
				nodeProperties=Messages.unmarshallNodeUpdate(message);
				// remove node
				m_peers.remove("ADD:"+nodeProperties[0]);
				ClassRegistry.doCommand("FileTransferApplet",14,nodeProperties);
				ClassRegistry.doCommand("VideoApplet",14,nodeProperties);
				break;
			case 3006:
				ClassRegistry.doCommand("ConnectionManager",104,message);
				break;
			case 3007:
				nodeProperties=Messages.unmarshallSignalRequest(message);
				m_peers.put("SIGNAL:"+nodeProperties[0],message);
				m_tools.beep();
				break;
			case 3008:
				doCommand(ALERT,Messages.unmarshallAlertMessage(message));
				break;
			case 3011:
				String [] controlRequest=Messages.unmarshallControlCommand(message);
				// Entry 0 names the target control and entry 1 the action; "Start" loads it
				// showing progress and starting it, and "Stop" sends command 3.
				if (controlRequest[1].equals("Stop")) {
					ClassRegistry.doCommand(controlRequest[0],3,null);
				} else if (controlRequest[1].equals("Start")) {
					// starting the viewport also updates the peers applet layout
					if (controlRequest[0].equals("ViewportApplet")) {
						// The layout sent to PeersApplet is 3 followed by 1 when entry 2 is
						// "Filter", otherwise 0.
						int [] layout=new int[2];
						layout[0]=3;
						layout[1]=controlRequest[2].equals("Filter")?1:0;
						ClassRegistry.doCommand("PeersApplet",110,layout);
					}
					load(controlRequest[0],-1,true,true);
				}
				break;
			case 3012:
				ClassRegistry.doCommand("ConnectionManager",118,Messages.unmarshallRedirectionRequest(message));
				break;
			case 3013:
				// viewport only gets the clipboard if viewer isn't active
				if (ClassRegistry.doBooleanCommand("ViewerApplet",1,null,false))
					ClassRegistry.doCommand("ViewerApplet",16,Messages.unmarshallClipboard(message));
				else
					ClassRegistry.doCommand("ViewportApplet",16,Messages.unmarshallClipboard(message));
				break;
			case 3016:
				nodeProperties=Messages.unmarshallStrings(message);
				m_peers.put("GROUP1:"+nodeProperties[4],message);
				break;
			case 3017:
				nodeProperties=Messages.unmarshallStrings(message);
				m_peers.put("GROUP2:"+nodeProperties[0],message);
				break;
			case 6001:
				nodeProperties=Messages.unmarshallStrings(message);
				m_peers.put("UPDATE:"+nodeProperties[0],message);
				break;
			case 4004:
				// yeah -- you made it!
				m_inGroup=true;
				m_props=Messages.unmarshallNodeUpdate(message);
				m_isHost=Messages.sessionHost(m_props);
				m_connection.setCipherKey(m_props[29]);
				m_connection.enableCipher(Messages.cipherEnabled(m_props));
				showStatus(Strings.JOINED_SESSION);
				if (!m_extension)
					load(m_host ? HOST_GUI : USER_GUI,-1,false,false);
				m_loginEvent.set();
				break;
			case 4012:
				int control=((Integer) Messages.unmarshallPauseRequest(message)[1]).intValue();
				// Stored under the control number from the request, so a later pause for the same
				// control replaces the earlier one.
				m_peers.put("PAUSE:"+control,message);
				m_tools.beep();
				break;
			case 4014:
				controlRequest=Messages.unmarshallCommandMessage(message);
				if (controlRequest[0].equals("Cipher"))
					m_connection.enableCipher(Messages.cipherEnabled(controlRequest[1]));
				break;
			case 4017:
				ClassRegistry.doCommand("RecorderApplet",4,message);
				break;
			case 4024:
			case 4025:
				ClassRegistry.doCommand("QueueChanged",4,message);
				break;
			default:
				break;
		}
	}

	/*
	 * loadControl - restarts if control is loaded
	 */
	public void load(String control, String url) {
		// Runs on a new LoaderThread so the caller does not wait for the frame to load.
		new LoaderThread(control,url,true,true).start();
	}
	
	/*
	 * loadControl - distinction is important
	 * to just load or to also start control
	 */
	public void load(String control) {
		new LoaderThread(control,null,true,true).start();
	}
	
	/*
	 * load - for internal use
	 */
	private boolean load(String control, int controlIndex, boolean wait, boolean auto) {
		return load(control,controlIndex,wait,auto,false,null,null);
	}
	
	/*
	 * loadControl - distinction is important
	 * to just load or to also start control
	 */
	private synchronized boolean load(String name, int control, boolean wait, boolean auto, boolean unload, Object controlInitialization, String url) {
		// Returns true only when a non-GUI page was just requested, which means the caller must
		// wait for MODULE_LOADED before the control is usable.
		boolean result=false;
		if (control==-1) {
			// look up control by name
			control=m_controls.indexOf(new ControlObject(name));
			if (control==-1)
				return result;
		}
		ControlObject controlObject=(ControlObject) m_controls.elementAt(control);
		// Clearing loaded forces a new page request even for a control already present.
		if (unload)
			controlObject.loaded=false;
		// already loading - handle that here
		if (controlObject.loading) {
			if (wait)
				moduleLoading(controlObject.name,controlObject.index);
			if (auto)
				controlObject.startControl=true;
		} else if (!m_extension || ((Boolean) doCommand(1,name)).booleanValue() || !auto ||
				   ClassRegistry.doBooleanCommand("ExtensionApplet",GET_CONTROL_INITIALIZER,name,false)) {
			// An existing initializer is kept unless a new non-null one is supplied.
			if (controlObject.initializer==null || controlInitialization!=null)
				controlObject.initializer=controlInitialization;
			if (controlObject.loaded) {
				if (auto)
					ClassRegistry.doCommand(controlObject.name,2,controlObject.initializer);
			} else if (controlObject.shouldLoad(m_host,m_preload)) {
				// During preload every non-GUI control is deferred unless it is the one runPreload
				// is loading and no other control is still loading.
				if (m_preload && !controlObject.frame.equals(GUI_FRAME) && (controlObject.index!=m_preloadIndex || loadingModule())) {
					// The control at position 10 is not queued; only its show and start flags are
					// recorded for when it loads.
					if (controlObject.index==10) {
						controlObject.showLoading=wait;
						controlObject.startControl=auto;
					} else {
						// queue
						ControlObject requestControl=new ControlObject(controlObject,wait,auto);
						m_preloadControls.insertElementAt(requestControl,0);
					}
				} else {
					if (wait)
						// show that module is being loaded - async
						moduleLoading(controlObject.name,controlObject.index);
					controlObject.startControl=auto;
					// now we need to pick a proper url
					String reloadUrl=null;
					// GUI entries are marked loaded at once and get no per-index suffix, so the
					// result below is false for them.
					if (controlObject.frame.equals(GUI_FRAME)) {
						reloadUrl=controlObject.url;
						controlObject.loaded=true;
					} else {
						reloadUrl=new String(controlObject.url);
						if (controlObject.index<m_urlExtensions.length && m_urlExtensions[controlObject.index]!=null)
							reloadUrl=reloadUrl.concat(m_urlExtensions[controlObject.index]);
					}
					if (url!=null)
						reloadUrl=reloadUrl+url;
					// Frees the target frame first, so any other control that shares it is marked
					// unloaded before the new page replaces it.
					loading(controlObject);
					if (!controlObject.loaded && !controlObject.loading)
						controlObject.loading=true;
					// good to go!
					if (m_verbose)
						System.out.println(controlObject.frame+" <- "+reloadUrl);
					try {
						getAppletContext().showDocument(new URL(reloadUrl),controlObject.frame);
					} catch (Exception e) {
						Utilities.exceptionHandler(e);
					}
					result=!controlObject.loaded;
				}
			}
		}
		return result;
	}

	/*
	 * initPreload
	 */
	private void initPreload() {
		// Each standard control is queued after validateType rewrites its URL to match the current
		// role.
		if (m_doPreload)
			for (int i=0; i<Statics.CONTROLS.length; i++)
				m_preloadControls.addElement(validateType(m_controls.elementAt(i)));
		// preload
		m_preload=true;
		// event to get preload rolling the first time, after some time
		// will be triggered from moduleloaded as well
		m_event.set();
	}

	/*
	 * queue serviced here
	 */
	private void runPreload() {
		// Nothing is taken from the queue while any control is still within its loading time; the
		// worker retries when moduleLoaded sets m_event.
		while (m_preload && !loadingModule()) {
			if (m_preloadControls.isEmpty()) {
				m_preload=false;
				break;
			}
			ControlObject trigger=(ControlObject) m_preloadControls.elementAt(0);
			// The entry is removed before load is called, because load may push deferred requests
			// back onto position 0.
			m_preloadControls.removeElementAt(0);
			m_preloadIndex=trigger.index;
			boolean result=load(trigger.name,trigger.index,trigger.showLoading,trigger.startControl);
			// check queue again here
			if (m_preloadControls.isEmpty()) {
				m_preload=false;
				break;
			}
			// cannot continue if we load this one now
			if (result && !isLoaded(trigger.index))
				break;
		}
		// are we done yet?
		if (!m_preload) {
			System.out.println("preload done!");
			ClassRegistry.doCommand("ConnectionManager",138,null);
		}
	}
	
	/*
	 * cancel a pending stop
	 */
	public void start() {
		abort();
	}
	
	/*
	 * default message handler puts message on control
	 * queue -- control will dispatch on load
	 */
	private void defaultMessageHandler(Connection connection, int type, Message message) {
		// The type is a position in m_controls, so it must lie within the table.
		ControlObject control=(ControlObject) m_controls.elementAt(type);
		if (control.loaded)
			// shouldn't get here...
			System.out.println("Control loaded but message NOT handled:"+type);
		else {
			// Messages are kept in arrival order and handed over with command 4 by moduleLoaded.
			control.msgQueue.addElement(message);
			System.out.println("queued:"+control.msgQueue.size()+" for "+control.name);
		}
	}
	
	/*
	 * loading
	 */
	private synchronized void loading(ControlObject controlObject) {
		// need to unload all other controls of this frame
		for (int i=0; i<m_controls.size(); i++) {
			ControlObject other=(ControlObject) m_controls.elementAt(i);
			if (other.loaded && other.index!=controlObject.index && controlObject.frame.equals(other.frame)) {
				if (!controlObject.frame.equals(GUI_FRAME))
					// let control know its going away
					ClassRegistry.doCommand(other.name,15,null);
				other.loaded=false;
			}
		}
		// The load start time is the base for loadTime in moduleLoaded and for the timeout in
		// loadingModule.
		controlObject.startLoad=System.currentTimeMillis();
	}
	
	/*
	 * CONSTRUCTOR
	 */
	public PeersStubApplet() {
	}
	
	/*
	 * destroy
	 */
	public void destroy() {
		// Guards against a second call so the frames and registry entry are released only once.
		if (m_destroyed)
			return;
		m_destroyed=true;
		abort();
		
		if (m_thread!=null)
			m_thread.stop();
		
		ClassRegistry.remClass(NAME,this);
		
		if (m_alertFrame!=null)
			m_alertFrame.dispose();

		if (m_loadingFrame!=null)
			m_loadingFrame.dispose();
		
		if (m_connection!=null)
			m_connection.removeDefaultListener(this);
		
		if (m_verbose)
			System.out.println(NAME+":"+"destroyed");
	}

	/*
	 * make sure any attempt to load
	 * GUI matches type of group
	 */
	private Object validateType(Object objectControl) {
		ControlObject control=(ControlObject) objectControl;
		if (control.enabled) {
			// The four characters that follow "TYPE" and one more character are the group type: in
			// "x?TYPE=User" they are "User", and for a host that URL becomes "x?TYPE=Host".
			String type="TYPE";
			int typeIndex=control.url.indexOf(type);
			if (typeIndex==-1)
				System.out.println("validateType:UNKNOWN:URL:TYPE:"+control.url);
			else {
				String groupType=control.url.substring(typeIndex+5,typeIndex+9);
				// A type other than "User" or "Host" leaves the URL as it is; disabled controls
				// are never checked.
				if (!groupType.equals("User") && !groupType.equals("Host")) {
					System.out.println("validateType:UNKNOWN:URL:TYPE:"+control.url+" -> "+groupType);
					return objectControl;
				}
				String userType=m_host ? "Host" : "User";
				if (!groupType.equals(userType)) {
					String urlConstruct=new String(control.url.substring(0,typeIndex+5)+userType+control.url.substring(typeIndex+9));
					if (m_verbose)
						System.out.println(control.url+" -> "+urlConstruct);
					control.url=urlConstruct;
				}
			}
		}
		return objectControl;
	}
	
	/*
	 * checkQueue
	 */
	public String checkQueue() {
		String item=null;
		// Returns "not supported!" when there is no queue, an empty string when it is empty, and
		// otherwise removes and returns the oldest entry.
		if (m_queue==null)
			item="not supported!";
		else if (m_queue.isEmpty())
			item="";
		else {
			item=(String) m_queue.elementAt(0);
			m_queue.removeElementAt(0);
			if (m_verbose)
				System.out.println("checkQueue: <- "+item);
		}
		return item;
	}
	
	/*
	 * moduleLoaded
	 */
	private void moduleLoaded(String name) {
		moduleLoaded(name,-1);
	}
	
	/*
	 * set loading state to false
	 */
	private synchronized void moduleLoaded(String name, int control) {
		if (control==-1)
			control=m_controls.indexOf(new ControlObject(name));
		if (control!=-1) {
			ControlObject ctrl=(ControlObject) m_controls.elementAt(control);
			// Decrements the counter only if moduleLoading counted this control, which keeps it
			// matched with the increment there.
			if (ctrl.showLoading) {
				ctrl.showLoading=false;
				m_loadingReference--;
			}
			ctrl.loading=false;
			ctrl.loaded=true;
			ctrl.loadTime=System.currentTimeMillis()-ctrl.startLoad;
			// The start requested by load is carried out now that the control can answer, and it
			// uses the initializer stored by load.
			if (ctrl.startControl) {
				ClassRegistry.doCommand(ctrl.name,2,ctrl.initializer);
				ctrl.startControl=false;
			}
			// Queued messages are delivered with command 4 after the start, oldest first.
			while (!ctrl.msgQueue.isEmpty()) {
				ClassRegistry.doCommand(ctrl.name,4,ctrl.msgQueue.elementAt(0));
				ctrl.msgQueue.removeElementAt(0);
				System.out.println("dispatched 1 for "+ctrl.name);
			}
			// invoke load queue event
			m_event.set();
		}
		// Also runs for an unknown name, so any call can close the frame once no counted load
		// remains.
		if (m_loadingReference<=0 && m_loadingFrame!=null) {
			m_loadingFrame.dispose();
			// security - just in case
			m_loadingReference=0;
			m_loadingFrame=null;
		}
	}
	
	/*
	 * isLoaded
	 */
	private boolean isLoaded(String name) {
		return getState(name,true);
	}
	
	/*
	 * isLoaded
	 */
	private boolean isLoaded(int control) {
		// Goes through the control's name, so the check uses the same synchronized lookup as
		// isLoaded by name.
		return isLoaded(((ControlObject) m_controls.elementAt(control)).name);
	}
	
	/*
	 * messageError
	 */
	public void messageError(Connection connection, String error) {
		// Both arguments are ignored; the listener is removed from the connection held in
		// m_connection.
		m_connection.removeDefaultListener(this);
		// clear messages
		m_peers.clear();
	}

	/*
	 * abort
	 */
	private void abort() {
		if (m_stopThread!=null) {
			m_stopThread.abort();
			m_stopThread=null;
		}
	}
	
	/*
	 * finalize
	 */
	protected void finalize() throws Throwable {
		if (m_verbose)
			System.out.println("finalize:"+this);
	}
	
	/*
	 * transfer all transfer controls
	 */
	private void transferControl() {
		// Runs only after preloading is over; each pass starts every listed control that is not
		// yet active, showing progress.
		if (m_preload || m_transferControls==null)
			return;
		int done=0;
		for (int i=0; i<m_transferControls.length; i++) {
			if (m_transferControls[i]==null || m_transferControls[i].length()==0)
				continue;
			// already started - all done
			if (((Boolean) doCommand(1,m_transferControls[i])).booleanValue())
				done++;
			else
				load(m_transferControls[i],-1,true,true);
		}
		// Once all listed controls report active the list is dropped, and the worker goes back to
		// waits of up to 30000 ms.
		if (done==m_transferControls.length) {
			System.out.println("transfer control done!");
			m_transferControls=null;
		}
	}
	
	/*
	 * THREAD METHOD
	 */
	public void run() { 
		try {
			// Without a connection the worker skips all setup and ends.
			m_connection=(Connection) ClassRegistry.doCommand("ConnectionManager",119,null,true);
		} catch (Exception e) {
			m_connection=null;
		}
		
		if (m_connection!=null) {
			m_alertImage=AppletParameters.getString(this,"Icon",((String) ClassRegistry.doCommand("ConnectionManager",133,null,true))+"alert.gif");
			m_alertPoint=new Point(200,200);
			m_alertFrame=new Frame(Strings.ALERT);
			m_alertFrame.setLocation(m_alertPoint);
			
			m_baseUrl=(String) ClassRegistry.doCommand("ConnectionManager",128,null,true);
			String urlFront=(String) ClassRegistry.doCommand("ConnectionManager",130,null,true);
			String urlBack=(String) ClassRegistry.doCommand("ConnectionManager",131,null,true);
			m_urlExt=(String) ClassRegistry.doCommand("ConnectionManager",132,null,true);
			// add this to registry
			ClassRegistry.addClass(NAME,this);
			m_type=(String) ClassRegistry.doCommand("ConnectionManager",121,null,true);
			// Only a "WebDemo" connection gets the message queue; every other type starts the
			// extension at once and sends later start requests through it.
			if (m_type.equals("WebDemo"))
				m_queue=new Vector();
			else {
				// start extension control immediately
				ClassRegistry.doCommand("ExtensionApplet",100,null,true);
				m_extension=true;
			}
			// with url extension
			for (int i=0; i<Statics.CONTROLS.length; i++) {
				boolean enabled=AppletParameters.getBoolean(this,Statics.CONTROLS[i],m_ctrlEnabled[i]);
				boolean auto=AppletParameters.getBoolean(this,Statics.CONTROLS[i]+"Start",false);
				// Each control uses a frame with its own name by default, but ViewerApplet shares
				// the ViewportApplet frame, so loading one unloads the other.
				String frame=AppletParameters.getString(this,Statics.CONTROLS[i]+"Frame",!Statics.CONTROLS[i].equals("ViewerApplet") ? Statics.CONTROLS[i] : "ViewportApplet");
				// The default URL is urlFront, the control name, the extension and urlBack, and
				// any "Args" parameter is appended to it.
				String urlExt=AppletParameters.getString(this,Statics.CONTROLS[i]+"Url",new String(urlFront+Statics.CONTROLS[i]+m_urlExt+urlBack));
				// add parameters
				String params=AppletParameters.getString(this,Statics.CONTROLS[i]+"Args",null);
				if (params!=null)
					urlExt=urlExt.concat(params);
				m_ctrlTypes[i]=AppletParameters.getInteger(this,Statics.CONTROLS[i]+"Type",m_ctrlTypes[i]);
				m_controls.addElement(new ControlObject(i,Statics.CONTROLS[i],m_ctrlTypes[i],frame,urlExt,auto,enabled));
			}
			for (int i=0; i<m_guis.length; i++) {
				String urlExt=AppletParameters.getString(this,m_guis[i]+"Url",new String(m_baseUrl+m_guis[i]+m_urlExt));
				String params=AppletParameters.getString(this,m_guis[i]+"Args",null);
				if (params!=null)
					urlExt=urlExt.concat(params);
				// GUI entries take an index of Statics.CONTROLS.length+1+i, which is one more than
				// their position in m_controls.
				m_controls.addElement(new ControlObject(Statics.CONTROLS.length+1+i,m_guis[i],m_guiTypes[i],GUI_FRAME,urlExt,false,true));
			}
			// Added only after the table is full, because messageReceived indexes m_controls by
			// control number.
			m_connection.addDefaultListener(this);
			
			// Launch JoinGroup applet for complete session
			if (!xApplet.m_offline) {
				// FIRST - initialize product download preload applet
				ClassRegistry.doCommand("ProductDownloadPreloadApplet",0,null,true);
				m_preloadTimeout=Long.parseLong(AppletParameters.getString(this,"PreloadTimeout","55555"));
				// enable preload
				initPreload();
				if (m_extension) {
					// send user type with startup
					ClassRegistry.doCommand("ExtensionApplet",101,new Boolean(m_host),true);
					// For an extension host the worker waits for the join reply here; an extension
					// user does not wait.
					if (m_host)
						m_loginEvent.msWait(22222);
				} else if (AppletParameters.getBoolean(this,"PreloadOnly",false))
					// do preload only
					m_inGroup=true;
				else {
					// Loads the join GUI, starts the connection and waits up to 22222 ms; without
					// a join reply by then ConnectionManager is told with 120 and the worker ends.
					load(JOIN_GUI,-1,false,false);
					// ok to trigger connection start
					ClassRegistry.doCommand("ConnectionManager",114,new Boolean(m_host),true);
					// please don't take too long joining group
					m_loginEvent.msWait(22222);
					System.out.println("login done! ("+m_inGroup+")");
					if (!m_inGroup) {
						// failed login
						ClassRegistry.doCommand("ConnectionManager",120,null,true);
						m_thread=null;
						return;
					}
				}
				// now wait for whole session to preload
				while (m_connection!=null) {
					// check for preload before waiting
					if (m_preload)
						runPreload();
					// do transfer control
					if (m_transferControls!=null)
						transferControl();
					// Waits 555 ms while transfer controls are pending, otherwise up to 30000 ms,
					// or less if m_event is set.
					m_event.msWait(m_transferControls==null ? 30000 : 555);
				}
			}
		}
		m_thread=null;
	}
	
	/*
	 * init
	 */
	public void init() {
		System.out.println(NAME+Strings.VERSION);
		String language=AppletParameters.getString(this,"LocaleLanguage",null);
		String country=AppletParameters.getString(this,"LocaleCountry",null);
		// The default locale changes only when both language and country are given.
		if (language!=null && country!=null)
			Locale.setDefault(new Locale(language,country));
		m_tools=getToolkit();
		// doPreload
		m_doPreload=AppletParameters.getBoolean(this,"Preload",true);
		m_userToHost=AppletParameters.getBoolean(this,"UserToHost",false);
		m_loadingWidth=AppletParameters.getInteger(this,"LoadingWidth",275);
		m_loadingHeight=AppletParameters.getInteger(this,"LoadingHeight",100);
		m_isHost=AppletParameters.getString(this,"Type","User").equalsIgnoreCase("Host");
		m_host=m_isHost;
		m_startTransferControls=AppletParameters.getBoolean(this,"StartTransferControls",true);
		m_verbose=AppletParameters.getBoolean(this,"Verbose",false);
		// In stand-alone mode the enabled defaults come from m_standAlone before run reads them.
		if (xApplet.standAlone)
			m_ctrlEnabled=m_standAlone;
		m_thread=new Thread(this);
		m_thread.start();
	}
	
	/*
	 * loadingModule
	 */
	private synchronized boolean loadingModule() {
		boolean result=false;
		for (int i=0; i<m_controls.size(); i++) {
			ControlObject control=(ControlObject) m_controls.elementAt(i);
			// A control counts as loading only within m_preloadTimeout ms of its load start: with
			// the default 55555, one requested 60 s ago no longer blocks preloading.
			if (control.loading && (System.currentTimeMillis()-control.startLoad<m_preloadTimeout || m_preloadTimeout==0)) {
				result=true;
				break;
			}
		}
		return result;
	}
}
