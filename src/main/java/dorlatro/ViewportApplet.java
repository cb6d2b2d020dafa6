package dorlatro;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Vector;
import java.util.zip.Deflater;

import dorlatro.connection.Connection;
import dorlatro.connection.ConnectionInputStream;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.nativecontrols.MessageSender;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.ClipboardHook;
import dorlatro.utilities.ReferenceCount;
import dorlatro.utilities.Utilities;
import dorlatro.viewer.ViewerListener;
import dorlatro.viewer.ViewportProtocol;

public class ViewportApplet extends ControlApplet implements Runnable, ClassConnection, MessageListener, MessageSender, ViewerListener {
    static public final int GET_COMPRESSION = 100;
    static public final int SET_COMPRESSION = GET_COMPRESSION + 1;
    static public final int GET_POLLING = SET_COMPRESSION + 1;
    static public final int SET_POLLING = GET_POLLING + 1;
    static public final int SET_REMOTE_CONTROL = SET_POLLING + 1;

    static private final int OPTIONS_SCAN_RATE = 0;
    static private final int OPTIONS_SCAN_LOW = OPTIONS_SCAN_RATE + 1;
    static private final int OPTIONS_SCAN_MEDIUM = OPTIONS_SCAN_LOW + 1;
    static private final int OPTIONS_SCAN_HIGH = OPTIONS_SCAN_MEDIUM + 1;
    static private final int OPTIONS_BITS_PER_PIXEL = OPTIONS_SCAN_HIGH + 1;
    static private final int OPTIONS_REMOTE_CONTROL = OPTIONS_BITS_PER_PIXEL + 1;
    static private final int OPTIONS_MOUSE_TYPE = OPTIONS_REMOTE_CONTROL + 1;
    static private final int OPTIONS_LAYERED = OPTIONS_MOUSE_TYPE + 1;
    /**
     * OPTIONS_TYPE shares index 8 with OPTIONS_PARAMS. setViewportOptions sends only indices 0 to
     * 7, so the order of the constants above is the wire layout. Inserting a constant before
     * OPTIONS_PARAMS changes what the control receives.
     */
    static private final int OPTIONS_PARAMS = OPTIONS_LAYERED + 1;
    static private final int OPTIONS_TYPE = OPTIONS_PARAMS;
    static private final int OPTIONS_X = OPTIONS_TYPE + 1;
    static private final int OPTIONS_Y = OPTIONS_X + 1;
    static private final int OPTIONS_WIDTH = OPTIONS_Y + 1;
    static private final int OPTIONS_HEIGHT = OPTIONS_WIDTH + 1;
    static private final int OPTIONS_PLAY = OPTIONS_HEIGHT + 1;
    static private final int OPTIONS_SERVICE = OPTIONS_PLAY + 1;
    static private final int OPTIONS_COMPRESSION_LEVEL = OPTIONS_SERVICE + 1;
    static private final int OPTIONS_COMPRESSION_THRESHOLD = OPTIONS_COMPRESSION_LEVEL + 1;
    static private final int OPTIONS_ACCELERATION = OPTIONS_COMPRESSION_THRESHOLD + 1;
    static private final int OPTIONS_KEYBOARD = OPTIONS_ACCELERATION + 1;
// this must be the last one
    static private final int OPTIONS_SIZE = OPTIONS_KEYBOARD + 1;

    private ReferenceCount m_reference = new ReferenceCount();
    private ClipboardHook m_clipboard;
    private int[] m_options = new int[OPTIONS_SIZE];
    private byte[] m_rc = new byte[]{12, 1};
    private AbortableEvent m_event;
    private ConnectionInputStream m_is;
    private ViewportProtocol m_protocol;
    private byte[] m_pixels;
    private byte[] m_palette;
    private Deflater m_zip = new Deflater();
    private boolean m_locked;
    private Vector m_queue = new Vector();
    private boolean m_recordOnStart;
    static public final String NAME = "ViewportApplet";

    public ViewportApplet() {
        super();    // don't do anything

    } // end of ViewportApplet

