package dorlatro.viewer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.Deflater;

import dorlatro.Messages;
import dorlatro.connection.ConnectionInputStream;
import dorlatro.connection.Message;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.Utilities;


public class ViewportProtocol implements Runnable
{
	// keyboard messages
	public static final int KEY_EVENT = 5;

	// mouse messages
	public static final int MOUSE_EVENT = 4;
	public static final int MOUSE_DOUBLE_CLICK = 507;

	// screen update messages
	public static final int BUFFER_UPDATE = 0;
	public static final int PALETTE_UPDATE = 2;

	public static final int UPDATE_REQUEST = 3;

	public static final int VIEWPORT_UPDATE = 11;

	// miscellaneous messages
	public static final int CONFIG_REQUEST = 6;
	public static final int SCALE_CHANGED = 68;
	public static final int SHUTDOWN = 69;
	public static final int RUN_DISPATCH_QUEUE = 70;
	public static final int NOP = 33;

	// flag for when dispatch queue is occupied
	private boolean m_dispatchPending;

	// the thread associated with this protocol
	private Thread m_thread;

	// the pixel rgb mask
	private int[] m_mask = new int[3];
	private int m_bytesPerPixel;

	private byte[] m_pixels;

	private Dimension m_viewport = new Dimension();
	private long m_lastUpdate;

	// signalled when viewport resource information has arrived
	private AbortableEvent m_resourceEvent = new AbortableEvent();

	public boolean needUpdate = true;

	// compressor for buffer updates
	private Deflater m_zip = new Deflater();

	// input and output streams
	private ConnectionInputStream m_cis;
	private OutputStream m_os;

	// the dispatch queue
	private Vector m_dispatchQueue;

	// variables for timeout conditions
	private AbortableEvent m_writeQueueEvent;
	private Vector m_writeQueue;
	private int m_writeQueueTimeout;

	// verbose mode
	private boolean m_verbose;

	// processing protocol
	public boolean processing;

	private int m_oldModifiers;

	// stream that protocol is read from
	private DataInputStream m_is;

	public ViewportProtocol(ConnectionInputStream cis, ViewerListener listener)
	{
		this(cis, null, listener, -1);
	}

	public ViewportProtocol(ConnectionInputStream cis, OutputStream os, int writeQueueTimeout)
	{
		this(cis, os, null, writeQueueTimeout);
	}

	public ViewportProtocol(ConnectionInputStream cis, OutputStream os, ViewerListener listener, int writeQueueTimeout)
	{
		m_cis = cis;
		m_os = os;
		m_is = cis.getDataInputStream();

		m_writeQueueTimeout = writeQueueTimeout;

		// allocate it here, in the event that another thread asks for
		// the dispatch queue; and events are not being generated yet
		if (m_os == null)
			m_dispatchQueue = new Vector();

		// starts the consumer of the write queue; the write queue is
		// allocated only if a write queue timeout has been requested
		if (m_writeQueueTimeout > 0 && m_os != null)
		{
			m_writeQueueEvent = new AbortableEvent();
			m_writeQueue = new Vector();

			// start it
			new Thread(this).start();
		}

		if (listener != null)
		{
			m_thread = new ProtocolThread(listener, this);
			m_thread.start();
		}
	}

	/**
	 * Thread function for consumption of mouse events.
	 */
	public void run()
	{
		// sort the mouse events
		Vector mouseEvents = new Vector();

		// time in milliseconds that the thread should wait
		int timeout = 55555;
		Vector dispatch = new Vector();

		while (!m_writeQueueEvent.isAborting())
		{
			if (timeout > 0)
				m_writeQueueEvent.msWait(timeout);

			// no more queued up events
			if (m_writeQueue.isEmpty())
			{
				// When the queue is empty, held presses and releases are flushed once old enough,
				// and the collected batch goes out in one write. The return value is the next
				// wait.
				timeout = addMouseClicks(mouseEvents, dispatch, false);

				processEvents(mouseEvents);

				// go to the start of the loop; to check for shutdown event
				continue;
			}

			InputEvent event = (InputEvent)m_writeQueue.elementAt(0);

			// see if it is time to flush the next event
			if (timeout > 0)
			{
				long diff = System.currentTimeMillis() - event.getWhen();

				// hasn't waited long enough; don't process the event
				if (diff < m_writeQueueTimeout)
				{
					// Waits only the remaining delay; with a 200 ms timeout and a 150 ms old
					// event, the next wait is 50 ms.
					timeout = (int)(m_writeQueueTimeout - diff);
					continue;
				}
			}

			// reset the timeout
			timeout = 0;

			m_writeQueue.removeElementAt(0);

			// append event to mouseEvent queue
			if (!checkMouseClicks(event, mouseEvents, dispatch))
				mouseEvents.addElement(event);
		}
	}

