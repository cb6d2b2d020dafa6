/*
 * Hosts a viewer panel inside a scroll pane and keeps the frame's size in step with the remote
 * viewport and the optional scaling mode. updateViewPortSize records the viewport and works out
 * the frame size, adding the scroller and frame insets and capping it at the screen.
 * applyViewPortSize then resizes the frame to that size, either directly or on an "apply" thread
 * that first waits for the panel's resources. When scaling is on, resize events save the frame
 * size and rescale the panel, either at once or, when smoothing, on a "scale" thread that waits
 * for resizing to settle. The m_active, m_apply and m_resize flags are shared between the AWT
 * event thread and these worker threads.
 */
package dorlatro.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import dorlatro.awt.FontUtilities;
import dorlatro.awt.xScrollPane;
import dorlatro.utilities.AbortableEvent;

//------------------------------------------------------------------------------
// ViewerFrame is the main viewer gui component.
//------------------------------------------------------------------------------
public class ViewerFrame extends Frame 
	implements WindowListener, ComponentListener, Runnable {

    //--------------------------------------------------------------------------
    // last location
    //--------------------------------------------------------------------------
    public Point getLastLocation() { return m_last; }

    public void componentShown (ComponentEvent evt) {}

    //--------------------------------------------------------------------------
    // apply viewport size
    //--------------------------------------------------------------------------
    public void applyViewPortSize() {
        // m_apply lets only one "apply" thread run at a time; run() clears it when that thread
        // finishes. prepForResourceAllocation is called before the thread starts so the thread's
        // waitForResourceAllocation has something to wait for. The thread's name selects the
        // branch taken in run().
        if (!m_apply && m_viewerPanel != null) {
            m_apply = true;
            m_viewerPanel.prepForResourceAllocation();
            (new Thread(this, "apply")).start();
        }
    }
    /**
     * Uses the frame size the user last saved while active, or the viewport frame if none has been
     * saved yet.
     */
    public void applyViewPortSize(boolean refresh) {
        applyViewPortSize(refresh, m_frame == null ? m_viewportFrame : m_frame);
    }
    public void applyViewPortSize(boolean refresh, Dimension dimension) {

        // Resizing the frame raises componentResized, which saves the new size only when m_active
        // is already true.
        setSize(dimension.width, dimension.height);

        if (m_viewerPanel != null)
            m_viewerPanel.invalidate();

        // Invalidating the panel and then validating the scroller makes the scroll pane lay out
        // the panel again at its current scale.
        m_scroller.validate();

        if (refresh && m_listener != null)
            m_listener.viewerRefresh();

        // Marks the frame active from now on, so later resize events are saved as the frame size
        // and may trigger rescaling.
        m_active = true;
    }

    //--------------------------------------------------------------------------
    // component resized
    //--------------------------------------------------------------------------
    public void componentResized (ComponentEvent evt) { 

        // Resize events on a hidden frame are ignored, so they neither save a size nor rescale.
        if (isVisible()) { 

            // save the last frame size
            m_lastResizeEvent = System.currentTimeMillis();
            // The time stamp is taken before the "scale" thread can read it, so that thread
            // measures quiet time from the latest resize.
            saveFrameSize();

            // No scale while an apply is pending or a scale thread is already waiting; with
            // smoothing, m_resize stays set until run() finishes the rescale.
            if (m_scale && m_active && !m_resize && !m_apply && m_viewerPanel != null) {

                // resize scroller & viewer
                if (!m_smooth)
                    setScale();
                else {
                    m_resize = true;
                    (new Thread(this, "scale")).start();
                }
            }
        }
    }
    public void componentHidden  (ComponentEvent evt) { } 


    //--------------------------------------------------------------------------
    // add
    //--------------------------------------------------------------------------
    public void add(java.awt.Component component, Object obj) {
        // Components are added to the scroller rather than the frame; a ViewerPanel is also
        // remembered so that sizing and scaling can reach it.
        if (component instanceof ViewerPanel)
            m_viewerPanel = (ViewerPanel)component;
        m_scroller.add(component, obj);
    }



    //--------------------------------------------------------------------------
    // window closing
    //--------------------------------------------------------------------------
    public void windowClosing (WindowEvent evt) {

        // Saves the location before the listener is told, so the listener can read it through
        // getLastLocation.
        m_last = getLocation();
        m_listener.viewerFrameClosing();

        // Inactive, so resize events after closing no longer overwrite the saved frame size.
        m_active = false;
    }

    public void windowOpened      (WindowEvent evt) { }

    public void windowDeiconified(WindowEvent evt) { 
        // Deiconify events that come within 555 ms of the last one handled are ignored. For
        // example, with the last at time t, an event at t+300 does nothing, and one at t+600
        // resizes and refreshes.
        if (System.currentTimeMillis() - m_lastWindowEvent > 555) {
            m_lastWindowEvent = System.currentTimeMillis();
            applyViewPortSize(true);
        }
    }

    public void windowActivated   (WindowEvent evt) { } 

    //--------------------------------------------------------------------------
    // save frame size
    //--------------------------------------------------------------------------
    private void saveFrameSize() {

        // A zero-sized frame, such as one not yet laid out, is neither clamped nor saved.
        Dimension dim = getSize();
        if (dim.width > 0 && dim.height > 0) {

            // shrink the frame to the viewport frame size if it is larger
            if (dim.width > m_viewportFrame.width || dim.height > m_viewportFrame.height) {
                // The frame never keeps a width or height larger than the current viewport frame;
                // the clamped size is the one that gets saved.
                setSize(m_viewportFrame);
                dim = new Dimension(m_viewportFrame);
            }

            // save frame size while active
            if (m_active) m_frame = dim;
        }
    }

    //--------------------------------------------------------------------------
    // update viewport size
    //--------------------------------------------------------------------------
    public boolean updateViewPortSize(Dimension viewport) {

        // The raw viewport is copied so that a later change to the caller's Dimension does not
        // change it.
        m_viewport = new Dimension(viewport); 

        // The required frame is the viewport plus all insets, capped at the screen size.
        Dimension frame = adjustForInsets(viewport, true);

        // indicate resize needed if viewport frame changes or must be maximized
        boolean ret = !frame.equals(m_viewportFrame) || 
        	frame.equals(adjustForInsets(m_tools.getScreenSize(), true));

        // save viewport frame adjusted for insets
        m_viewportFrame = frame;

        // reset frame size and apply scaling factor if needed
        if (ret && m_frame != null &&
        	(!m_scale || m_viewportFrame.width < m_frame.width || 
        	 m_viewportFrame.height < m_frame.height)) {

            // The saved frame is reset only when scaling is off or the new viewport frame is
            // smaller than the saved one in either dimension. A larger frame the user chose for
            // scaling is otherwise kept.
            m_frame = new Dimension(m_viewportFrame);
            if (m_scale && m_viewerPanel != null)
                m_viewerPanel.setScale(m_viewport, m_smooth);
        }
        // True when the frame size changed or the viewport fills the whole screen, so the caller
        // knows to apply the size again.
        return ret;
    }

    //--------------------------------------------------------------------------
    // get viewport frame size
    //--------------------------------------------------------------------------
    public Dimension getViewportFrameSize() { return new Dimension(m_viewportFrame); }

    //--------------------------------------------------------------------------
    // adjust for insets
    //--------------------------------------------------------------------------
    private Dimension adjustForInsets(Dimension fit, boolean add) {

        // adjust dimensions for the combined insets of the scrollbars and frame
        Dimension dimension = new Dimension(fit);
        // The scroller's left and top insets are each counted twice, standing in for both sides.
        Dimension insets = new Dimension();

        Insets scrollInsets = m_scroller.getInsets();
        insets.width  += 2 * scrollInsets.left;
        insets.height += 2 * scrollInsets.top;

        Insets frameInsets = getInsets();
        insets.width  += frameInsets.left + frameInsets.right;
        insets.height += frameInsets.top + frameInsets.bottom;

        // add=true turns a viewport size into a frame size; add=false turns a frame size back into
        // the viewport area. For example, with scroller insets of 2 and frame insets of 4/23/4/4,
        // the total is 12 by 31, so 800x600 becomes 812x631 and back.
        if (add) {
            dimension.width  += insets.width;
            dimension.height += insets.height;
        } else {
            dimension.width  -= insets.width;
            dimension.height -= insets.height;
        }

        // ensure the new frame dimensions do not exceed the maximum available frame dimensions
        Dimension screen = m_tools.getScreenSize();
        // Width is capped at the screen width. Height over the screen height is set to the screen
        // height minus the frame's bottom inset.
        dimension.width  = dimension.width > screen.width ? screen.width : dimension.width;
        dimension.height = dimension.height > screen.height ? screen.height - frameInsets.bottom : dimension.height;

        return dimension;
    }


    //--------------------------------------------------------------------------
    // remove
    //--------------------------------------------------------------------------
    public void remove(Component component) {
        // Dropping the panel reference means later sizing and scaling calls skip the panel.
        if (component instanceof ViewerPanel)
            m_viewerPanel = null;
        m_scroller.remove(component);
    }
    public void removeAll() { removeAll(true); }
    /**
     * With flag false, the panel reference is kept even though its component leaves the scroller.
     * Either way the frame is no longer active.
     */
    public void removeAll(boolean flag) { 
        m_scroller.removeAll();
        if (flag)
            m_viewerPanel = null;
        m_active      = false;
    }

    //--------------------------------------------------------------------------
    // viewer frame
    //--------------------------------------------------------------------------
    public ViewerFrame(ViewerListener listener, Component component, boolean scale, boolean smooth) {

        // The fields are set before the listeners are registered, so early events see the right
        // scale and smoothing modes.
        m_listener = listener;
        m_scale    = scale;
        m_smooth   = smooth;

        setTitle("Viewer");
        setBackground(Color.lightGray);  
        m_tools = getToolkit();

        addComponentListener(this);
        addWindowListener(this);

        // Calls super.add so the scroller goes into the frame itself. The overridden add would put
        // it inside itself.
        super.add(m_scroller, "Center");
        if (component != null)
            add(component, "Center");
    }

    public void windowDeactivated (WindowEvent evt) {}

    //--------------------------------------------------------------------------
    // get scale
    //--------------------------------------------------------------------------
    public Dimension getScale() {
        // Computes the scale for the saved frame size without applying it. Returns null when no
        // frame has been saved, scaling is off, or the area is empty.
        return m_frame == null ? null : setScale(m_frame);
    }

    //--------------------------------------------------------------------------
    // set scale
    //--------------------------------------------------------------------------
    public void setScale(boolean scale, boolean scroll, boolean smooth) {

        m_scale  = scale;
        m_scroll = scroll;
        m_smooth = smooth;

        // Saves the frame size first, so the rescale and the reapplied size use the current frame.
        if (m_viewerPanel != null) {
            saveFrameSize();
            setScale();
            applyViewPortSize(false);
        }
    }
    private Dimension setScale()           { return setScale(true, null); }
    private Dimension setScale(Dimension dimension) { return setScale(false, dimension); }
    /**
     * With scaling off, scale stays null and that null is handed to the panel. With scaling on,
     * the viewport area is the frame minus insets, for example 812x631 giving 800x600. A zero or
     * negative area cancels the update.
     */
    private Dimension setScale(boolean refresh, Dimension dimension) {

        Dimension scale = null;

        // get current viewport size and adjust if scaling
        if (m_scale) {
            scale = adjustForInsets(dimension != null ? dimension : getSize(), false);
            if (scale.width <= 0 || scale.height <= 0) {
                refresh = false;
                scale   = null;
            }
        }

        // set the new scale for the viewer and refresh if adjusting for autoadjust width & height 
        if (refresh && m_viewerPanel != null) {
            m_viewerPanel.setScale(scale, m_smooth);
            m_viewerPanel.invalidate();
            m_scroller.validate();
        }

        return scale;
    }

    public void setIcon(String name) {
        FontUtilities.setIcon(this, name);
    }

    public void windowClosed      (WindowEvent evt) {}

    //--------------------------------------------------------------------------
    // finalize
    //--------------------------------------------------------------------------
    protected void finalize() throws Throwable {}

    //--------------------------------------------------------------------------
    // run - scale or apply
    //--------------------------------------------------------------------------
    public void run() {

        // The thread name set by applyViewPortSize or componentResized selects the job to do.
        String name = Thread.currentThread().getName();
        if (name.equals("apply")) {

            // wait for viewer panel to be initialized and apply new size
            if (m_viewerPanel != null)
                m_viewerPanel.waitForResourceAllocation(5555);
            // Waits at most 5555 ms, then applies the saved size without a listener refresh and
            // allows a new apply.
            applyViewPortSize(false);
            m_apply = false;

        } else if (name.equals("scale")) {

            // wait for the resize events to stop, then set the new scale
            AbortableEvent abort = new AbortableEvent();
            long timeout = 0;
            // Polls every 111 ms until 555 ms have passed since the last resize event. For
            // example, with a resize at t, the loop ends at the first check made at or after
            // t+555.
            while (timeout < 555) {
                abort.msWait(111);
                timeout = System.currentTimeMillis() - m_lastResizeEvent;
            }
            setScale();
            m_resize = false;
        }
    }

    public void windowIconified   (WindowEvent evt) { }


    public void componentMoved    (ComponentEvent evt) { }

    public void print() {

        // AWT getPrintJob returns null when the user cancels the print dialog, and then nothing is
        // printed.
        if (m_viewerPanel != null) {

            // create print job
            PrintJob job = m_tools.getPrintJob(this, "", null);
            if (job != null) {

                // write buffer
                Graphics g = job.getGraphics();
                // The panel draws into the print job's graphics, and end() sends the job.
                m_viewerPanel.print(g);
                job.end();
            }
        }
    }

    public void setLastLocation(Point location) {
        m_last = location;
    }


    /**
     * Receives the refresh and closing callbacks.
     */
    private ViewerListener    m_listener;
    private Toolkit           m_tools      = null;
    /**
     * Holds the viewer panel; its insets are part of every frame size calculation.
     */
    private xScrollPane       m_scroller   = new xScrollPane();
    private ViewerPanel       m_viewerPanel = null;
    private Point             m_last       = null;
    private Container         m_display    = null;
    /**
     * Time of the last deiconify that was handled, used for the 555 ms debounce.
     */
    private long              m_lastWindowEvent;
    /**
     * Written by the event thread and read by the "scale" thread to detect when resizing has
     * settled.
     */
    private long              m_lastResizeEvent;
    /**
     * Viewport plus insets, capped at the screen; zero by zero until updateViewPortSize runs.
     */
    private Dimension         m_viewportFrame = new Dimension(0, 0);
    /**
     * Frame size the user last saved while active; null until the first save.
     */
    private Dimension         m_frame;
    /**
     * Raw viewport size without insets; passed to the panel when the frame is reset.
     */
    private Dimension         m_viewport   = new Dimension(0, 0);
    private boolean           m_active;
    private boolean           m_apply;
    private boolean           m_resize;
    private boolean           m_scale;
    private boolean           m_smooth;
    private boolean           m_scroll     = true;
}
// end