    /**
     * The name, message id and dll class must be set before super.init() uses them.
     */
    public void init() {
        m_name = NAME;
        m_message = 3;
        m_dllClass = "dorlatro.nativecontrols.LkHostAppletDll";
        super.init();
        m_options[OPTIONS_SCAN_RATE] = AppletParameters.getInteger(this, "ScanRate", 400);
        m_options[OPTIONS_SCAN_LOW] = AppletParameters.getInteger(this, "ScanLow", 600);
        m_options[OPTIONS_SCAN_MEDIUM] = AppletParameters.getInteger(this, "ScanMedium", 400);
        m_options[OPTIONS_SCAN_HIGH] = AppletParameters.getInteger(this, "ScanHigh", 200);
        m_options[OPTIONS_BITS_PER_PIXEL] = AppletParameters.getInteger(this, "BitsPerPixel", 8);
        m_options[OPTIONS_REMOTE_CONTROL] = AppletParameters.getInteger(this, "RemoteControl", 0);
        m_options[OPTIONS_MOUSE_TYPE] = AppletParameters.getInteger(this, "MouseType", 0);
        m_options[OPTIONS_TYPE] = AppletParameters.getInteger(this, "ViewPortType", 1);
        Rectangle rectStart = AppletParameters.getScreenRectangle(this, 0, 0, 400, 400);
        m_options[OPTIONS_X] = rectStart.x;
        m_options[OPTIONS_Y] = rectStart.y;
        m_options[OPTIONS_WIDTH] = rectStart.width;
        m_options[OPTIONS_HEIGHT] = rectStart.height;
        m_options[OPTIONS_PLAY] = AppletParameters.getInteger(this, "Play", 1);
// disabled by default
        m_options[OPTIONS_SERVICE] = AppletParameters.getInteger(this, "Service", 0);
        m_options[OPTIONS_COMPRESSION_LEVEL] = AppletParameters.getInteger(this, "CompressionLevel", 5);
        m_options[OPTIONS_COMPRESSION_THRESHOLD] = AppletParameters.getInteger(this, "CompressionThreshold", 512);
        m_options[OPTIONS_ACCELERATION] = AppletParameters.getInteger(this, "VideoAcceleration", 2);
        m_options[OPTIONS_KEYBOARD] = AppletParameters.getInteger(this, "Keyboard", 0);
        m_options[OPTIONS_LAYERED] = AppletParameters.getInteger(this, "LayeredWindows", 0);
// set our initial compression level
        m_zip.setLevel(m_options[OPTIONS_COMPRESSION_LEVEL]);
        m_thread.start();

    } // end of init

    public void run() {
        // If the connection cannot be obtained, setup is skipped, but AppletManager is still
        // notified below.
        try {
            m_connection = (Connection) ClassRegistry.doCommand("ConnectionManager", 119, null, true);
        } catch (Exception e) {
            m_connection = null;
        }
        if (m_connection != null) {
            if (ClassRegistry.doBooleanCommand(NAME + "PreloadApplet", 100, null, true)) {
                m_is = new ConnectionInputStream(4096);
                m_protocol = new ViewportProtocol(m_is, this);
                m_event = new AbortableEvent();
                m_clipboard = new ClipboardHook(false, AppletParameters.getInteger(this, "ClipboardLimit", 4096));
                // The listeners for controls 3, 4 and 15 are removed in reverse order in destroy.
                m_connection.addMessageListener(this, 3);
                m_connection.addMessageListener(this, 4);
                m_connection.addMessageListener(this, 15);
                m_node = (String) ClassRegistry.doCommand("AppletManager", 104, new Integer(0));
                ClassRegistry.addClass(NAME, this);
                Object recorder = ClassRegistry.doCommand("RecorderApplet", 104, new Object[]{new Integer(4), this});
                if (recorder instanceof RecorderListener) {
                    m_archive = (RecorderListener) recorder;
                    m_recordOnStart = m_archive.recorderIsRecording();
                }
            }
        }
        ClassRegistry.doCommand("AppletManager", 101, NAME, true);
        m_thread = null;

    } // end of run

    public void destroy() {
        if (m_destroyed) {
            return;
        }
        if (m_clipboard != null) {
            m_clipboard.destroy();
        }
        if (m_connection != null) {
            m_connection.removeMessageListener(this, 15);
            m_connection.removeMessageListener(this, 4);
            m_connection.removeMessageListener(this, 3);
        }
        super.destroy();
        // ends the protocol thread
        if (m_protocol != null) {
            m_protocol.write(ViewportProtocol.SHUTDOWN);
        }

    } // end of destroy