	/**
	 * Marshalls the collected events into one buffer and writes it out.
	 */
	private void processEvents(Vector events)
	{
		if (!events.isEmpty())
		{
			// total size of the marshalled events
			int size = 0;
			// Sizes must match what marshallKeyEvent and marshallMouseEvent return; two mouse
			// events and one key event need 53 bytes.
			for (int i = 0; i < events.size(); ++i)
				size += ((InputEvent)events.elementAt(i) instanceof KeyEvent) ? 11 : 21;

			int offset = 0;
			byte[] buffer = new byte[size];

			while (!events.isEmpty())
			{
				InputEvent event = (InputEvent)events.elementAt(0);
				events.removeElementAt(0);

				if (event instanceof MouseEvent)
				{
					offset += marshallMouseEvent((MouseEvent)event, buffer, offset);
					continue;
				}

				offset += marshallKeyEvent((KeyEvent)event, buffer, offset);
			}

			try
			{
				m_os.write(buffer);
			}
			catch (Exception e)
			{
				Utilities.exceptionHandler(e);
			}
		}
	}

	/**
	 * Reads and processes protocol messages until a shutdown is received.
	 */
	public void processProtocol(ViewerListener vl)
		throws Exception
	{
		// exception condition
		boolean exception = false;

		processing = true;

		while (processing)
		{
			// pending buffer update; reset the flag and ask for more
			bufferUpdateComplete();

			// read message type
			int messageType = readNextMessage();

			switch (messageType)
			{
				case BUFFER_UPDATE:
				{
					Rectangle r = readBufferUpdate();

					// mask is wrong; buffer dumped; continue on
					if (r != null)
					{
						// read the update for the rectangle
						readBufferUpdate(r);

						long date = System.currentTimeMillis();

						// test for timeouts
						m_lastUpdate = (date > m_lastUpdate) ? date : m_lastUpdate + 1;

						vl.processBufferUpdate(m_viewport, m_bytesPerPixel, r, m_lastUpdate);

						if (m_dispatchQueue != null)
							runDispatchQueue(vl);
					}

					break;
				}

				case SCALE_CHANGED:
				{
					vl.processScaleChange(m_viewport);
					break;
				}

				case PALETTE_UPDATE:
				{
					// invalidate the last update
					m_lastUpdate = 0;

					// process the update
					m_pixels = vl.processPaletteUpdate(m_viewport, m_bytesPerPixel, readPaletteUpdate());

					break;
				}

				case VIEWPORT_UPDATE:
				{
					// invalidate the last update
					m_lastUpdate = 0;

					// process the new viewport
					readViewportUpdate();

					// A zero-sized viewport keeps the old pixel buffer. Waiters are still released
					// below.
					if (m_viewport.width > 0 && m_viewport.height > 0)
						m_pixels = vl.processViewportUpdate(m_viewport, m_bytesPerPixel, m_mask);

					m_resourceEvent.set();

					break;
				}

				case RUN_DISPATCH_QUEUE:
				{
					if (m_dispatchQueue != null)
						runDispatchQueue(vl);
					break;
				}

				case SHUTDOWN:
					processing = false;
					break;

				case NOP:
					break;

				// Also reached when read() returns -1 at end of stream. An unknown type leaves the
				// stream unparseable, so the loop stops and throws after purging.
				default:
				{
					// this should never happen
					m_cis.dump("processProtocol:" + messageType, 4096);

					exception = true;

					processing = false;
					break;
				}
			}
		}

		// Purges before any exception is thrown so leftover input is dropped either way.
		m_cis.purge();

		// the write queue ends with the protocol
		if (m_writeQueueEvent != null)
			m_writeQueueEvent.abort();

		if (m_verbose)
			Utilities.println("--------------");

		if (exception)
			throw new Exception("processProtocol:default?");
	}

