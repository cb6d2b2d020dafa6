/*
 * Shows pixel data from a ViewportProtocol on an AWT canvas and sends the user's input back to it.
 * allocResources sizes a byte buffer and a colour model for the current viewport and
 * bits-per-pixel and returns that buffer. For 2- or 3-byte pixels, processBufferUpdate expands a
 * changed rectangle into ARGB ints. Each update goes through a MemoryImageSource and a
 * ViewerFilter and is drawn into an offscreen image under a clip. The clip is queued so that
 * paint, called from imageUpdate, copies only that region to the screen. Key and mouse events go
 * to the protocol while it is processing, with mouse coordinates mapped back from the scaled size.
 */
package dorlatro.viewer;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.Utilities;

class ViewerCanvas extends Canvas implements KeyListener,
		MouseListener,
		MouseMotionListener,
		ViewerListener,
		FocusListener {

	/**
	 * m_rawPixelsImage is the filtered view of m_mis; m_paintImage is the offscreen copy that
	 * paint draws, and m_pig draws into it.
	 */
	private Image m_rawPixelsImage, m_paintImage;
	private Graphics m_pig;
	private MemoryImageSource m_mis;
	private ColorModel m_cm;

	/**
	 * Raw pixel bytes, width*bpp*height long; getPixels hands out this same array.
	 */
	private byte[] m_pixels;
	private byte[] m_palette = new byte[1024];
	private byte[][] m_rgb;
	/**
	 * ARGB pixels, allocated only when bpp is not 1; otherwise the MemoryImageSource reads
	 * m_pixels directly.
	 */
	private int[] m_intPixels;
	private int m_mask[] = new int[3];
	private int m_bpp;
	/**
	 * FIFO of clip rectangles: each setClip call adds one and each paint call removes the oldest.
	 */
	private Vector m_clip = new Vector();

	private Dimension m_viewport = new Dimension();
	private Dimension m_scale;
	private boolean m_smooth;

	private ViewportProtocol m_protocol;
	private ViewerFilter m_filter;
	private ViewerPanel m_panel;

	private boolean compareMasks(int newMask[]) {
		// A null mask or palette counts as unchanged, so a palette-only or mask-only update does
		// not force reallocation by itself.
		return newMask == null || BufferConversion.compare(newMask, m_mask);
	}

	private boolean comparePalettes(byte[] newPalette) {
		return newPalette == null || BufferConversion.compare(newPalette, m_palette);
	}

	private boolean fitsViewport(Dimension viewport, int bpp, Rectangle r) {
		// The long casts stop x+width from overflowing int and passing the bounds test.
		if (r.x < 0 || r.y < 0 || r.width < 0 || r.height < 0
				|| (long) r.x + r.width > viewport.width
				|| (long) r.y + r.height > viewport.height) {
			return false;
		}
		// For 1 byte per pixel no conversion happens, so no buffer sizes need checking.
		if (bpp == 1) {
			return true;
		}
		long count = (long) viewport.width * viewport.height;
		return m_intPixels != null && m_pixels != null
				&& count <= m_intPixels.length
				&& count * bpp <= m_pixels.length;
	}

	public void processDispatchElement(Object[] p) {
	}

	public boolean equalDispatchElements(Object[] p1, Object[] p2) {
		return false;
	}

	public void processKeyEvent(KeyEvent evt) {
		if (m_protocol != null && m_protocol.processing) {
			m_protocol.writeKeyEvent(evt);
		}
	}

	public void keyPressed(KeyEvent evt) {
		processKeyEvent(evt);
	}

	public void keyReleased(KeyEvent evt) {
		processKeyEvent(evt);
	}

	public void keyTyped(KeyEvent evt) {
	}

	public void processMouseEvent(MouseEvent evt) {
		int id = evt.getID();
		// Clicked, entered and exited events also arrive here but are dropped by this test.
		if (id == MouseEvent.MOUSE_DRAGGED
				|| id == MouseEvent.MOUSE_MOVED
				|| id == MouseEvent.MOUSE_PRESSED
				|| id == MouseEvent.MOUSE_RELEASED) {
			if (m_protocol != null && m_protocol.processing) {
				if (m_scale != null) {
					// Maps the scaled canvas position back to viewport pixels, e.g. viewport 800
					// wide, scale 400 wide, x=100 gives 100*800/400 = 200.
					evt = new MouseEvent(evt.getComponent(),
							evt.getID(),
							evt.getWhen(),
							evt.getModifiers(),
							evt.getX() * m_viewport.width / m_scale.width,
							evt.getY() * m_viewport.height / m_scale.height,
							evt.getClickCount(),
							evt.isPopupTrigger());
				}
				m_protocol.writeMouseEvent(evt);
			}
		}
	}

	public void mouseClicked(MouseEvent evt) {
		processMouseEvent(evt);
	}

	public void mouseDragged(MouseEvent evt) {
		processMouseEvent(evt);
	}

	public void mouseEntered(MouseEvent evt) {
		processMouseEvent(evt);
	}

	public void mouseExited(MouseEvent evt) {
		processMouseEvent(evt);
	}

	public void mouseMoved(MouseEvent evt) {
		processMouseEvent(evt);
	}

	public void mousePressed(MouseEvent evt) {
		processMouseEvent(evt);
	}

	public void mouseReleased(MouseEvent evt) {
		processMouseEvent(evt);
	}

	public void focusGained(FocusEvent evt) {
	}

	public void focusLost(FocusEvent evt) {
		if (m_protocol != null) {
			m_protocol.focusLost();
		}
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
		if ((infoflags & ImageObserver.FRAMEBITS) == ImageObserver.FRAMEBITS) {
			// getGraphics can return null when the canvas is not displayable; paint checks for
			// that.
			paint(getGraphics());
		}
		// Returning true keeps this observer registered for later frames.
		return true;
	}

	ViewerCanvas(ViewerPanel panel, ViewportProtocol protocol, Dimension scale, boolean smooth) {
		m_panel = panel;
		m_protocol = protocol;
		m_scale = scale;
		m_smooth = smooth;
		addFocusListener(this);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getPreferredSize() {
		// Reports the scaled size when a scale is set, otherwise the viewport, as a new Dimension
		// either way.
		return new Dimension((m_scale == null) ? m_viewport : m_scale);
	}

	public byte[] getPalette() {
		return m_palette;
	}

	public byte[] getPixels() {
		return m_pixels;
	}

	public Dimension getViewport() {
		return new Dimension(m_viewport.width, m_viewport.height);
	}

	private void setClip(int x, int y, int w, int h) {
		// Clips the offscreen draw and also queues the rectangle for the next paint.
		m_pig.setClip(x, y, w, h);
		m_clip.addElement(new Rectangle(x, y, w, h));
	}

	public void viewerRefresh() {
		if (m_mis != null) {
			// Posts a full-buffer update and queues a full-viewport clip. It then posts a 1x1
			// update whose clip is set on m_pig but not queued.
			m_mis.newPixels();
			setClip(0, 0, m_viewport.width, m_viewport.height);
			m_pig.drawImage(m_rawPixelsImage, 0, 0, this);
			m_mis.newPixels(0, 0, 1, 1);
			m_pig.setClip(0, 0, 1, 1);
			m_pig.drawImage(m_rawPixelsImage, 0, 0, this);
		}
		m_panel.invalidate();
	}

	public void viewerFrameClosing() {
	}

	private byte[] allocResources(Dimension newViewport, int newBpp, int newMask[], byte[] newPalette, boolean changeScale) {
		// With negative sizes rejected, the long product caps the buffer size, e.g. 1920x1080x3 =
		// 6,220,800 passes.
		if (newViewport.width < 0 || newViewport.height < 0 || newBpp < 0
				|| (long) newViewport.width * newBpp * newViewport.height > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Invalid viewport " + newViewport.width + "x" + newViewport.height + "x" + newBpp);
		}
		// Clips queued for the old buffer are dropped before any reallocation.
		m_clip.removeAllElements();
		if (m_pixels == null
				|| !m_viewport.equals(newViewport)
				|| m_bpp != newBpp
				|| !compareMasks(newMask)
				|| !comparePalettes(newPalette)) {
			// Reallocates only if there is no buffer yet or the viewport, bpp, mask or palette
			// differs; otherwise the existing buffer is returned.
			m_bpp = newBpp;
			m_viewport = new Dimension(newViewport);
			if (newMask != null) {
				System.arraycopy(newMask, 0, m_mask, 0, newMask.length);
			}
			if (newPalette != null) {
				System.arraycopy(newPalette, 0, m_palette, 0, newPalette.length);
				m_rgb = ViewportProtocol.getRgbPalette(newPalette);
			}
			int repaintCount = -1;
			// Picks the colour model: 3 bytes uses default ARGB, 2 bytes uses 16-bit direct with
			// the stored masks, and 1 byte uses the palette when one was received. Otherwise it
			// uses fixed 3-3-2 bit masks.
			if (m_bpp == 3) {
				m_cm = ColorModel.getRGBdefault();
			} else if (m_bpp == 2) {
				m_cm = new DirectColorModel(16, m_mask[0], m_mask[1], m_mask[2]);
			} else if (m_rgb != null) {
				m_cm = new IndexColorModel(8, 256, m_rgb[0], m_rgb[1], m_rgb[2]);
			} else {
				m_cm = new DirectColorModel(8, 0x07, 0x38, 0xc0);
			}
			// Each continue reaches the loop test, which stays true after the increment, so the
			// loop repeats until the break condition holds; while the canvas is not displayable (no
			// offscreen image) it tries again every 100 ms.
			do {
				repaintCount++;
				m_pixels = new byte[newViewport.width * m_bpp * newViewport.height];
				if (m_pixels == null) {
					continue;
				}
				if (m_bpp == 1) {
					m_mis = new MemoryImageSource(newViewport.width,
							newViewport.height,
							m_cm,
							m_pixels,
							0,
							newViewport.width);
				} else {
					m_intPixels = new int[newViewport.width * newViewport.height];
					m_mis = new MemoryImageSource(newViewport.width,
							newViewport.height,
							m_cm,
							m_intPixels,
							0,
							newViewport.width);
				}
				if (m_mis == null) {
					continue;
				}
				m_mis.setAnimated(true);
				m_mis.setFullBufferUpdates(false);
				m_filter = new ViewerFilter(-1, -1, m_scale, m_smooth, this);
				m_rawPixelsImage = createImage(new FilteredImageSource(m_mis, m_filter));
				if (m_rawPixelsImage == null) {
					continue;
				}
				m_paintImage = createImage(newViewport.width, newViewport.height);
				if (m_paintImage == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					continue;
				}
				m_pig = m_paintImage.getGraphics();
				// Both callers here pass changeScale false, so the loop ends once offscreen
				// graphics exist.
				if (m_pig != null && (!changeScale || m_scale == null))
					break;
			} while (repaintCount >= 0);
		} else {
			// Nothing changed, so the current buffer is returned as is.
			Utilities.println("!allocResources...");
		}
		return m_pixels;
	}

	public byte[] processPaletteUpdate(Dimension newViewport, int newBpp, byte[] newPalette) {
		return allocResources(newViewport, newBpp, null, newPalette, false);
	}

	public byte[] processViewportUpdate(Dimension newViewport, int newBpp, int newMask[]) {
		return allocResources(newViewport, newBpp, newMask, null, false);
	}

	protected void finalize()
			throws java.lang.Throwable {
	}

	public void setScale(Dimension newScale, boolean newSmooth) {
		Dimension oldScale, newCalcScale;

		// A null scale compares as 0x0, so switching between two null scales is no change.
		oldScale = (m_scale != null) ? m_scale : new Dimension(0, 0);
		newCalcScale = (newScale != null) ? newScale : new Dimension(0, 0);

		if (m_smooth != newSmooth || !(oldScale.equals(newCalcScale))) {
			m_scale = newScale;
			m_smooth = newSmooth;
			if (m_protocol != null) {
				// The protocol is notified only when scale or smoothing actually changed.
				m_protocol.write(68);
			}
		}
	}

	public void processBufferUpdate(Dimension fullViewport, int newBpp, Rectangle pixelRectangle, long bpm) {
		// Rectangles outside the viewport, or too large for the buffers, are ignored without
		// error.
		if (!fitsViewport(fullViewport, newBpp, pixelRectangle)) {
			return;
		}
		for (int y = pixelRectangle.y; y < pixelRectangle.y + pixelRectangle.height; y++) {
			if (newBpp != 1) {
				// The byte offset of pixel (x, y) is (y*width + x)*bpp, e.g. width 800, bpp 2,
				// x=10, y=5 gives int index 4010 and byte offset 8020.
				int offsetDestY = y * fullViewport.width;
				int startOffset_byte = offsetDestY * newBpp;
				int x_byte = pixelRectangle.x * newBpp;
				for (int x = pixelRectangle.x; x < pixelRectangle.x + pixelRectangle.width; x++) {
					if (newBpp > 2) {
						// Alpha is forced opaque because the default RGB model reads the top byte
						// as alpha.
						m_intPixels[offsetDestY + x] = 0xff000000 | BufferConversion.tbyteToInt(m_pixels, startOffset_byte + x_byte);
					} else {
						m_intPixels[offsetDestY + x] = 0xff000000 | BufferConversion.wordToInt(m_pixels, startOffset_byte + x_byte);
					}
					x_byte += newBpp;
				}
			}
		}

		m_mis.newPixels(pixelRectangle.x, pixelRectangle.y, pixelRectangle.width, pixelRectangle.height);
		Rectangle filterDirtyRect = null;
		// When scaled, the filter supplies the dirty region in scaled coordinates; if it returns
		// null, the unscaled rectangle is used instead.
		if (m_scale == null) {
			setClip(pixelRectangle.x, pixelRectangle.y, pixelRectangle.width, pixelRectangle.height);
		} else {
			filterDirtyRect = m_filter.getBounds(pixelRectangle);
			if (filterDirtyRect == null) {
				setClip(pixelRectangle.x, pixelRectangle.y, pixelRectangle.width, pixelRectangle.height);
			} else {
				setClip(filterDirtyRect.x, filterDirtyRect.y, filterDirtyRect.width, filterDirtyRect.height);
			}
		}
		m_pig.drawImage(m_rawPixelsImage, 0, 0, this);
		// A full-viewport update signals the panel that the first complete frame is in.
		if (pixelRectangle.width == fullViewport.width && pixelRectangle.height == fullViewport.height) {
			m_panel.initialized();
		}

		// When the protocol reports size 0, the same unqueued 1x1 update as in viewerRefresh
		// follows.
		if (m_protocol.size() == 0) {
			m_mis.newPixels(0, 0, 1, 1);
			m_pig.setClip(0, 0, 1, 1);
			m_pig.drawImage(m_rawPixelsImage, 0, 0, this);
		}
	}

	/**
	 * Left empty so repaint requests neither clear the background nor paint; drawing happens
	 * through imageUpdate calling paint.
	 */
	public void update(Graphics g) {
	}

	public void paint(Graphics g) {
		if (g != null && m_paintImage != null) {
			// With no queued clip, the whole viewport is copied.
			if (m_clip.isEmpty()) {
				g.setClip(0, 0, m_viewport.width, m_viewport.height);
			} else {
				Rectangle r = (Rectangle) m_clip.elementAt(0);
				m_clip.removeElementAt(0);
				g.setClip(r.x, r.y, r.width, r.height);
			}
			g.drawImage(m_paintImage, 0, 0, null);
		}
	}

	public void processScaleChange(Dimension scale) {
		if (m_filter != null) {
			// Pushes the scale and smoothing stored by setScale into the filter, then redraws the
			// full buffer.
			m_filter.setScale(m_scale, m_smooth);
		}
		viewerRefresh();
	}

	public void enableRemoteControl(boolean e) {
		// Input reaches the protocol only while these listeners are registered; focus loss is
		// reported regardless.
		if (e) {
			addMouseListener(this);
			addMouseMotionListener(this);
			addKeyListener(this);
		} else {
			removeMouseListener(this);
			removeMouseMotionListener(this);
			removeKeyListener(this);
		}
	}
}
