/*
 * Callbacks between the viewport protocol side and the viewer side: dispatch elements, buffer,
 * viewport, palette and scale updates, plus frame refresh and closing notices. ViewerPanel
 * implements it and passes each update on to an optional outer listener and to its canvas.
 * ViewerFrame calls only viewerRefresh and viewerFrameClosing.
 */
package dorlatro.viewer;

import java.awt.Dimension;
import java.awt.Rectangle;

//------------------------------------------------------------------------------
// ViewerListener enables specific handling of updates
//------------------------------------------------------------------------------
public interface ViewerListener {

    /**
     * Fixed positions within a dispatch element array; ELEMENT_SIZE is one past the highest of
     * these indices.
     */
    public final static int ELEMENT_TIMESTAMP = 0;
    public final static int ELEMENT_RSVD1     = 1;
    public final static int ELEMENT_RSVD2     = 2;
    public final static int ELEMENT_RSVD3     = 3;
    public final static int ELEMENT_SIZE      = 4;

    /**
     * Decides whether two dispatch element arrays count as the same.
     */
    public boolean equalDispatchElements(Object[] elements1, Object[] elements2);

    public void processDispatchElement(Object[] elements);

    public void processBufferUpdate(Dimension viewport, int bytesPerPixel, Rectangle rectangle, long timestamp);

    /**
     * Receives the new viewport with its bytes per pixel and mask, and returns a byte array.
     */
    public byte[] processViewportUpdate(Dimension dimension, int bytesPerPixel, int[] mask);

    public byte[] processPaletteUpdate(Dimension viewport, int bytesPerPixel, byte[] palette);

    public void viewerRefresh();

    public void processScaleChange(Dimension scale);

    public void viewerFrameClosing();

}
// end