	/**
	 * Requests the next update if one is needed.
	 */
	private void bufferUpdateComplete()
	{
		if (m_os != null && needUpdate)
		{
			needUpdate = false;

			byte[] bu = new byte[1];

			// write update request message
			BufferConversion.intToBytes(UPDATE_REQUEST, bu, 0, 1);

			try
			{
				m_os.write(bu);
			}
			catch (Exception e)
			{
				Utilities.exceptionHandler(e);
			}
		}
	}

	public int size()
	{
		return m_cis.size();
	}

	public int readNextMessage()
		throws IOException
	{
		// Returns 0 to 255, or -1 at end of stream.
		return m_is.read();
	}

	public byte[] readPaletteUpdate()
		throws IOException
	{
		byte[] palette = new byte[256*4];
		m_is.readFully(palette);

		if (m_verbose)
			Utilities.println("palette: " + m_viewport + " (" + m_bytesPerPixel + ")");

		return palette;
	}

	public void readViewportUpdate()
		throws IOException
	{
		byte[] buffer = new byte[32];
		m_is.readFully(buffer);

		// Layout is width at 0, height at 4, bits per pixel at 16 and the three masks at 20, 24
		// and 28. Bytes 8 to 15 are not read.
		m_viewport.width = BufferConversion.dwordToInt(buffer, 0);
		m_viewport.height = BufferConversion.dwordToInt(buffer, 4);

		// 8 bits per pixel = 1 byte per pixel ; 32 = 4 ; ...
		m_bytesPerPixel = BufferConversion.dwordToInt(buffer, 16)/8;

		// store the pixel rgb mask
		m_mask[0] = BufferConversion.dwordToInt(buffer, 20);
		m_mask[1] = BufferConversion.dwordToInt(buffer, 24);
		m_mask[2] = BufferConversion.dwordToInt(buffer, 28);

		if (m_verbose)
		{
			Utilities.println("update: " + m_viewport + " (" + m_bytesPerPixel + ")" +
					" (" + m_mask[0] + "," + m_mask[1] + "," + m_mask[2] + ")");
		}
	}

	/**
	 * Reads the pixel rows of the rectangle into the pixel buffer.
	 */
	private void readBufferUpdate(Rectangle rect)
		throws IOException
	{
		for (int y = rect.y; y < rect.y + rect.height; ++y)
		{
			// Each row is copied straight into its place in the frame. With a width of 640, 2
			// bytes per pixel, x 10 and y 3, the row starts at (3*640+10)*2 = 3860. m_pixels must
			// be the buffer the listener returned for the current viewport.
			m_is.readFully(m_pixels, (y * m_viewport.width + rect.x) * m_bytesPerPixel,
					rect.width * m_bytesPerPixel);
		}
	}

