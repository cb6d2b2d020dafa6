/*
 * Connects a ViewportProtocol to a ViewerCanvas and displays the canvas. The constructor builds
 * the protocol, then the canvas, lays the canvas out, and starts a thread that runs
 * processProtocol with this panel as listener. The protocol calls back into the listener methods
 * here, and each is passed first to the optional outer listener and then to the canvas.
 * ViewerFrame controls scaling and resource allocation through the delegating methods. If protocol
 * processing throws, the canvas is replaced by a "?" label and the connection is restarted through
 * ClassRegistry commands.
 */
package dorlatro.viewer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.OutputStream;

import dorlatro.connection.ConnectionInputStream;
import dorlatro.connection.Message;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.Utilities;

public class ViewerPanel extends Panel implements Runnable, ViewerListener {

    //--------------------------------------------------------------------------
    // wait for resource allocation
    //--------------------------------------------------------------------------
    public void waitForResourceAllocation(int timeout) {
        // Blocks the caller inside the protocol; ViewerFrame's "apply" thread uses it with a 5555
        // ms limit.
        m_protocol.waitForResourceAllocation(timeout);
    }

    public void processDispatchElement(Object[] elements) {}
    /**
     * Dispatch elements are ignored here, and no two element arrays are ever treated as equal.
     */
    public boolean equalDispatchElements(Object[] elements1, Object[] elements2) {return false;}

    //--------------------------------------------------------------------------
    // get palette update
    //--------------------------------------------------------------------------
    public Message getPaletteUpdate(int transactionCount) { 
        // Returns null when there is no protocol or canvas; otherwise the canvas palette is
        // marshalled for the given transaction.
        return m_protocol != null && m_canvas != null ? 
            m_protocol.marshallPaletteUpdate(m_canvas.getPalette(), transactionCount) : null;
    }

    //--------------------------------------------------------------------------
    // process palette update
    //--------------------------------------------------------------------------
    public byte[] processPaletteUpdate(Dimension viewport, int bytesPerPixel, byte[] palette) {
        return m_canvas.processPaletteUpdate(viewport, bytesPerPixel, palette);
    }

    // request an update
    public void needUpdate() {
        if (m_protocol != null) {
            // The flag is set before the NOP is written, so it is already in place when the write
            // goes out.
            m_protocol.needUpdate = true;
            m_protocol.write(ViewportProtocol.NOP);
        }
    }

    //--------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------
    public ViewerPanel(ViewerListener listener, ConnectionInputStream is) {
        // Has no output stream, so run() reports no errors. The write-queue timeout is -1, with no
        // scale and no smoothing.
        this(listener, is, null, -1, null, false);
    }
    /**
     * The order matters: the canvas needs the protocol, and the protocol thread starts last so
     * that its callbacks find the canvas in place.
     */
    public ViewerPanel(ViewerListener listener, ConnectionInputStream is, OutputStream os, int writeQueueTimeout, Dimension scale, boolean smooth) {

        // open the protocol handler
        m_os       = os;
        m_listener = listener;
        m_protocol = new ViewportProtocol(is, os, writeQueueTimeout);
        m_canvas   = new ViewerCanvas(this, m_protocol, scale, smooth);

        // lay out the canvas
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();
        // REMAINDER ends the row after the canvas, NORTHWEST pins it top-left, and the weights of
        // 1 give its cell all spare space.
        constraints.gridwidth = constraints.REMAINDER;
        constraints.anchor    = constraints.NORTHWEST;
        constraints.weighty   = 1;
        constraints.weightx   = 1;

        layout.setConstraints(m_canvas, constraints);
        add(m_canvas);

        // start the protocol thread
        (m_thread = new Thread(this)).start();
    }

    //--------------------------------------------------------------------------
    // set scale and process scale change
    //--------------------------------------------------------------------------
    public void setScale(Dimension scale, boolean smoothImages){ m_canvas.setScale(scale, smoothImages); }
    public void processScaleChange(Dimension viewport) { m_canvas.processScaleChange(viewport); }

    //--------------------------------------------------------------------------
    // wait for initialization
    //--------------------------------------------------------------------------
    public synchronized void waitForInitialization(int timeout) {
        // Waits until initialized() calls notifyAll or the timeout runs out; a timeout of 0 waits
        // with no limit, as Object.wait does. An interrupt ends the wait silently.
        if (!m_initialized) {
            try { wait(timeout); } catch (Exception exception) {} 
        }
    }

    //--------------------------------------------------------------------------
    // process viewport update
    //--------------------------------------------------------------------------
    public byte[] processViewportUpdate(Dimension viewport, int bytesPerPixel, int[] mask) {
        // The outer listener is told first and its returned bytes are discarded; only the canvas
        // result is returned.
        if (m_listener != null) 
            m_listener.processViewportUpdate(viewport, bytesPerPixel, mask);
        return m_canvas.processViewportUpdate(viewport, bytesPerPixel, mask);
    }

