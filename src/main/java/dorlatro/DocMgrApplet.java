/*
 * Opens a two-pane file transfer window, with local and remote FileChooser panes and a middle
 * column of paste buttons, over a Connection from the ConnectionManager reached through
 * ClassRegistry. init reads applet parameters and starts run on its own thread. run gets the
 * connection, registers for messages and in the registry, and builds the frame, then always
 * notifies the AppletManager. Messages arriving from the connection or through doCommand go to one
 * registered listener. Clipboard and refresh calls from one pane are passed to the other. Dragging
 * near the pane borders resizes the panes.
 */
package dorlatro;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import dorlatro.awt.ImageButton;
import dorlatro.awt.ToolTipThread;
import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.StopThread;

public class DocMgrApplet extends xApplet implements Runnable, ClassConnection, MessageListener,
	WindowListener, MouseListener, MouseMotionListener, ActionListener
{
public     static final String NAME = "DocMgrApplet";

private    Connection m_connection;
private    StopThread m_stopThread;

/**
 * Holds one listener; each addMessageListener call replaces the previous one.
 */
private    MessageListener m_listener;

private    Frame m_frame;
private    FileChooser m_local;
private    FileChooser m_remote;
private    Panel   m_panel = new Panel(new GridBagLayout());

private    Button  m_pasteLocal = new ImageButton(5, 20, 20, "<");
private    Button  m_pasteRemote = new ImageButton(6, 20, 20, ">");

/**
 * x of the last drag position; 0 means no drag has started, so the next drag event only records
 * its origin.
 */
private    int m_start;
private    int m_maxFileSize;
private    Cursor m_resizeCursor;
/**
 * Cursor saved when the resize cursor was set; non-null means resize mode is on, and mouseDragged
 * acts only then.
 */
private    Cursor m_cursor;

private    boolean m_destroyed;
private    boolean m_host;
private    boolean m_close;
private    boolean m_verbose;


//=============
//public methods
//=============
public void stop() {
	// Starts a StopThread once; start() cancels a pending one through abort(), so a stop followed
	// by a start leaves nothing pending.
	if (m_stopThread == null) {
		m_stopThread = new StopThread(this);
		m_stopThread.start();
		}
	}

public void addMessageListener (MessageListener listener) {
	m_listener = listener;
	}

//=======
//methods
//=======
private void restoreCursor (MouseEvent evnt) {
	if (m_cursor != null) {
		((Component)evnt.getSource()).setCursor(m_cursor);
		m_cursor = null;
		resizing(false);
		}
	}

public void start() {
	abort();
	}

protected void finalize() throws Throwable {
	if (m_verbose)
		System.out.println("finalize:" + this);

	}

//=============
//event methods
//=============
public void mouseReleased (MouseEvent evnt) {
	m_start = 0;
	restoreCursor(evnt);
	}

public void mouseClicked (MouseEvent evnt) {
	}

public void mousePressed (MouseEvent evnt) {
	}

public void mouseDragged (MouseEvent evnt) {
int x;
Rectangle rectF;
Rectangle rectP;
Rectangle rect;
int offset;
	if (m_cursor != null) {
		if (m_start == 0)
			m_start = evnt.getX();
		else {
			x = evnt.getX();
			// An event with no horizontal movement is ignored, so offset is never 0.
			if (m_start == x)
				return;

			rectF = m_remote.getBounds();
			rectP = m_local.getBounds();
			rect = m_panel.getBounds();
			// Adds the panel width to the local width so the 32-pixel floor applies to local pane
			// plus panel. Example: local 200, panel 40, drag left 100 gives 240 - 100 = 140, which
			// is not below 32, so offset stays 100 and the local pane shrinks to 100.
			rectP.width  += rect.width;
			if (m_start > x) {
				offset = m_start - x;
				if (rectP.width - offset < 32)
					offset = rectP.width - 32;
				}
			else {
				offset = x - m_start;
				// Dragging right clamps so the remote pane keeps 13 pixels. Example: remote 100,
				// drag right 95 gives 5, so offset becomes 87 and remote ends at 13.
				if (rectF.width - offset < 13)
					offset = rectF.width - 13;
				}

			// Undoes the temporary widening before the real width is set.
			rectP.width -= rect.width;
			if (m_start > x) {
				m_local.setBounds(rectP.x, rectP.y, rectP.width - offset, rectP.height);
				m_panel.setBounds(rect.x - offset, rect.y, rect.width, rect.height);
				m_remote.setBounds(rectF.x - offset, rectF.y, rectF.width + offset, rectF.height);
				}
			else {
				m_remote.setBounds(rectF.x + offset, rectF.y, rectF.width - offset, rectF.height);
				m_panel.setBounds(rect.x + offset, rect.y, rect.width, rect.height);
				m_local.setBounds(rectP.x, rectP.y, rectP.width + offset, rectP.height);
				}
			// Makes the current x the new origin, so each event moves by its delta from the
			// previous event.
			m_start = x;

			m_local.validate();
			m_panel.validate();
			m_remote.validate();
			}
		}
	}

public void mouseEntered (MouseEvent evnt) {
Rectangle rectF = m_local.getBounds();
Rectangle rectP = m_remote.getBounds();
	// Resize mode starts when x is within 10 pixels of the remote pane's left edge or of the local
	// pane's right edge.
	if ((evnt.getX() <= rectP.x + 10 && evnt.getX() >= rectP.x - 10) ||
		(evnt.getX() <= rectF.x + rectF.width + 10 && evnt.getX() >= rectF.x + rectF.width - 10)
		) {
		if (m_cursor == null) {
			Component comp = (Component)evnt.getSource();
			m_cursor = comp.getCursor();
			comp.setCursor(m_resizeCursor);
			resizing(true);
			}
		}
	}

public void mouseExited (MouseEvent evnt) {
	// Does not restore the cursor while a drag is under way, so dragging past the border keeps
	// resize mode until the mouse is released.
	if (m_cursor != null && m_start == 0)
		restoreCursor(evnt);
	}

public void mouseMoved (MouseEvent evnt) {
	}

public void windowClosing (WindowEvent evnt) {
	// A real close event hides the frame only when m_close is set; a null event, sent by
	// doCommand, always hides it. Either way ConnectionManager gets command 9 with the same 16
	// used to register the message listener.
	if (m_close || evnt == null) {
		m_frame.setVisible(false);
		ClassRegistry.doCommand("ConnectionManager", 9, new Integer(16));
		}
	}

public void windowOpened (WindowEvent evnt) {
	}

public void windowIconified (WindowEvent evnt) {
	}

public void windowDeiconified (WindowEvent evnt) {
	}

public void windowDeactivated (WindowEvent evnt) {
	}

public void windowActivated (WindowEvent evnt) {
	}

public void windowClosed (WindowEvent evnt) {
	}

public void actionPerformed (ActionEvent evnt) {
// The "<" button copies the remote selection into the local pane and ">" does the reverse; with
// nothing selected in the source pane, only a tooltip is shown.
boolean local = evnt.getSource() == m_pasteLocal;
	if ((local ? !m_remote.haveSelection() : !m_local.haveSelection()))
		new ToolTipThread(m_pasteRemote, Strings.TOOLTIP_FILES, 18);
	else
	if (local) {
		m_remote.copyFiles();
		m_local.pasteFiles();
		}
	else {
		m_local.copyFiles();
		m_remote.pasteFiles();
		}
	}

public void resizing (boolean b) {
	m_local.resizing(b);
	m_remote.resizing(b);
	}

/**
 * File errors are shown only in the remote pane.
 */
public void fileError (String error, String file) {
	m_remote.fileError(error, file);
	}

public void fileError (String error, String[] files) {
	m_remote.fileError(error, files);
	}

public void messageError (Connection c, String errMsg) {
	// Unregisters from the connection before forwarding, so no further messages reach this applet
	// after an error.
	m_connection.removeMessageListener(this, 16);
	if (m_listener != null)
		m_listener.messageError(c, errMsg);
	}

public void messageReceived (Connection c, Object msg) {
	if (m_listener != null)
		m_listener.messageReceived(c, msg);
	}

public void send (Message msg) {
	if (m_connection != null)
		m_connection.send(msg);
	}

public Connection getConnection () {
	return (m_connection);
	}

public void refresh (String path, boolean wait) {
	m_remote.refresh(path, wait);
	}

private void abort() {
	if (m_stopThread != null) {
		m_stopThread.abort();
		m_stopThread = null;
		}
	}

public void refresh (Object comp) {
	// When one pane changes, the other is refreshed; a refresh of the local pane passes true for
	// waiting and a refresh of the remote pane passes false.
	if (comp == m_local)
		m_remote.refresh(null, false);
	else
	if (comp == m_remote)
		m_local.refresh(null, true);
	}

/**
 * Returns a Boolean for commands 0 (always true) and 1 (frame showing) and null for all others; 2
 * and 8 show the frame and send ConnectionManager command 8 with the array [null, null, 16, host
 * flag], and 3, 7 and 9 close the frame as if windowClosing(null) were called.
 */
public Object doCommand (int cmd, Object parm) {
Object ret = null;
	if (m_verbose)
		System.out.println(NAME + ":" + cmd + ":" + parm);

	switch (cmd) {
		case 0:
			ret = new Boolean(true);
			break;
		case 1:
			ret = new Boolean(m_frame != null && m_frame.isShowing());
			break;
		case 2:
		case 8:
			m_frame.show();
			Object[] obj = new Object[4];
			obj[2] = new Integer(16);
			obj[3] = new Boolean(m_host);
			obj[1] = null;
			ClassRegistry.doCommand("ConnectionManager", 8, obj);
			break;
		case 3:
		case 7:
		case 9:
			windowClosing(null);
			break;
		case 5:
			// Case-sensitive here, unlike init's equalsIgnoreCase; m_close follows the host flag.
			m_host = ((String)parm).equals("Host");
			m_close = m_host;
			break;
		case 4:
			messageReceived(m_connection, parm);
			break;
		case 6:
			messageError(null, null);
			break;
		default:
			System.out.println(NAME + "?doCommand(" + cmd + ", " + parm + ")");
			break;
		}
	return (ret);
	}

/**
 * Keeps the two clipboards shared: the pane that changed pushes its clipboard into the other.
 */
public void clipBoardChanged (Object obj) {
	if (obj == m_local)
		m_remote.setClipBoard(m_local.getClipBoard());
	else
	if (obj == m_remote)
		m_local.setClipBoard(m_remote.getClipBoard());
	}

public void destroy() {
	// Guard flag makes repeated destroy calls do nothing.
	if (m_destroyed)
		return;
	m_destroyed = true;

	abort();
	ClassRegistry.remClass(NAME, this);
	if (m_connection != null)
		m_connection.removeMessageListener(this, 16);
	if (m_frame != null)
		m_frame.dispose();

	if (m_verbose)
		System.out.println(NAME + ":destroyed");
	}

public void run() {

	try {
		m_connection = (Connection)ClassRegistry.doCommand("ConnectionManager", 119,
			null, true);
		}
	catch (Exception e) {
		m_connection = null;
		}

	if (m_connection != null) {
		m_connection.addMessageListener(this, 16);
		ClassRegistry.addClass(NAME, this);

		m_frame = new Frame(Strings.DOCUMENT_MANAGER);
		m_frame.setBackground(Color.lightGray);
		m_frame.addWindowListener(this);
		m_frame.setLayout(new GridBagLayout());

		m_resizeCursor = new Cursor(Cursor.W_RESIZE_CURSOR);

		// Both choosers get the same base path from ConnectionManager command 133 and the
		// MaxFileSize limit.
		String base = (String)ClassRegistry.doCommand("ConnectionManager", 133, null);
		m_local = new FileChooser(new LocalFileSystem(this), this, Strings.LOCAL, base, m_maxFileSize);
		m_remote = new FileChooser(new RemoteFileSystem(this), this, Strings.REMOTE, base, m_maxFileSize);

        m_pasteLocal.addActionListener(this);
        m_pasteRemote.addActionListener(this);
		new ToolTipThread(m_pasteLocal, Strings.TOOLTIP_LOCAL_PASTE, true);
		new ToolTipThread(m_pasteRemote, Strings.TOOLTIP_REMOTE_PASTE, true);

		// The middle panel stacks spacer, "<", spacer, ">" and spacer; the outer spacers have
		// weighty 1 and split the spare height evenly.
		GridBagConstraints cons = new GridBagConstraints();
		cons.anchor	 = GridBagConstraints.NORTHWEST;
		cons.weightx = 0;
		cons.gridwidth = GridBagConstraints.REMAINDER;
		cons.fill = GridBagConstraints.VERTICAL;
		cons.weighty = 1;
		cons.gridheight = 1;
		m_panel.add(new Label(""), cons);
		cons.fill = GridBagConstraints.NONE;
		cons.weighty = 0;
		m_panel.add(m_pasteLocal, cons);
		m_panel.add(new Label(""), cons);
		cons.gridheight = GridBagConstraints.RELATIVE;
		m_panel.add(m_pasteRemote, cons);
		cons.gridheight = 0;
		cons.fill = GridBagConstraints.VERTICAL;
		cons.weighty = 1;
		m_panel.add(new Label(""), cons);

		// Both panes take horizontal slack (weightx 1), while the middle panel keeps its preferred
		// width.
		cons.gridwidth = 1;
		cons.fill = GridBagConstraints.BOTH;
		cons.weighty = 1;
		cons.weightx = 1;
		m_frame.add(m_local, cons);
		cons.gridwidth = GridBagConstraints.RELATIVE;
		cons.fill = GridBagConstraints.VERTICAL;
		cons.weightx = 0;
		cons.weighty = 1;
		m_frame.add(m_panel, cons);
		cons.gridwidth = GridBagConstraints.REMAINDER;
		cons.fill = GridBagConstraints.BOTH;
		cons.weighty = 1;
		cons.weightx = 1;
		m_frame.add(m_remote, cons);

		m_frame.pack();
		m_frame.setBounds(AppletParameters.getScreenRectangle(this, 200, 200, 600, 400));
		// Drives are requested only after the frame has its bounds.
		m_local.getDrives();
		m_remote.getDrives();
		}

	ClassRegistry.doCommand("AppletManager", 101, NAME);
	}

public void init() {
	System.out.println(NAME + Strings.VERSION);
		// Type is compared ignoring case; Close defaults to the host flag, and MaxFileSize
		// defaults to 10000000.
		m_host = AppletParameters.getString(this, "Type", "User").equalsIgnoreCase("Host");
		m_close = AppletParameters.getBoolean(this, "Close", m_host);
		m_maxFileSize = AppletParameters.getInteger(this, "MaxFileSize", 10000000);
		m_verbose = AppletParameters.getBoolean(this, "Verbose", false);
	new Thread(this).start();
	}
}