	public Rectangle readBufferUpdate()
		throws IOException
	{
		// the rectangle that holds the viewport update
		Rectangle rect = new Rectangle();

		// buffer for keeping the fields of the rectangle and array size
		byte[] buffer = new byte[20];
		m_is.readFully(buffer);

		rect.x = BufferConversion.dwordToInt(buffer, 0);
		rect.y = BufferConversion.dwordToInt(buffer, 4);
		rect.width = BufferConversion.dwordToInt(buffer, 8);
		rect.height = BufferConversion.dwordToInt(buffer, 12);

		int bufferSize = BufferConversion.dwordToInt(buffer, 16);
		// Computed in long so large rectangles don't overflow int; 100 x 50 at 4 bytes per pixel
		// must announce exactly 20000 bytes.
		long byteCount = (long)rect.width * rect.height * m_bytesPerPixel;

		// changed again?; dump the rest of the buffer update
		if (bufferSize != byteCount ||
				rect.x < 0 || rect.y < 0 ||
				rect.width < 0 || rect.height < 0 ||
				(long)rect.x + rect.width > m_viewport.width ||
				(long)rect.y + rect.height > m_viewport.height)
		{
			if (bufferSize != byteCount)
				Utilities.println(bufferSize + " != " + byteCount);
			else
				Utilities.println(rect + " != " + m_viewport);

			// A negative size cannot be skipped, and the stream would lose its place, so the
			// connection fails instead.
			if (bufferSize < 0)
				throw new IOException("readBufferUpdate:" + bufferSize);

			// the viewport changed in the middle of an update; just
			// read the rest of the update and be done with it
			skipFully(bufferSize);

			rect = null;
		}

		if (m_verbose)
			Utilities.println(rect + "");

		return rect;
	}

	private void skipFully(int count)
		throws IOException
	{
		// Reads and discards in 4096-byte chunks so the stream stays aligned on the next message
		// type byte.
		byte[] chunk = new byte[4096];
		while (count > 0)
		{
			int n = Math.min(count, chunk.length);
			m_is.readFully(chunk, 0, n);
			count -= n;
		}
	}

	public Message marshallBufferUpdate(byte update[], int flags)
	{
		if (update == null)
			return null;

		// pull out the binary payload
		byte bytes[] = BufferConversion.getBytes(update, 0, 21, 0);

		// message id
		BufferConversion.intToBytes(BUFFER_UPDATE, bytes, 0, 1);

		// write the viewport information
		BufferConversion.intToBytes(m_viewport.width, bytes, 9, 4);
		BufferConversion.intToBytes(m_viewport.height, bytes, 13, 4);
		// Announces the whole frame; 640 x 480 at 2 bytes per pixel gives 614400.
		BufferConversion.intToBytes(m_viewport.width * m_viewport.height * m_bytesPerPixel, bytes, 17, 4);

		// return the compressed buffer update
		return Messages.marshallData(m_zip, UPDATE_REQUEST, bytes, 0, bytes.length, flags | 4 | 8);
	}

	public Message marshallViewportUpdate(int priority)
	{
		// allocate byte buffer in viewport update requests
		byte[] buffer = new byte[33];

		// indicate we are requesting a viewport update
		BufferConversion.intToBytes(VIEWPORT_UPDATE, buffer, 0, 1);

		// write the viewport information
		BufferConversion.intToBytes(m_viewport.width, buffer, 1, 4);
		BufferConversion.intToBytes(m_viewport.height, buffer, 5, 4);

		// write the viewport information
		BufferConversion.intToBytes(m_viewport.width, buffer, 9, 4);
		BufferConversion.intToBytes(m_viewport.height, buffer, 13, 4);

		// set up the palette information
		BufferConversion.intToBytes(m_bytesPerPixel * 8, buffer, 17, 4);
		BufferConversion.intToBytes(m_mask[0], buffer, 21, 4);
		BufferConversion.intToBytes(m_mask[1], buffer, 25, 4);
		BufferConversion.intToBytes(m_mask[2], buffer, 29, 4);

		return new Message(UPDATE_REQUEST, 0, buffer, buffer.length, priority | 4 | 8);
	}

	public Message marshallPaletteUpdate(byte update[], int flags)
	{
		if (update == null)
			return null;

		// pull out the binary payload
		byte bytes[] = BufferConversion.getBytes(update, 0, 1, 0);

		// message id
		BufferConversion.intToBytes(PALETTE_UPDATE, bytes, 0, 1);

		// return the update update message
		return new Message(UPDATE_REQUEST, 0, bytes, bytes.length, flags | 4 | 8);
	}

