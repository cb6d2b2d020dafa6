package dorlatro.awt;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import dorlatro.utilities.AbortableEvent;

/**
 * Shows one image at its natural size. Sizing queries block until the image's size is known.
 */
public class ImageCanvas extends Canvas
                         implements ImageObserver {

   //***********************
   // private
   //***********************
   private Image            m_image;
   /**
    * -1 marks an unknown dimension, matching what Image.getWidth returns before the size is known.
    */
   private Dimension        m_size = new Dimension(-1, -1);
   private AbortableEvent   m_event= new AbortableEvent(false, false);

   //***********************
   // Rendering methods.
   //***********************
   public void
   paint(Graphics g)
   {
      if (g != null) {
         g.drawImage(m_image, 0, 0, this);
      }
   }

   //***********************
   // Implementation
   //***********************

   public
   ImageCanvas(Image image)
   {
      m_image    = image;
      // Querying with this as observer starts the load and routes progress to imageUpdate.
      m_size.width = m_image.getWidth (this);
      m_size.height= m_image.getHeight(this);
   }


   /**
    * Signal once the image size is known and repaint once it is complete.
    */
   public boolean
   imageUpdate (Image img, int info, int a, int b, int c, int d)
   {
      // Any width or height bit, or a failed or aborted load, releases getMinimumSize. ALLBITS
      // repaints only when it arrives without those bits.
      if ((info & (WIDTH | HEIGHT | ERROR | ABORT)) > 0) {
         m_event.set();
      } else if ((info & ALLBITS) == ALLBITS) {
         repaint();
      }
      return true;
   }

   protected void
   finalize()
      throws Throwable
   {
   }

   public Dimension
   getPreferredSize()
   {
      // here we just return the mimimum since the layout manager is going
      // to stretch us out if need but there is no way for *us* to remember
      // or know as to wether we have already stretched out
      return getMinimumSize();
   }

   /**
    * Waits for the image size if it is not known yet.
    */
   public Dimension
   getMinimumSize()
   {
      if (m_size.width == -1 || m_size.height == -1) {
         // Waits until imageUpdate reports a width, height or failed load, then reads both again.
         m_event.doWait();
         m_size.height = Math.max(0, m_image.getHeight(this));
         m_size.width  = Math.max(0, m_image.getWidth (this));
      }
      return m_size;
   }
}
