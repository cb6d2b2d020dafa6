/*
 * Shows a small yellow AWT window with one text label next to a component, on its own thread. The
 * constructor starts that thread only when PrivilegeManager.digitalCertificate() is true. For
 * mouse tips, the constructor also adds this object as the component's mouse listener. run() and
 * the mouse callbacks share one AbortableEvent: mouseEntered sets it, while mouseExited,
 * mousePressed and abort() abort it. run() waits on that event before showing a mouse tip.
 */
package dorlatro.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import dorlatro.PrivilegeManager;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.Utilities;

public class ToolTipThread extends Thread implements MouseListener {
	private Component m_parent;
	private String m_toolTip;
	private boolean m_mouseTip;
	private int m_location;
	private AbortableEvent m_event = new AbortableEvent();
	private boolean m_beep;
	private boolean m_running;

	// location 14: below and to the right of the parent
	public ToolTipThread(Component parent, String toolTip, boolean mouseToolTip) {
		// Location 14 is below right, and the tip beeps only when it is not mouse-driven.
		this(parent, toolTip, 14, mouseToolTip, false == mouseToolTip);
	} // ToolTipThread

	public ToolTipThread(Component parent, String toolTip, int location) {
		this(parent, toolTip, location, false, true);
	} // ToolTipThread

	public ToolTipThread(
		Component parent,
		String toolTip,
		int location,
		boolean mouseToolTip,
		boolean beep) {
		m_parent = parent;
		m_toolTip = toolTip;
		m_mouseTip = mouseToolTip;
		m_location = location;
		m_beep = beep;

		if (PrivilegeManager.digitalCertificate()) {
			if (mouseToolTip)
				m_parent.addMouseListener(this);
			start();
		}
	} // ToolTipThread


	public void mouseEntered(MouseEvent event) {
		m_event.set();
	} // mouseEntered


	public void mouseClicked(MouseEvent event) {
	} // mouseClicked


	public void mouseExited(MouseEvent event) {
		m_event.abort();
	} // mouseExited


	public void mousePressed(MouseEvent event) {
		m_event.abort();
	} // mousePressed


	public void mouseReleased(MouseEvent event) {
	} // mouseReleased

	protected void finalize() throws Throwable {
		super.finalize();
	} // finalize

	public void abort() {
		m_event.abort();
	} // abort

	public void mouseMoved(MouseEvent event) {
	} // mouseMoved

	public void setToolTip(String toolTip) {
		m_toolTip = toolTip;
	} // setToolTip


	public void run() {
		m_running = true;
		while (true) {
			m_event.reset();
				// Resetting first clears any earlier set or abort. A non-mouse tip skips both
				// waits. A mouse tip shows only if neither the wait on the event nor the following
				// 1000 ms wait returns ABORTED, so leaving or pressing in that second cancels it.
				if (!m_mouseTip || (AbortableEvent.ABORTED != m_event.doWait()) && (AbortableEvent.ABORTED != m_event.msWait(1000))) {

				Window wnd =
					new Window(Utilities.getParentFrame(m_parent));
				wnd.setBackground(new Color(230, 230, 0));
				wnd.add(new Label(m_toolTip));
				wnd.pack();

				FontUtilities font = new FontUtilities(wnd.getFont());

				Dimension d = m_parent.getSize();
				Point p = m_parent.getLocationOnScreen();

				// 18: above left, 16: below left, 12: above right, 14: below right
				if (m_location == 18)
					p.y -= 17;

				// Any other location keeps the parent's top left corner. Example: a parent at
				// (100, 200) of size 50 x 20 with location 14 puts the tip at (150, 220).
				if (m_location == 16) {
					p.y += d.height;
				} else if (m_location == 12) {
					p.x += d.width;
					p.y -= 17;
				} else if (m_location == 14) {
					p.x += d.width;
					p.y += d.height;
				}

				// width of string
				d.width = font.stringWidth(m_toolTip) + 8;
				d.height = 16;

				wnd.setSize(d);

				Dimension desktop = Toolkit.getDefaultToolkit().getScreenSize();
				// Clamps the tip to the right and bottom screen edges. Example: on a 1024-wide
				// screen, a 120-wide tip at x 950 moves to x 904.
				if (p.x + d.width > desktop.width)
					p.x = desktop.width - d.width;

				if (p.y + d.height > desktop.height)
					p.y = desktop.height - d.height;

				wnd.setLocation(p);
				wnd.show();
				if (m_beep)
					wnd.getToolkit().beep();
				m_event.msWait(4000);
				wnd.dispose();
				// A non-mouse tip is shown once, then clears m_running and ends the thread; a
				// mouse tip loops back to wait again.
				if (!m_mouseTip) {
					m_running = false;
					break;
				}
			}
		}
	} // run


	public boolean isRunning() {
		return m_running;
	} // isRunning

} // ToolTipThread