	/**
	 * Returns separate red, green and blue tables given a byte array
	 * of four-byte blue, green, red entries.
	 */
	public static byte[][] getRgbPalette(byte[] palette)
	{
		byte[][] paletteRgb = new byte[3][256];

		int argb = 0;
		for (int i = 0; i < 256; ++i, argb += 4)
		{
			// Each 4-byte entry holds blue, green and red, and the fourth byte is unused. The
			// palette must hold at least 1024 bytes.
			paletteRgb[2][i] = palette[argb+0];
			paletteRgb[1][i] = palette[argb+1];
			paletteRgb[0][i] = palette[argb+2];
		}

		return paletteRgb;
	}

	/**
	 * Returns an interleaved RGB palette given a byte array of
	 * four-byte blue, green, red entries.
	 */
	public static byte[] getRgbPalette(byte[] palette, boolean scale)
	{
		byte[] paletteRgb = new byte[768];

		for (int i = 0, argb = 0; i < paletteRgb.length; )
		{
			paletteRgb[i++] = palette[argb+2];
			paletteRgb[i++] = palette[argb+1];
			paletteRgb[i++] = palette[argb+0];

			argb += 4;
		}

		return paletteRgb;
	}

	/**
	 * Send an integer message over the socket.
	 */
	public void write(int messageType)
	{
		byte[] intMessage = new byte[1];
		BufferConversion.intToBytes(messageType, intMessage, 0, 1);

		// write the event to the remote host
		m_cis.write(new Message(UPDATE_REQUEST, 0, intMessage));
	}

	/**
	 * Sends the KeyEvent over the TCP/IP stream.
	 */
	public void writeKeyEvent(KeyEvent ke)
	{
		writeKeyEvent(ke, (m_writeQueueTimeout > 0));
	}

	public void writeKeyEvent(KeyEvent ke, boolean queueEvent)
	{
		if (m_os != null)
		{
			int keyCode = ke.getKeyCode();
			int modifiers = ke.getModifiers();

			// these events should be ignored, as they are handled
			// in conjunction with other keys
			if ((keyCode == KeyEvent.VK_CONTROL) ||
				(keyCode == KeyEvent.VK_SHIFT) ||
				(keyCode == KeyEvent.VK_ALT))
			{
				// remember the old modifier setting if we have to
				// strip out modifiers during key events
				m_oldModifiers = modifiers;

				// skip this particular key
				return;
			}
			else if (ke.getID() != KeyEvent.KEY_RELEASED)
			{
				// reapply the remembered modifiers
				if (modifiers == 0 && m_oldModifiers != 0)
					ke = new KeyEvent(ke.getComponent(), ke.getID(), ke.getWhen(), m_oldModifiers, ke.getKeyCode(), ke.getKeyChar());
			}

			// add the key event to the write queue
			if (queueEvent)
			{
				// The write queue exists only when this object was built with an output stream and
				// a positive timeout, so queueEvent may be true only then.
				m_writeQueue.addElement(ke);

				// set the wait event to stop waiting
				m_writeQueueEvent.set();
			}
			else
			{
				byte[] buffer = new byte[11];
				marshallKeyEvent(ke, buffer, 0);

				try
				{
					m_os.write(buffer);
				}
				catch (Exception e)
				{
					Utilities.exceptionHandler(e);
				}
			}
		}
	}

	public void writeMouseEvent(MouseEvent me, boolean queueEvent)
	{
		if (m_os != null)
		{
			if (queueEvent)
			{
				// add the mouse event to the write queue
				m_writeQueue.addElement(me);

				// set the wait event to stop waiting
				m_writeQueueEvent.set();
			}
			else
			{
				byte[] buffer = new byte[21];
				marshallMouseEvent(me, buffer, 0);

				// write the event to the remote host
				try
				{
					m_os.write(buffer);
				}
				catch (Exception e)
				{
					Utilities.exceptionHandler(e);
				}
			}
		}
	}

	public void writeMouseEvent(MouseEvent me)
	{
		writeMouseEvent(me, (m_writeQueueTimeout > 0));
	}

	public Dimension getViewport()
	{
		return m_viewport;
	}