    public boolean checkViewPortUpdate(Message msg) {
        boolean rc = false;
        if (ViewportProtocol.isMessageType(msg, 11)) {
            int[] size = Messages.unmarshallViewPortUpdate(msg);
            m_options[OPTIONS_WIDTH] = size[0];
            m_options[OPTIONS_HEIGHT] = size[1];
            // The update carries bytes per pixel, e.g. 2 becomes 16 bits.
            m_options[OPTIONS_BITS_PER_PIXEL] = size[2] * 8;
            rc = true;
        }
        return rc;

    } // end of checkViewPortUpdate

    public void processScaleChange(Dimension thumbnail) {

    } // end of processScaleChange

    /**
     * A null palette means a new geometry, so the pixel buffer is reallocated, e.g. 400 x 400 at 2
     * bytes gives 320000 bytes. Otherwise the palette is stored and the existing pixel buffer,
     * which may still be null, is returned.
     */
    public byte[] processPaletteUpdate(Dimension size, int bps, byte[] palette) {
        if (palette == null) {
            m_pixels = new byte[size.width * bps * size.height];
        } else {
            m_palette = palette;
        }
        return m_pixels;

    } // end of processPaletteUpdate

    public byte[] processViewportUpdate(Dimension size, int bps, int[] palette) {
        // While recording or broadcasting a playback, the viewport stays locked at the current
        // options and the incoming size is not adopted.
        if (m_record || (m_playback && m_archive.recorderIsBroadcasting())) {
            lockViewport(true);
        } else {
            m_options[OPTIONS_BITS_PER_PIXEL] = bps * 8;
            // A user type of 2 keeps the configured width and height.
            if (m_userInit != 2) {
                m_options[OPTIONS_WIDTH] = size.width;
                m_options[OPTIONS_HEIGHT] = size.height;
            }
        } // end of if () {} else {}
        return processPaletteUpdate(size, bps, null);

    } // end of processViewPortUpdate

    public void processBufferUpdate(Dimension size, int bps, Rectangle bounds, long hwnd) {

    } // end of processBufferUpdate

    /**
     * Packs the first OPTIONS_PARAMS options as 4-byte ints, 8 ints giving 32 bytes, and sends
     * them as control 0.
     */
    private void setViewportOptions() {
        if (m_control != null) {
            byte[] options = new byte[OPTIONS_PARAMS * 4];
            int loop = 0;
            do {
                BufferConversion.intToBytes(m_options[loop], options, (4 * loop), 4);
            } while (++loop < OPTIONS_PARAMS);
            m_control.control(0, options, options.length);
        }

    } // end of setViewPortOptions

    private void lockViewport(boolean flag) {
        lockViewport(flag, m_options[OPTIONS_WIDTH], m_options[OPTIONS_HEIGHT]
                , m_options[OPTIONS_BITS_PER_PIXEL]);

    } // end of lockViewport

    /**
     * Control 1 locks the viewport at width, height and bits per pixel, and control 2 unlocks it.
     * An unlock is always sent. A lock is sent only when not already locked.
     */
    private synchronized void lockViewport(boolean flag, int width, int height, int bps) {
        if (m_control != null) {
            if (flag != m_locked || !flag) {
                byte[] control = new byte[12];
                BufferConversion.intToBytes(width, control, 0, 4);
                BufferConversion.intToBytes(height, control, 4, 4);
                BufferConversion.intToBytes(bps, control, 8, 4);
                m_control.control(flag ? 1 : 2, control, control.length);
                m_locked = flag;
            }
        }

    } // end of lockViewport

