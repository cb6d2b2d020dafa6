/*
 * An AWT button that paints its own face: one of two images chosen by the pressed state, a filled
 * glyph for stop, pause, play, record and arrow controls, a tab, or a bare label. The int-type
 * constructors derive the glyph's offsets and size from w and h, and paint draws them around the
 * center of the button's current size on every repaint. Mouse events flip m_pressed, which selects
 * the down or up image. Tab faces take their colors from setColors, and setSelected switches
 * between the selected and unselected set.
 */
package dorlatro.awt;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;

public class ImageButton extends Button
                         implements ImageObserver, MouseListener {

   //***********************
   // static
   //***********************
   public  static final int         IMAGE       = 0;
   /**
    * Type codes for the int constructors; only STOP through RIGHT_ARROW get glyph sizes there,
    * while IMAGE, TAB, FRAME_LESS and TEXT leave the glyph fields at zero.
    */
   public  static final int         STOP        = 1;
   public  static final int         PAUSE       = 2;
   public  static final int         PLAY        = 3;
   public  static final int         RECORD      = 4;
   public  static final int         LEFT_ARROW  = 5;
   public  static final int         RIGHT_ARROW = 6;
   public  static final int         TAB         = 7;
   public  static final int         FRAME_LESS  = 8;
   public  static final int         TEXT        = 9;

   //***********************
   // private
   //***********************
   private int                      m_type      = IMAGE;

   /**
    * Glyph half-extents and full size, set by the int constructors and read by paint relative to
    * the button's center.
    */
   private int                      m_dx, m_dy;
   private int                      m_width, m_height;
   /**
    * Preferred size; every constructor sets it, so getPreferredSize measures the up image only
    * after setPreferredSize(null).
    */
   private Dimension                m_size;
   private ToolTipThread            m_tip;
   /**
    * True from a press until a release or exit; paint uses it to pick the down image.
    */
   private boolean                  m_pressed;
   private boolean                  m_selected;
   private boolean                  m_frameless;


   /**
    * Images for the released and pressed states; the IMAGE and TEXT faces draw only when both are
    * non-null.
    */
   private Image                    m_upImage, m_dnImage;

   // these colors are for the selected tab
   private Color                    m_fore;
   /**
    * Selected-tab background and trim; m_back also becomes the component background through
    * setSelected.
    */
   private Color                    m_back;
   private Color                    m_trim;

   // these colors are for the unselected tabs
   private Color                    m_xBack;
   private Color                    m_xTrim;

   //***********************
   // public
   //***********************
   public void
   setFrameless(boolean frameless)
   {
      m_frameless = frameless;
   }

   public void
   mouseClicked(MouseEvent me)
   {
   }

   public void
   mousePressed(MouseEvent me)
   {
      m_pressed = true;
   }

   public void
   setSelected(boolean selected)
   {
      m_selected = selected;
      // Also sets the component background, which paint darkens to color the glyph when the button
      // is disabled.
      super.setBackground(m_selected ? m_back : m_xBack);
   }

   //***********************
   // Rendering methods.
   //***********************
   public void
   paint(Graphics g)
   {
      Dimension s  = getSize();
      int       w2 = s.width  / 2;
      int       h2 = s.height / 2;
      int       x[]= new int[3];
      int       y[]= new int[3];
      boolean   e  = isEnabled();
      Color     a  = getBackground();

      g.setColor(a);

      // keep the fill inside the button, leaving a border unless tab or frameless
      Rectangle r = g.getClipBounds();
      Rectangle s2= getBounds();
      // Clamp the fill to the button: when the clip is wider or taller than the bounds, it stops
      // at the right or bottom edge.
      int cw      = r.width   > s2.width  ? s2.width  - r.x : r.width;
      int ch      = r.height  > s2.height ? s2.height - r.y : r.height;
      int pw      = r.x + cw;
      int ph      = r.y + ch;
      // dw, dh, dx and dy leave up to two unpainted pixels on each button edge the clip touches.
      // Example: a clip of 0,0,40,20 on a 40 by 20 button gives dx=dy=dw=dh=2 and a fill of
      // 2,2,36,16; a clip starting at x=5 gets dx=0.
      int dw      = pw  == s2.width   ? 2 : pw + 1 == s2.width  ? 1 : 0;
      int dh      = ph  == s2.height  ? 2 : ph + 1 == s2.height ? 1 : 0;
      int dx      = r.x > 1 ? 0 : r.x > 0 ? 1 : 2;
      int dy      = r.y > 1 ? 0 : r.y > 0 ? 1 : 2;

      // Tabs fill with their own selected or unselected color rather than the component
      // background.
      if (m_type == TAB) {
         g.setColor(m_selected ? m_back : m_xBack);
      }
      if (m_type == TAB || m_type == FRAME_LESS) {
         g.fillRect(r.x, r.y, cw, ch);
      } else {
         g.fillRect(r.x+dx, r.y+dy, cw-dx-dw, ch-dy-dh);
      }
      a = a.darker();
      // Glyphs are black when enabled, otherwise the darkened background; RECORD uses red in place
      // of black.
      g.setColor(e ? Color.black : a);
      switch (m_type) {
      case IMAGE:
         if (m_upImage != null && m_dnImage != null) {
            g.drawImage(m_pressed ? m_dnImage : m_upImage, 0, 0, this);
         }
         break;
      case STOP:
         g.fillRect(w2-m_dx, h2-m_dy, m_width, m_height);
         break;
      case PAUSE:
         // Example: w=10 gives m_dx=5 and bars 4 wide, the left covering w2-6 to w2-3 and the
         // right w2+1 to w2+4, leaving a 3-pixel gap.
         g.fillRect(w2-m_dx-1, h2-m_dy, m_width, m_height);
         g.fillRect(w2+1, h2-m_dy, m_width, m_height);
         break;
      case PLAY:
          x[0] = w2-m_dx;
          x[1] = w2+m_dx;
          x[2] = w2-m_dx;
          y[0] = h2-m_dy;
          y[1] = h2;
          y[2] = h2+m_dy;
          g.fillPolygon(x, y, 3);
          break;
      case RECORD:
         g.setColor(e ? Color.red : a);
         g.fillOval(w2-m_dx, h2-m_dy, m_width, m_height);
         break;
      case LEFT_ARROW:
          // Head with its flat side on the center line and its tip m_dx to the left; the shaft
          // runs right from the center. Example: w=h=16 gives a head spanning h2-4 to h2+4 and a 4
          // by 4 shaft at w2, h2-2.
          x[0] = w2;
          x[1] = w2;
          x[2] = w2-m_dx;
          y[0] = h2-m_dy;
          y[1] = h2+m_dy;
          y[2] = h2;
          g.fillPolygon(x, y, 3);
          g.fillRect(w2, h2-m_dy/2, m_width, m_height);
          break;
      case RIGHT_ARROW:
          x[0] = w2;
          x[1] = w2;
          x[2] = w2+m_dx;
          y[0] = h2-m_dy;
          y[1] = h2+m_dy;
          y[2] = h2;
          g.fillPolygon(x, y, 3);
          g.fillRect(w2-m_dx, h2-m_dy/2, m_width, m_height);
          break;
      case TAB:
         {
            String         label = getLabel();
            FontMetrics    fm = g.getFontMetrics();
            g.setColor(getForeground());
            // Label centered horizontally, with its baseline half a line height below the center,
            // less one pixel.
            g.drawString(label, w2-fm.stringWidth(label)/2, h2+fm.getHeight()/2 - 1);

            // Both outlines use m_size, not the size being painted; a selected tab gets a doubled
            // outline in m_trim with its right edge shaded in m_xTrim.
            if (!m_selected) {
               g.setColor(m_xTrim);
               g.drawRect(0, 0, m_size.width-1, m_size.height);
            } else {
               g.setColor(m_trim);
               g.drawRect(0, 0, m_size.width, m_size.height);
               g.drawRect(1, 1, m_size.width-1, m_size.height-1);
               g.setColor(m_xTrim);
               g.drawLine(m_size.width-1, 1, m_size.width-1, m_size.height);
               g.drawLine(m_size.width-2, 2, m_size.width-2, m_size.height);
            }
         }
         break;
      case TEXT:
         // No break here: TEXT draws its images when both are set, then falls into FRAME_LESS to
         // draw the label.
         if (m_upImage != null && m_dnImage != null) {
            g.drawImage(m_pressed ? m_dnImage : m_upImage, 0, 0, this);
         }
      case FRAME_LESS:
         {
            String         label = getLabel();
            FontMetrics fm = g.getFontMetrics();
            g.setColor(getForeground());
            // TEXT centers the label vertically; FRAME_LESS puts its baseline 2 pixels above the
            // bottom.
            g.drawString(label, w2-fm.stringWidth(label)/2, m_type!=TEXT?s.height-2:h2+fm.getHeight()/2 - 1);
         }
         break;
      }
   }

   public void
   mouseReleased(MouseEvent me)
   {
      m_pressed = false;
   }

   public void
   mouseMoved(MouseEvent me)
   {
   }

   //*************************
   // Construction methods.
   //*************************
   public
   ImageButton(String th, int w, int h)
   {
      this(th, w, h, "");
   }

   public
   ImageButton(String th, int w, int h, String text)
   {
      // m_type stays IMAGE, so paint draws the loaded images.
      super(text);
      m_size   = new Dimension(w, h);
      // A null th creates no tooltip thread; setToolTip can create one later.
      if (th   !=null) {
         m_tip = new ToolTipThread(this, th, true);
      }
   }

   public
   ImageButton(int type, int w, int h)
   {
      this(type, w, h, "");
   }

   public
   ImageButton(int type, int w, int h, String text)
   {
      super(text);
      m_type   = type;
      // Example: STOP with w=h=10 gives m_dx=m_dy=5 and a 10 by 10 square centered on the button.
      switch (m_type) {
      case STOP:
      case PLAY:
      case RECORD:
         m_dx      = w / 2;
         m_dy      = h / 2;
         m_width   = w;
         m_height  = h;
         break;
      case PAUSE:
         m_dx      = w / 2;
         m_dy      = h / 2;
         m_width   = w / 2 - 1;
         m_height  = h;
         break;
      case LEFT_ARROW:
      case RIGHT_ARROW:
         // Arrows use quarter sizes for both the head's half-extents and the shaft.
         m_dx      = w / 4;
         m_dy      = h / 4;
         m_width   = w / 4;
         m_height  = h / 4;
         break;
      }
      // w and h also become the preferred size, whatever the type.
      m_size   = new Dimension(w, h);
   }

   //****************
   // Implementation
   //****************
   public boolean
   imageUpdate(Image image, int info, int a, int b, int h, int w)
   {
      // image update
      if ((info & ALLBITS) == ALLBITS) {
         // Repaint once the whole image has arrived; returning true on every call keeps AWT
         // sending updates.
         repaint();
      }
      return true;
   }

   public void
   mouseEntered(MouseEvent me)
   {
   }

   public void
   mouseExited(MouseEvent me)
   {
      // Clearing here restores the up image when the mouse leaves while still held.
      m_pressed = false;
      repaint();
   }

   public void
   load(String up, String down)
   {
      // if the up and down images are different then put us in mouse listener mode
      m_upImage       = FontUtilities.getImage(up);
      m_dnImage       = FontUtilities.getImage(down);
      // Identical paths need no press tracking, so the listener is added only when they differ.
      if (!up.equals(down)) {
         addMouseListener     (this);
      }

      // repaint if the up image is already available
      if (m_upImage.getWidth(this) != -1) {
         // getWidth(this) returned other than -1, so the image size is already known; otherwise
         // imageUpdate repaints once the image completes.
         repaint();
      }
   }



   protected void
   finalize()
      throws Throwable
   {
      super.finalize();
   }

   /**
    * Get the minimum size (same as preferred size).
    */
   public Dimension
   getMinimumSize()
   {
      return getPreferredSize();
   }

   public void setPreferredSize(Dimension dim)
   {
      // Passing null makes getPreferredSize measure the up image instead.
      m_size = dim;
   }

   /**
    * Get the preferred size of the button: the set size if there is one,
    * otherwise 5 pixels bigger than its image.
    */
   public Dimension
   getPreferredSize()
   {
      if (m_size != null) return m_size;
      Dimension d = new Dimension();
      if (m_upImage  != null) {
         // Example: a 20 by 16 image gives 25 by 21; an unloaded image reports -1, giving 4, which
         // the check below raises to 5 by 5.
         d.width   = m_upImage.getWidth (null) + 5;
         d.height  = m_upImage.getHeight(null) + 5;
      }
      if (d.width   < 5) {
         d.width   = 5;
         d.height  = 5;
      }

      // return the preferred size
      return d;
   }

   public void
   setToolTip(String text)
   {
      if (m_tip != null) {
         // Reuses the existing tooltip thread rather than starting a second one.
         m_tip.setToolTip(text);
      } else {
         m_tip  = new ToolTipThread(this, text, true);
      }
   }

   public void
   setColors(final Color fore, Color back, Color trim, Color xBack, Color xTrim)
   {
      // fore becomes the component foreground, which paint uses for tab and label text; the other
      // colors are kept for tab painting.
      super.setForeground (fore);
      m_back         = back;
      m_trim         = trim;
      m_xBack        = xBack;
      m_xTrim        = xTrim;
   }

   public void
   setImage(Image image, boolean mouseup)
   {
      if (mouseup) {
         // Replaces one state's image and repaints; the image faces draw only once both images are
         // set.
         m_upImage   = image;
      } else {
         m_dnImage   = image;
      }
      repaint();
   }

}