	public int getBpp()
	{
		return m_bytesPerPixel;
	}

	/**
	 * Retrieves the RGB mask for the screen.
	 */
	public int[] getMask()
	{
		return m_mask;
	}

	/**
	 * Returns true if the event was taken over by the click handling
	 * and must not be queued directly.
	 */
	private boolean checkMouseClicks(InputEvent e, Vector events, Vector dispatch)
	{
		boolean queueEvent = false;

		if (e instanceof MouseEvent)
		{
			MouseEvent mouseEvent = (MouseEvent)e;
			int type = mouseEvent.getID();

			switch (type)
			{
				// Presses and releases are held back so a following double click can replace them.
				// Single clicks are never sent, since their press and release already are.
				case MouseEvent.MOUSE_PRESSED:
				case MouseEvent.MOUSE_RELEASED:
				{
					// click has been started; put in dispatch queue
					dispatch.addElement(e);
					queueEvent = true;

					break;
				}

				case MouseEvent.MOUSE_CLICKED:
				{
					// A double click throws away the held press and release and is itself queued
					// directly.
					if (mouseEvent.getClickCount() == 2)
						dispatch.removeAllElements();
					else
						queueEvent = true;

					break;
				}

				default:
					// Any other mouse event first flushes held clicks so they stay ahead of it in
					// order.
					addMouseClicks(events, dispatch, true);
					break;
			}
		}

		return queueEvent;
	}

	/**
	 * Only add mouse clicks if a timeout of at least the click period
	 * has come up.
	 */
	private int addMouseClicks(Vector events, Vector dispatch, boolean force)
	{
		// default wait time
		int timeout = 55555;

		// only transfer queued mouse clicks to the events if the time
		// between the current time and the time the first click
		// occurred exceeds the timeout
		if (!dispatch.isEmpty())
		{
			// retrieve top click
			MouseEvent e = (MouseEvent)dispatch.elementAt(0);

			if (!force)
			{
				// get current time
				long currTime = System.currentTimeMillis();

				// get the time of the click
				long eventTime = e.getWhen();
				long diff = currTime - eventTime;

				// ensure that enough time has passed
				if (diff < m_writeQueueTimeout)
					return (int)(m_writeQueueTimeout - diff);
			}

			for (;;)
			{
				if (dispatch.isEmpty())
					break;

				e = (MouseEvent)dispatch.elementAt(0);
				dispatch.removeElementAt(0);

				events.addElement(e);
			}
		}

		return timeout;
	}

	private int marshallMouseEvent(MouseEvent me, byte[] buffer, int offset)
	{
		// set up mouse event
		int action = me.getID();

		// Only double clicks are expected here, since checkMouseClicks keeps single clicks out.
		// The click is sent as MOUSE_DOUBLE_CLICK.
		if (action == MouseEvent.MOUSE_CLICKED)
		{
			action = ViewportProtocol.MOUSE_DOUBLE_CLICK;

			if (me.getClickCount() != 2)
				Utilities.println("ERROR: click count:" + me.getClickCount());
		}

		// various mouse events; including setting the position
		BufferConversion.intToBytes(MOUSE_EVENT, buffer, offset, 1);
		// Layout is 1 byte type, then x, y, action, modifiers and click count at 4 bytes each, 21
		// in all.
		BufferConversion.intToBytes(me.getX(), buffer, offset + 1, 4);
		BufferConversion.intToBytes(me.getY(), buffer, offset + 5, 4);
		BufferConversion.intToBytes(action, buffer, offset + 9, 4);
		BufferConversion.intToBytes(me.getModifiers(), buffer, offset + 13, 4);
		BufferConversion.intToBytes(me.getClickCount(), buffer, offset + 17, 4);

		// mouse event is 21 bytes
		return 21;
	}