    //--------------------------------------------------------------------------
    // get buffer update
    //--------------------------------------------------------------------------
    public Message getBufferUpdate(int transactionCount) { 
        return m_protocol != null && m_canvas != null ? 
            m_protocol.marshallBufferUpdate(m_canvas.getPixels(), transactionCount) : null;
    }

    //--------------------------------------------------------------------------
    // initialized
    //--------------------------------------------------------------------------
    public synchronized void initialized() { 
        // The flag is set under the same monitor before notifyAll, so a later
        // waitForInitialization returns without waiting.
        m_initialized = true;
        validate();
        notifyAll();
    }

    //--------------------------------------------------------------------------
    // ctrl alt delete
    //--------------------------------------------------------------------------
    public void ctrlAltDelete() {
        // Sends one key-pressed Delete event with the given modifier mask through the protocol,
        // with the canvas as its source.
        KeyEvent evt = new KeyEvent
                (m_canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0x0a, KeyEvent.VK_DELETE);
        m_protocol.writeKeyEvent(evt);
    }

    //--------------------------------------------------------------------------
    // restart
    //--------------------------------------------------------------------------
    public static void restart() {

        // build the base arguments string
        String args[] = new String[1];
        // The argument string comes from command 104 of the registered AppletManager.
        args[0] = (String)ClassRegistry.doCommand("AppletManager", 104, new Integer(0));

        // connection parameters
        Object[] params = new Object[4];
        // Only slots 0 and 2 are filled; slots 1 and 3 stay null.
        params[0] = args;
        params[2] = new Integer(3);

        // restart the connection
        ClassRegistry.doCommand("ConnectionManager", 106, params);
        // Commands 106 and 107 are sent to ConnectionManager in that order with the same
        // parameters.
        ClassRegistry.doCommand("ConnectionManager", 107, params);
    }

    //--------------------------------------------------------------------------
    // get viewport
    //--------------------------------------------------------------------------
    public Dimension getViewport() { return m_canvas.getViewport(); }

    //--------------------------------------------------------------------------
    // finalize
    //--------------------------------------------------------------------------
    protected void finalize() throws Throwable {}

    //--------------------------------------------------------------------------
    // prepare for resource allocation
    //--------------------------------------------------------------------------
    public void prepForResourceAllocation() {
        m_protocol.prepForResourceAllocation();
    }

    public void enableRemoteControl(boolean enable) {
        m_canvas.enableRemoteControl(enable);
    }

    //--------------------------------------------------------------------------
    // shutdown
    //--------------------------------------------------------------------------
    public void shutdown() {
        // SHUTDOWN is written only when a protocol exists; the canvas is removed either way.
        if (m_protocol != null)
            m_protocol.write(ViewportProtocol.SHUTDOWN);
        removeAll();
    }

    //--------------------------------------------------------------------------
    // run
    //--------------------------------------------------------------------------
    public void run() {

        try {

            validate(); 
            // Blocks on this thread until protocol processing returns or throws, calling back into
            // this panel.
            m_protocol.processProtocol(this);

        } catch (Exception exception) {

            // report the error if an output stream is attached
            if (m_os != null)
                Utilities.exceptionHandler(exception);

            // replace the canvas with an error label
            removeAll();
            // The error label is centred with 30-pixel gaps in place of the grid-bag canvas
            // layout.
            setLayout(new FlowLayout(FlowLayout.CENTER, 30, 30));
            add(new Label("?"));

            // restart the session
            validate();
            // Runs on the protocol thread after the error display has been validated.
            restart();
        }

        // shutdown complete
        m_thread = null;
    }

    //--------------------------------------------------------------------------
    // process buffer update
    //--------------------------------------------------------------------------
    public void processBufferUpdate(Dimension viewport, int bytesPerPixel, Rectangle rectangle, long timestamp) {
        // Same order as viewport updates: outer listener first, then the canvas.
        if (m_listener != null) 
            m_listener.processBufferUpdate(viewport, bytesPerPixel, rectangle, timestamp);
        m_canvas.processBufferUpdate(viewport, bytesPerPixel, rectangle, timestamp);
    }

    //--------------------------------------------------------------------------
    // print
    //--------------------------------------------------------------------------
    public void print(Graphics g) {
        m_canvas.print(g);
    }

    //--------------------------------------------------------------------------
    // viewer refresh & frame closing (ViewerListener interface)
    //--------------------------------------------------------------------------
    public void viewerRefresh() { }
    public void viewerFrameClosing() { }


    /**
     * Created in the constructor and used by most methods without a null check.
     */
    private ViewerCanvas     m_canvas;
    private Thread           m_thread;

    /**
     * Optional; each callback checks it for null before use.
     */
    private ViewerListener   m_listener;
    private ViewportProtocol m_protocol;
    private OutputStream     m_os;

    /**
     * Set by initialized() and read by waitForInitialization under the panel's monitor.
     */
    private boolean          m_initialized;
}
// end