    /**
     * m_xParams holds six 4-byte ints: service, x, y, play, acceleration and keyboard. An Integer
     * param other than 69 replaces the configured viewport type.
     */
    synchronized void toggleControl(int control, Object param, boolean flag) {
        m_xParams = new byte[24];
        BufferConversion.intToBytes(m_options[OPTIONS_SERVICE], m_xParams, 0, 4);
        BufferConversion.intToBytes(m_options[OPTIONS_X], m_xParams, 4, 4);
        BufferConversion.intToBytes(m_options[OPTIONS_Y], m_xParams, 8, 4);
        BufferConversion.intToBytes(m_options[OPTIONS_PLAY], m_xParams, 12, 4);
        BufferConversion.intToBytes(m_options[OPTIONS_ACCELERATION], m_xParams, 16, 4);
        BufferConversion.intToBytes(m_options[OPTIONS_KEYBOARD], m_xParams, 20, 4);
        m_userInit = m_hostInit = (param != null && param instanceof Integer
                && ((Integer) param).intValue() != 69 ? ((Integer) param).intValue() : m_options[OPTIONS_TYPE]);
        m_args1 = m_options[OPTIONS_WIDTH];
        m_args2 = m_options[OPTIONS_HEIGHT];
        super.toggleControl(control, param, flag);
        // The remote-control reference count starts again from zero on every toggle.
        m_reference.set(0);
        if (!isActive()) {
            m_recordOnStart = false;
            m_locked = false;
        } else {
            setViewportOptions();
            if (m_recordOnStart) {
                archiveRecord(true, false);
            }
        } // end of if () {} else {}
        m_clipboard.enable(isActive());
        ClassRegistry.doCommand("PeersApplet", 104, new Boolean(isActive()));

    } // end of toggleControl

    public boolean archivePlayback(Message msg, boolean opCodeAllowed, boolean flag) {
        boolean rc = super.archivePlayback(msg, false, flag);
        if (flag && checkViewPortUpdate(msg)) {
            lockViewport(true);
        }
        return rc;

    } // end of archivePlayback

    /**
     * Recording locks the viewport with zero dimensions. Stopping sends an unlock. Unless this is
     * an acknowledgement, a new recording queues viewport and palette updates with flag 512 before
     * the buffer update.
     */
    public void archiveRecord(boolean flag, boolean ack) {
        m_initializer = null;
        super.archiveRecord(flag, ack);
        lockViewport(m_record, 0, 0, 0);
        if (!ack) {
            if (m_record) {
                dispatch(11, 512);
                dispatch(2, 512);
            }
            dispatch(0, 512);
        }

    } // end of archiveRecord

    /**
     * A snapshot: the current buffer again, flagged 512 like the one a new recording starts with,
     * which a snapshot recording keeps.
     */
    public void archiveSample() {
        dispatch(0, 512);
    }

    public void archivePlayback(boolean flag, boolean ack) {
        super.archivePlayback(flag, ack);
        if (!m_playback) {
            lockViewport(false);
            if (!ack) {
                dispatch(2, 0);
                dispatch(0, 0);
            }
        }

    } // end of archivePlayback

    public void archivePause(boolean flag, boolean ack) {
        super.archivePause(flag, ack);
        if (!ack && (m_paused || m_record) && isActive()) {
            dispatch(2, 0);
            dispatch(0, 0);
        }

    } // end of archivePause

    /**
     * Queues a viewport (11), palette (2) or buffer (any other id) update. The update is
     * marshalled later in processDispatchElement.
     */
    private void dispatch(int id, int flags) {
        Object[] msg = new Object[4];
        msg[0] = new Long(0);
        msg[1] = new Integer(id);
        msg[2] = new Integer(flags);
        m_protocol.addDispatchElement(this, msg);

    } // end of dispatch

    /**
     * A null element only releases the thread waiting in SendMsg.
     */
    public void processDispatchElement(Object[] obj) {
        if (obj == null) {
            m_event.set();
        } else {
            Message msg = null;
            int id = ((Integer) obj[1]).intValue();
            int flags = ((Integer) obj[2]).intValue();
            if (id == 11) {
                msg = m_protocol.marshallViewportUpdate(flags);
            } else {
                if (id == 2) {
                    msg = m_protocol.marshallPaletteUpdate(m_palette, flags);
                } else {
                    msg = m_protocol.marshallBufferUpdate(m_pixels, flags);
                } // end of if (id == 2) {} else {}
            } // end of if (id == 11) {} else {}
            if (msg != null) {
                super.send(msg);
            }
        }

    } // end of processDispatchElement