	private int marshallKeyEvent(KeyEvent ke, byte[] buffer, int offset)
	{
		int action = ke.getID();

		// key release
		if (action == KeyEvent.KEY_RELEASED)
			action = 0;
		// key press
		else if (action == KeyEvent.KEY_PRESSED)
			action = 1;
		// key type
		else
			action = 2;

		// write key event
		BufferConversion.intToBytes(KEY_EVENT, buffer, offset, 1);
		// Layout is 1 byte type, 1 byte key char, 1 byte action (0 release, 1 press, 2 typed), 4
		// bytes key code and 4 bytes modifiers, 11 in all.
		BufferConversion.intToBytes(ke.getKeyChar(), buffer, offset + 1, 1);
		BufferConversion.intToBytes(action, buffer, offset + 2, 1);
		BufferConversion.intToBytes(ke.getKeyCode(), buffer, offset + 3, 4);
		BufferConversion.intToBytes(ke.getModifiers(), buffer, offset + 7, 4);

		// return number of bytes of key event
		return 11;
	}

	public synchronized void addDispatchElement(Object[] o)
	{
		// add it to the dispatch queue
		m_dispatchQueue.addElement(o);

		// send the request to wake up the dispatch queue
		if (!m_dispatchPending)
		{
			m_dispatchPending = true;
			write(RUN_DISPATCH_QUEUE);
		}
	}

	public synchronized void addDispatchElement(ViewerListener vl, Object[] o)
	{
		// add non-redundancy
		boolean add = true;

		for (int i = 0; o != null && add && i < m_dispatchQueue.size(); ++i)
		{
			Object[] oo = (Object[])m_dispatchQueue.elementAt(i);

			if (oo != null && vl.equalDispatchElements(oo, o))
				add = false;
		}

		// no skipping with non-redundant adds
		if (add)
			addDispatchElement(o);
	}

	public synchronized void flushDispatchElement(ViewerListener vl, Object[] oo)
	{
		for (int i = 0; i < m_dispatchQueue.size(); ++i)
		{
			Object[] element = (Object[])m_dispatchQueue.elementAt(i);

			if (element != null && vl.equalDispatchElements(element, oo))
			{
				// The decrement keeps the index on the element that moved into this slot.
				m_dispatchQueue.removeElementAt(i--);

				continue;
			}
		}
	}

	/**
	 * Processes and removes the dispatch elements that are no longer
	 * current.
	 */
	private synchronized void runDispatchQueue(ViewerListener vl)
	{
		for (int i = 0; i < m_dispatchQueue.size(); ++i)
		{
			Object[] o = (Object[])m_dispatchQueue.elementAt(i);

			// remove old dispatch elements from queue
			if (o == null || (m_lastUpdate != 0 && m_lastUpdate != ((Long)o[0]).longValue()))
			{
				m_dispatchQueue.removeElementAt(i--);

				try
				{
					vl.processDispatchElement(o);
				}
				catch (Exception e)
				{
					// do nothing if processDispatchElement throws an
					// exception
				}
			}
		}

		// Clearing this lets the next addDispatchElement send a fresh RUN_DISPATCH_QUEUE wake-up.
		m_dispatchPending = false;
	}

	protected void finalize() throws Throwable
	{
		m_resourceEvent.abort();

		if (m_writeQueueEvent != null)
			m_writeQueueEvent.abort();

		// shutdown if the thread was started up
		if (m_thread != null)
			write(SHUTDOWN);
	}

	public void focusLost()
	{
		// eliminate the old modifiers
		m_oldModifiers = 0;
	}

	/**
	 * Waits for the remote host to send viewport resource information.
	 */
	public void waitForResourceAllocation(int timeout)
	{
		m_resourceEvent.msWait(timeout);
	}

	public void prepForResourceAllocation()
	{
		m_resourceEvent.reset();
	}

	public static boolean isMessageType(Message message, int messageType)
	{
		// Compressed messages are identified only as complete buffer updates. Continuations never
		// match.
		if (message.isCompressed())
		{
			// message is a complete compressed message
			if (message.isUpdate())
				return (messageType == BUFFER_UPDATE);
		}
		// not continuation; of the desired message type
		else if (!message.isContinuation())
			return (message.getInt(0, 1) == messageType);

		return false;
	}
}
