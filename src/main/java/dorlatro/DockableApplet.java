/*
 * Provides a base applet whose content is shown either in its own Frame (floating) or in the
 * applet itself (docked); m_display always points at whichever is current. init reads parameters
 * and creates the frame when FloatingFrame is true. toggleDocking switches modes and saves the
 * frame bounds on docking, and displayFrame shows the current container. stop, start and destroy
 * manage a StopThread as in the other applets.
 */
package dorlatro;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import dorlatro.awt.FontUtilities;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.Parse;
import dorlatro.utilities.StopThread;

public class DockableApplet extends xApplet implements WindowListener {
protected  StopThread m_stopThread;
protected  Frame m_frame;
protected  Color m_background;
protected  Color m_foreground;
protected  Color m_containerBackground;
protected  Color m_containerForeground;
protected  Container m_display;
/**
 * Bounds used for the frame; init sets them and docking or closing updates them.
 */
protected  Rectangle m_rectangle;
protected  String m_title;
protected  String m_icon;
protected  boolean  m_floatingFrame;
protected  boolean  m_initVisible;
protected  boolean  m_iconified;
/**
 * False until the frame has been sized once since it was created.
 */
protected  boolean  m_shown;
protected  boolean  m_destroyed;

//=============
//public methods
//=============
public void stop() {
	if (m_stopThread == null) {
		m_stopThread = new StopThread(this);
		m_stopThread.start();
		}
	}

//=======
//methods
//=======
private void abort() {
	if (m_stopThread != null) {
		m_stopThread.abort();
		m_stopThread = null;
		}
	}

protected void displayFrame (boolean force) {

	if (m_frame == null) {
		// When docked there is no frame, so the applet itself is made visible.
		m_display.setVisible(true);
		return;
		}

	// The frame is packed and sized only on its first showing or when forced, so later calls keep
	// wherever the user moved it.
	if (force || !m_shown) {
		m_frame.setVisible(false);
		m_frame.pack();
		if (m_rectangle == null) {
			m_rectangle = getParent().getBounds();
			// Negative parent coordinates are clamped to 0,0 so the frame opens on screen.
			if (m_rectangle.x < 0 || m_rectangle.y < 0)
				m_rectangle.setLocation(0, 0);
			}
		m_frame.setBounds(m_rectangle);
		}
	m_frame.show();
	m_shown = true;
	}


protected void  toggleDocking() {
	if (m_frame != null) {
		// Saves the frame bounds before disposing it, so the next floating frame reopens at the
		// same place.
		m_rectangle = m_frame.getBounds();
		m_frame.removeWindowListener(this);
		m_frame.dispose();
		m_frame = null;
		}
	else {
		m_frame = new Frame(m_title);
		FontUtilities.setIcon(m_frame, m_icon);
		setBackground(m_background);
		m_frame.addWindowListener(this);
		// Resets m_shown so the next displayFrame sizes the new frame.
		m_shown = false;
		}

	m_display = m_frame != null ? (Container)m_frame : (Container)this;
	}

public void start() {
	abort();
	}

public void init() {
	m_floatingFrame = AppletParameters.getBoolean(this, "FloatingFrame", true);

	if (m_floatingFrame) {
		m_initVisible = AppletParameters.getBoolean(this, "VisibleFrame", true);
		m_frame = new Frame(m_title);
		m_frame.addWindowListener(this);
		}

	m_rectangle = AppletParameters.getScreenRectangle(this, 0, 0, 250, 300);

    m_background = Parse.color(AppletParameters.getString(this, "Background", "0x336699"));
    m_foreground = Parse.color(AppletParameters.getString(this, "Foreground", "0xFFFFFF"));
    m_containerBackground = Parse.color(AppletParameters.getString(this, "ContainerBackground", "0xFFFFFF"));
    m_containerForeground = Parse.color(AppletParameters.getString(this, "ContainerForeground", "0000000"));

	m_display = m_frame != null ? (Container)m_frame : (Container)this;
	}
//=======
//events
//=======
public void windowOpened (WindowEvent evnt) {
	}

public void windowClosing (WindowEvent evnt) {
	// Without a floating frame, closing the window docks the content back into the applet;
	// otherwise the window is only hidden.
	if (!m_floatingFrame)
		toggleDocking();
	else {
		// Bounds are saved only if the frame was shown, so a frame that was never displayed keeps
		// m_rectangle as it is.
		if (m_shown)
			m_rectangle = m_display.getBounds();

		m_display.setVisible(false);
		}
	}

public void windowIconified (WindowEvent evnt) {
	m_iconified = true;
	}

public void windowDeiconified (WindowEvent evnt) {
	m_iconified = false;
	}

public void windowDeactivated (WindowEvent evnt) {
	}

public void windowClosed (WindowEvent evnt) {
	}

public void windowActivated (WindowEvent evnt) {
	}

public void destroy() {
	// Flag makes destroy run once.
	if (!m_destroyed) {
		m_destroyed = true;

		abort();
		if (m_frame != null)
			m_frame.dispose();
		}
	}

}