    /**
     * Always false, so no two queued elements are treated as equal.
     */
    public boolean equalDispatchElements(Object[] eob1, Object[] eob2) {
        return false;

    } // end of equalDispatchElements

    public void SendExit() {
        m_clipboard.enable(false);
        super.SendExit();
        ClassRegistry.doCommand("AppletManager", 118, "LocalViewPortStopped");

    } // end of SendExit

    public void SendMsg(byte[] buf, int len, int opcode) {
        // The 21-byte options packet is the tag 13 followed by five 4-byte ints at offsets 1, 5,
        // 9, 13 and 17.
        if (len == 21 && buf[0] == 13) {
            m_options[OPTIONS_SCAN_RATE] = BufferConversion.bytesToInt(buf, 1, 4);
            m_options[OPTIONS_X] = BufferConversion.bytesToInt(buf, 5, 4);
            m_options[OPTIONS_Y] = BufferConversion.bytesToInt(buf, 9, 4);
            m_options[OPTIONS_PLAY] = BufferConversion.bytesToInt(buf, 13, 4);
            m_options[OPTIONS_LAYERED] = BufferConversion.bytesToInt(buf, 17, 4);
        } else {
            // Matches a 2-byte remote-control packet with the same tag as m_rc and a state byte of
            // 0.
            if (len == m_rc.length && buf[0] == m_rc[0] && buf[1] == 0) {
                ClassRegistry.doCommand("AppletManager", 12, null);
            } else {
                if (len == 1 && buf[0] == 15) {
                    ClassRegistry.doCommand("RecorderApplet", 102, null);
                } else {
                    byte[] tmp = queueMessage(buf, len, opcode);   // reassemble fragmented messages here
                    if (tmp != null) {
                        if (tmp.length == 1 && tmp[0] == 69) {
                            return;
                        } // end of if () {
                        buf = tmp;
                        len = buf.length;
                        opcode = -1;
                    } // end of if () {
                    if (m_debug) {
                        Utilities.DumpBuffer(buf, 32, new String(NAME + ":" + "SendMsg:" + len + ":" + opcode), null, true);
                    } // end of if (m_debug) {
                    // Reassembled data arrives here with opcode -1. It leaves as opcode 8 | 4 =
                    // 12.
                    if (opcode == -1) {
                        opcode = 8;
                    } // end of if () {
                    opcode |= 4;
                    Message msg = null;
                    // Compression applies only at a nonzero level and when the payload reaches the
                    // threshold, e.g. 512 bytes or more by default. A payload starting with 0 also
                    // gets the 0x100 opcode flag.
                    if (m_options[OPTIONS_COMPRESSION_LEVEL] != 0
                            && opcode != 0
                            && len >= m_options[OPTIONS_COMPRESSION_THRESHOLD]) {
                        if (buf[0] == 0) {
                            opcode |= 0x100;
                        } // end of if ()
                        msg = Messages.marshallData(m_zip, 3, buf, 0, len, opcode);
                    } else {
                        msg = new Message(3, 0, buf, len, opcode);
                    } // end of if () {} else {}
                    // A copy is fed to the local protocol stream. The null dispatch element is
                    // queued behind it, and its processing sets m_event. doWait therefore blocks
                    // until the protocol has handled this data, and only then is the message sent
                    // to the connection.
                    m_is.write(new Message(msg));
                    m_protocol.addDispatchElement(null);
                    m_event.doWait();
                    super.send(msg);
                } // end of if () {} else {}  
            } // end of if () {} else {}            
        } // end of if () {} else {}
    }

    public void viewerRefresh() {

    } // end of viewerRefresh

    public void viewerFrameClosing() {

    } // end of viewerFrameClosing

    public void messageReceived(Connection con, Object object) {
        Message msg = (Message) object;
        if (m_debug) {
            msg.dump(NAME + ":" + "messageReceived:", 32);
        } // end of if (m_debug) {
        if (isActive()) {
            // Control 15 carries a signed message. A payload starting with 20 is sent to the peers
            // applet as the signer and the int at bytes 1 to 4. Any other payload goes to the
            // control prefixed by the signer bytes.
            if (msg.getControl() != 15) {
                m_control.write(msg.buffer, msg.bufferLength);
            } else {
                Object[] msgs = Messages.unmarshallSignedMessage(msg);
                Message xMessage = (Message) msgs[1];
                String[] signed = (String[]) msgs[0];
                if (xMessage.buffer[0] != 20) {
                    m_control.write(BufferConversion.getBytes(signed), xMessage.buffer, xMessage.bufferLength);
                } else {
                    String[] params = new String[2];
                    params[0] = signed[0];
                    params[1] = new String("" + BufferConversion.bytesToInt(xMessage.buffer, 1, 4));
                    ClassRegistry.doCommand("PeersApplet", 105, params);
                }
            } // end of if () {} else {}
        } // end of if () {}                                            

    } // end of messageReceived

    public void messageError(Connection con, String msg) {
        super.messageError(con, msg);

    } // end of messageError

    public Object doCommand(int command, Object arg) {
        Object rc = null;
        if (m_verbose) {
            System.out.println(NAME + ":" + command + ":" + arg);
        }
        switch (command) {
            case 10:
            case SET_REMOTE_CONTROL: {
                int count = 1;
                int indices = 0;
                boolean showPeers;
                if (arg instanceof Boolean) {
                    showPeers = ((Boolean) arg).booleanValue();
                } // end of if () {
                else if (arg instanceof Object[]) {
                    Object[] obj = (Object[]) arg;
                    count = ((String[]) obj[0]).length;
                    showPeers = ((Boolean) obj[1]).booleanValue();
                }
                else {
                    // Any other argument type is ignored and null is returned.
                    break;
                }
                // The reference count goes up by the number of peers shown and down by the number
                // hidden. The state packet is looped back into messageReceived on every show, but
                // on a hide only when the count reaches zero. For example, with two shown, hiding
                // one sends nothing and hiding the second sends state 0.
                indices = m_reference.adjust(showPeers ? count : (count * -1));
                m_rc[1] = (byte) (showPeers ? 1 : 0);
                if (indices == 0 || showPeers) {
                    messageReceived(m_connection, new Message(3, 0, m_rc));
                } // end of if () {
                break;
            }
            case 16:
                if (m_clipboard != null) {
                    m_clipboard.setContents(arg);
                }
                break;
            case GET_COMPRESSION:
                rc = new Integer(m_options[OPTIONS_COMPRESSION_LEVEL]);
                break;
            case SET_COMPRESSION:
                m_options[OPTIONS_COMPRESSION_LEVEL] = ((Integer) arg).intValue();
                m_zip.setLevel(m_options[OPTIONS_COMPRESSION_LEVEL]);
                break;
            default:
                rc = super.doCommand(command, arg);
                break;
        } // end of switch () {}
        return rc;

    } // end of doCommand

    /**
     * Reassembles fragmented data. A buffer whose first byte is 0 and whose opcode is not -1 is a
     * fragment. It is queued, and the one-byte marker {69} is returned so the caller sends nothing
     * yet. The buffer that arrives with opcode -1 while fragments are waiting is the last piece.
     * It is queued too, and all pieces are joined in arrival order, e.g. pieces of 3, 5 and 2
     * bytes give one 10-byte buffer. Every other buffer returns null and is sent unchanged.
     */
    private byte[] queueMessage(byte[] buf, int len, int opcode) {
        byte[] rc = null;
        if (buf[0] == 0 && (opcode != -1 || !m_queue.isEmpty())) {
            m_queue.addElement(BufferConversion.getBytes(buf, len));
            if (opcode == -1) {
                int size = 0;
                int loop = 0;
                byte[] el;
                do {
                    el = (byte[]) m_queue.elementAt(loop);
                    size += el.length;
                } while (++loop < m_queue.size());
                loop = 0;
                rc = new byte[size];
                while (!m_queue.isEmpty()) {
                    el = (byte[]) m_queue.elementAt(0);
                    m_queue.removeElementAt(0);
                    System.arraycopy(el, 0, rc, loop, el.length);
                    loop += el.length;
                } // end of while () {
            } else {
                rc = new byte[1];
                rc[0] = 69;
            } // end of if () {} else {}
        } // end of if () {
        return rc;

    } // end of queueMessage
}
