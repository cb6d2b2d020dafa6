/*
 * Scales images passing from an AWT image producer to a consumer to a destination size. It uses
 * either nearest-neighbour sampling through precomputed row and column maps or, in smooth mode,
 * area averaging with per-column float accumulators. Each setPixels call first asks getBounds
 * which destination rectangle the source rectangle covers. A null answer forwards the pixels
 * untouched; otherwise fastPixels or smoothPixels fills a shared destination buffer and forwards
 * that rectangle. Maps, bounds, buffers and accumulators are cached in fields and cleared by
 * setScale, so they are rebuilt at the new size.
 */
package dorlatro.viewer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageFilter;

import dorlatro.utilities.Utilities;

/**
 * getFilterInstance returns this same object, so one instance feeds one consumer at a time.
 */
public
class ViewerFilter extends ImageFilter {
    /**
     * Told to refresh once a deferred scale has been applied after a pixel delivery.
     */
    private ViewerListener m_listener;

    /**
     * Destination buffer of m_dstWidth * m_dstHeight pixels, holding an int[] or byte[] depending
     * on which path filled it last; a path needing the other type allocates a fresh array.
     */
    private Object    m_pixels;
    private int       m_srcWidth;
    private int       m_srcHeight;
    /**
     * Destination size; a negative value here is derived from the source aspect ratio in
     * setDimensions.
     */
    private int       m_dstWidth;
    private int       m_dstHeight;
    /**
     * Nearest-neighbour maps from destination row or column to source row or column, built lazily
     * by calcMaps and cleared by setScale.
     */
    private int[]     m_srcRows;
    private int[]     m_srcCols;
    /**
     * Output row reused by calcRow, so its contents change on the next call.
     */
    private int[]     m_columns;
    /**
     * Bounds array last computed by a getBounds overload, read by smoothPixels and reused by
     * equalBounds.
     */
    private int[]     m_bounds;

    /**
     * Smooth output is always packed as ARGB by calcRow, so it is forwarded with this default
     * model instead of the caller's.
     */
    private static final ColorModel m_rgbModel = ColorModel.getRGBdefault();

    /**
     * Weighted channel sums for the destination row in progress, one entry per destination column.
     */
    private float[]   m_reds;
    private float[]   m_greens;
    private float[]   m_blues;
    private float[]   m_alphas;

    private Dimension m_scale;
    private boolean   m_smooth;
    /**
     * True while a scale must still be applied, which setPixels does after its next delivery.
     */
    private boolean   m_needScale;

    // Indices into the bounds array
    private static final int SRC_X   =  0;
    private static final int SRC_Y   =  1;
    private static final int SRC_W   =  2;
    private static final int SRC_H   =  3;
    private static final int DST_X   =  4;
    private static final int DST_Y   =  5;
    private static final int DST_W   =  6;
    private static final int DST_H   =  7;
    /**
     * The four remainder slots hold the smooth-mode counters at the start of the region; ORG_*
     * keep the source rectangle the array was computed for.
     */
    private static final int SY_REM  =  8;
    private static final int DY_REM  =  9;
    private static final int SX_REM  = 10;
    private static final int DX_REM  = 11;
    private static final int ORG_X   = 12;
    private static final int ORG_Y   = 13;
    private static final int ORG_W   = 14;
    private static final int ORG_H   = 15;


    /**
     * Attaching a new consumer replaces the previous one instead of producing a separate filter.
     */
    public ImageFilter getFilterInstance(ImageConsumer ic) {
        consumer = ic;
        return this;
        }

    public
    void fastPixels(int     x,       int     y,         int     w,
                    int     h,       ColorModel model,  int[]   pixels,
                    int     offset,  int     scanline,           Rectangle bounds)   {
        int[] p;
        // A negative origin means no destination sample falls inside the delivered rectangle, so
        // nothing is forwarded.
        if (bounds.x < 0 || bounds.y < 0)
            return;
        if (m_pixels == null || !(m_pixels instanceof int[]))   {
            m_pixels = new int[m_dstWidth * m_dstHeight];
            p = (int[])m_pixels;
            }
        else
            p = (int[])m_pixels;

        if (m_srcRows == null)
            calcMaps();

        int srcRow = 0;
        int srcOff = 0;
        int dstOff = 0;
        int srcCol = 0;

        // The loops stop on the trailing map entry, which lies past the source: with 4 source rows
        // into 2, the map is {1, 3, 5}, so a full delivery fills destination rows 0 and 1 from
        // source rows 1 and 3, then stops at 5.
        for (int xx, yy = bounds.y;
                (srcRow = m_srcRows[yy]) < y + h;
                yy++) {
            // srcOff is chosen so that srcOff + srcCol indexes source pixel (srcCol, srcRow)
            // within the caller's array.
            srcOff = offset + (srcRow - y) * scanline - x;
            dstOff = yy * m_dstWidth;

            for (xx = bounds.x;
                (srcCol = m_srcCols[xx]) < x + w;
                xx++)   {
                p[dstOff + xx] = pixels[srcOff + srcCol];
                }
            }
        // Only the bounds rectangle is forwarded, read from the full-size buffer with its own
        // origin offset and stride.
        consumer.setPixels(bounds.x, bounds.y, bounds.width, bounds.height,
                           model, p, bounds.y * m_dstWidth + bounds.x, m_dstWidth);
        }

    /**
     * Same sampling as the int[] variant; bytes are copied as indices, so the caller's colour
     * model is passed on unchanged.
     */
    public
    void fastPixels(int          x,       int  y,  int w, int h,   ColorModel  model,
                           byte[]      pixels,
                           int          offset, int scanline, Rectangle bounds)   {
        byte[] p;
        if (bounds.x < 0 || bounds.y < 0)
            return;
        if (m_pixels == null || !(m_pixels instanceof byte[]))   {
            m_pixels = new byte[m_dstWidth * m_dstHeight];
            p = (byte[])m_pixels;
            }
        else
            p = (byte[])m_pixels;

        if (m_srcRows == null)
            calcMaps();

        int srcRow = 0;
        int srcOff = 0;
        int dstOff = 0;
        int srcCol = 0;

        for (int xx, yy = bounds.y;
                (srcRow = m_srcRows[yy]) < y + h;
                yy++) {
            srcOff = offset + (srcRow - y) * scanline - x;
            dstOff = yy * m_dstWidth;

            for (xx = bounds.x;
                 (srcCol = m_srcCols[xx]) < x + w;
                 xx++)   {
                p[dstOff + xx] = pixels[srcOff + srcCol];
                }
            }
        consumer.setPixels(bounds.x, bounds.y, bounds.width, bounds.height,
                           model, p, bounds.y * m_dstWidth + bounds.x, m_dstWidth);
        }

    /**
     * A non-null scale cannot be applied yet because the source size is unknown, so it is marked
     * as pending.
     */
    public
    ViewerFilter(int width, int height, Dimension scale, boolean smoothed, ViewerListener listener) {
        super();

        m_listener = listener;
        m_dstWidth = width;
        m_dstHeight = height;
        m_scale = scale;
        m_smooth = smoothed;
        if (m_scale != null)
            m_needScale = true;
        }

    /**
     * Without a consumer the scale is only recorded; with one, the consumer is resized at once and
     * every cache is dropped.
     */
    public
    void setScale(Dimension scale, boolean smoothed)   {
        m_smooth = smoothed;
        m_scale = scale;
        if (consumer == null)
            m_needScale = true;
        else   {
            // Scaling never exceeds the source: a source of 200x100 asked for 300x50 is given
            // 200x100, since one side is too large.
            if (scale == null || (scale.width > m_srcWidth)
                                                    || (scale.height > m_srcHeight))
                scale = new Dimension(m_srcWidth, m_srcHeight);

            m_dstWidth = scale.width;
            m_dstHeight = scale.height;
            consumer.setDimensions(m_dstWidth, m_dstHeight);
            // Clearing these makes the next delivery rebuild the buffer, maps, accumulators, row
            // output and bounds at the new size.
            m_pixels = null;
            m_reds = null;
            m_srcRows = null;
            m_columns = null;
            m_bounds = null;
            }
        }

    /**
     * Matches only when the cached bounds were computed for exactly this source rectangle.
     */
    private
    boolean equalBounds(int x, int y, int w, int h) {
        return m_bounds != null && m_bounds[ORG_X] == x && m_bounds[ORG_Y] == y
               && m_bounds[ORG_W] == w && m_bounds[ORG_H] == h;
        }

    public
    void setPixels(int x, int y, int w, int h, ColorModel model,
                          int[] pixels, int offset, int scanline)  {
        // getBounds must run first because it stores the m_bounds array that smoothPixels reads.
        Rectangle b = getBounds(x, y, w, h);
        if (b == null)
            consumer.setPixels(x, y, w, h, model, pixels, offset, scanline);
        else
            if (m_smooth)
                smoothPixels(x, y, w, h, model, pixels, offset, scanline, m_bounds);
            else
                fastPixels(x, y, w, h, model, pixels, offset, scanline, b);
        // After the first delivery the source size is known, so the pending scale is applied and
        // the listener asked to refresh.
        if (m_needScale)   {
            m_needScale = false;
            setScale(m_scale, m_smooth);
            if (m_listener != null)
                m_listener.viewerRefresh();
            }
        }

    /**
     * Area averaging on an integer grid. Each source pixel spans m_dstWidth by m_dstHeight units,
     * and each destination pixel spans m_srcWidth by m_srcHeight. For 4 source columns into 2,
     * each destination pixel sums two source pixels at weight 2 per row unit.
     */
    private
    void smoothPixels(int x, int y, int w, int h, ColorModel model, Object pixels,
                               int offset, int scanline, int[] b) {
        int srcRow = b[SRC_Y];
        int syRem = b[SY_REM];
        int dstRow = b[DST_Y];
        int dyRem = b[DY_REM];
        int srcCol, srcColRem;
        int dstCol, dstColRem;
        int[] row;
        float red = 0, green = 0, blue = 0, alpha = 0;

        int[] p;
        if (m_pixels == null || !(m_pixels instanceof int[]))   {
            m_pixels = new int[m_dstWidth * m_dstHeight];
            p = (int[])m_pixels;
            }
        else
            p = (int[])m_pixels;

        if (m_reds == null)
            allocColors();
        // Byte pixels are masked to 0..255 so the model sees an unsigned index.
        boolean byteMode = (pixels instanceof byte[]);

        int srcOffset = offset + (srcRow - y) * scanline - x;
        while (srcRow < b[SRC_Y] + b[SRC_H])   {
            // A zero destination remainder starts a new destination row, so its accumulators are
            // cleared.
            if (dyRem == 0)   {
                for (int xx = b[DST_X]; xx < b[DST_X] + b[DST_W]; xx++)   {
                    m_reds[xx] = m_greens[xx] = m_blues[xx] = m_alphas[xx] = 0;
                    }
                dyRem = m_srcHeight;
                }

            // yd is the height of the slice shared by the current source row and destination row.
            int yd = syRem < dyRem ? syRem : dyRem;

            srcCol = b[SRC_X];
            srcColRem = b[SX_REM];
            dstCol = b[DST_X];
            dstColRem = b[DX_REM];
            // A nonzero starting column remainder means the region begins partway through a source
            // pixel, so that pixel is loaded without resetting its remainder.
            boolean rgbLoaded = srcColRem == 0 ? false : true;

            while (srcCol < b[SRC_X] + b[SRC_W])   {
                if (rgbLoaded || srcColRem == 0)   {
                    int col = byteMode ? 0x000000ff & ((byte[])pixels)[srcOffset + srcCol] :
                              ((int[])pixels)[srcOffset + srcCol];
                    col = model.getRGB(col);
                    alpha = (float)(col >>> 24);
                    red = (float)((col >> 16) & 0xff);
                    green = (float)((col >> 8) & 0xff);
                    blue = (float)(col & 0xff);
                    if (rgbLoaded)
                        rgbLoaded = false;
                    else
                        srcColRem = m_dstWidth;
                    }

                // The weight is the overlap area in grid units, xd wide by yd high.
                int xd = srcColRem < dstColRem ? srcColRem : dstColRem;
                float frac = (float)xd * yd;
                m_alphas[dstCol] += frac * alpha;
                m_reds[dstCol]   += frac * red;
                m_greens[dstCol] += frac * green;
                m_blues[dstCol]  += frac * blue;

                srcColRem -= xd;
                if (srcColRem == 0)
                    srcCol++;
                dstColRem -= xd;
                // A finished destination column moves on and gets a full m_srcWidth units.
                if (dstColRem == 0)   {
                    dstCol++;
                    dstColRem = m_srcWidth;
                    }
                }
            dyRem -= yd;
            // When a destination row is complete it is written out. If that row came wholly from
            // one source row (yd equals m_srcHeight), following rows inside the same source row
            // get the same values.
            if (dyRem == 0)   {
                row = calcRow(b[DST_X], b[DST_W]);
                do   {
                    for (int xx = b[DST_X]; xx < b[DST_X] + b[DST_W]; xx++)
                        p[dstRow * m_dstWidth + xx] = row[xx];

                    dstRow++;
                    syRem -= yd;
                    } while (syRem >= yd && yd == m_srcHeight);
                }
            else syRem -= yd;
            // An exhausted source row advances to the next one and moves the source offset by one
            // scanline.
            if (syRem == 0)   {
                syRem = m_dstHeight;
                srcRow++;
                srcOffset += scanline;
                }
            }
        consumer.setPixels(b[DST_X], b[DST_Y], b[DST_W], b[DST_H], m_rgbModel, p,
                           b[DST_Y] * m_dstWidth + b[DST_X], m_dstWidth);
        }

    /**
     * Entry i is floor((i + 0.5) * src / dst), the source pixel under the centre of destination
     * pixel i. The last entry always reaches past the source and ends the sampling loops.
     */
    private
    void calcMaps() {
        if (m_dstHeight == 0 || m_dstWidth == 0)
            Utilities.trace("");

        m_srcRows = new int[m_dstHeight + 1];
        for (int sx = m_srcRows.length; --sx >= 0;)
            m_srcRows[sx] = (2 * sx * m_srcHeight + m_srcHeight) / (2 * m_dstHeight);
        m_srcCols = new int[m_dstWidth + 1];
        for (int sx = m_srcCols.length; --sx >= 0;)
            m_srcCols[sx] = (2 * sx * m_srcWidth + m_srcWidth) / (2 * m_dstWidth);
        }

    /**
     * Same dispatch as the int[] overload.
     */
    public
    void setPixels(int x, int y, int w, int h, ColorModel model,
                          byte[] pixels, int offset, int scanline)  {
        Rectangle b = getBounds(x, y, w, h);
        if (b == null)
            consumer.setPixels(x, y, w, h, model, pixels, offset, scanline);
        else
            if (m_smooth)
                smoothPixels(x, y, w, h, model, pixels, offset, scanline, m_bounds);
            else
                fastPixels(x, y, w, h, model, pixels, offset, scanline, b);
        if (m_needScale)   {
            m_needScale = false;
            setScale(m_scale, m_smooth);
            if (m_listener != null)
                m_listener.viewerRefresh();
            }
        }

    /**
     * A requested 100 x -1 over a 400x300 source becomes 100x75; with both negative the source
     * size is used.
     */
    public
    void setDimensions(int w, int h) {
        m_srcWidth = w;
        m_srcHeight = h;
        if (m_dstWidth > 0 && m_dstHeight < 0)
            m_dstHeight = m_dstWidth * m_srcHeight / m_srcWidth;
        else if (m_dstWidth < 0)
            if (m_dstHeight > 0)
                m_dstWidth = m_dstHeight * m_srcWidth / m_srcHeight;
            else   {
                m_dstWidth = m_srcWidth;
                m_dstHeight = m_srcHeight;
                }
        consumer.setDimensions(m_dstWidth, m_dstHeight);
        }

    /**
     * Each destination pixel accumulates total weight m_srcWidth * m_srcHeight, so dividing by
     * that gives the average, which is rounded and clamped to 0..255 per channel.
     */
    private
    int[] calcRow(int x, int w)   {
        float a, r, g, b;
        float divisor = ((float)m_srcWidth * m_srcHeight);
        if (m_columns == null)
            m_columns = new int[m_dstWidth];
        for (int i = x; i < x + w; i++)   {
            a = m_alphas[i] / divisor;
            r = m_reds[i] / divisor;
            g = m_greens[i] / divisor;
            b = m_blues[i] / divisor;
            int ai = Math.round(a);
            if (ai < 0)
                ai = 0;
            else if (ai > 255)
                ai = 255;
            int ri = Math.round(r);
            if (ri < 0)
                ri = 0;
            else if (ri > 255)
                ri = 255;
            int gi = Math.round(g);
            if (gi < 0)
                gi = 0;
            else if (gi > 255)
                gi = 255;
            int bi = Math.round(b);
            if (bi < 0)
                bi = 0;
            else if (bi > 255)
                bi = 255;
            m_columns[i] = (ai << 24) | (ri << 16) | (gi << 8) | (bi);
            }
        return m_columns;
        }

    /**
     * One accumulator per destination column, sized at the current destination width.
     */
    private
    void allocColors() {
        m_reds = new float[m_dstWidth];
        m_greens = new float[m_dstWidth];
        m_blues = new float[m_dstWidth];
        m_alphas = new float[m_dstWidth];
        }

    /**
     * Walks the same unit grid as smoothPixels from the origin to find where the region starts. It
     * records the remainders at that start so smoothPixels can resume mid-pixel. The defaults
     * start at column 0 with full width.
     */
    private
    int[] getBounds(int x, int y, int w, int h, int dw) {
        int[] b = { -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1 };

        b[ORG_X] = x;
        b[ORG_Y] = y;
        b[ORG_W] = w;
        b[ORG_H] = h;

        b[SY_REM] = m_dstHeight;
        b[DX_REM] = m_srcWidth;
        b[DST_W] = m_dstWidth;

        int maxY = y + h - 1;
        int maxX = x + w - 1;
        int src_y0 = 0;
        int src_x0 = 0;
        int dst_y0 = 0;
        int sy_rem = 0;
        int yy = 0;
        int dy_rem = m_dstHeight;
        while (yy < m_srcHeight)
           {
            if (sy_rem == 0)
                sy_rem = m_srcHeight;
            int yd = dy_rem < sy_rem ? dy_rem : sy_rem;
            int xx = 0;
            int dst_x0 = 0;
            int dx_rem = m_dstWidth;
            int sx_rem = m_srcWidth;
            // The horizontal extent is found only once, on the first source row, because the loop
            // stops as soon as SRC_W is set.
            while (b[SRC_W] == -1 && xx < m_srcWidth)
               {
                if (dx_rem == 0)
                    dx_rem = m_dstWidth;
                int xd = dx_rem < sx_rem ? dx_rem : sx_rem;
                dx_rem -= xd;
                if (dx_rem == 0)
                    xx++;
                sx_rem -= xd;
                if (sx_rem == 0)   {
                    // The destination column that has just finished is the first to reach source
                    // column x, so its recorded start becomes the region start.
                    if (b[SRC_X] == -1 && xx >= x)   {
                        b[SRC_X] = src_x0;
                        b[SRC_W] = m_srcWidth - src_x0;
                        }

                    dst_x0++;
                    sx_rem = m_srcWidth;
                    if (b[SRC_X] == -1)   {
                        b[SX_REM] = dx_rem;
                        b[DX_REM] = sx_rem;
                        b[DST_X] = dst_x0;
                        b[DST_W] = m_dstWidth - dst_x0;
                        src_x0 = xx;
                        }
                    else if (xx > maxX)   {
                        b[SRC_W] = xx - b[SRC_X];
                        b[DST_W] = dst_x0 - b[DST_X];
                        break;
                        }
                    }
                }
            sy_rem -= yd;
            if (sy_rem == 0)   {
                if (b[SRC_Y] == -1 && yy >= y)   {
                    b[SRC_Y] = src_y0;
                    b[DST_Y] = dst_y0;
                    }
                if (b[SRC_Y] != -1 && yy >= maxY)   {
                    b[SRC_H] = yy + 1 - b[SRC_Y];
                    b[DST_H] = dst_y0 + 1 - b[DST_Y];
                    break;
                    }

                // Several destination rows can finish inside one source row when enlarging, so the
                // counter advances once per row that fits.
                do  {
                    dst_y0++;
                    dy_rem -= yd;
                    } while (dy_rem >= yd && yd == m_srcHeight);
                // Until the region starts, the state is stored at which the next destination row
                // begins.
                if (b[SRC_Y] == -1)   {
                    b[SY_REM] = dy_rem == 0 ? m_dstHeight : dy_rem;
                    src_y0 = dy_rem == 0 ? yy + 1 : yy;
                    b[DY_REM] = sy_rem;
                    }
                }
            else
                dy_rem -= yd;
            if (dy_rem == 0)   {
                dy_rem = m_dstHeight;
                yy++;
                }
            }

        m_bounds = b;
        return b;
        }

    /**
     * Nearest-neighbour bounds: the destination rows and columns whose sampled source pixel lies
     * inside the rectangle. With maps {1, 3, 5}, y=0,h=1 leaves DST_Y at -1, so nothing is
     * forwarded, while y=0,h=2 gives DST_Y 0 and DST_H 1.
     */
    private
    int[] getBounds(int x, int y, int w, int h, boolean fast) {
        int dst_x = -1;
        int dst_y = -1;
        int dst_w = -1;
        int dst_h = -1;
        int src_x = -1;
        int src_y = -1;
        int src_w = -1;
        int src_h = -1;

        int dx_rem = -1;
        int dy_rem = -1;
        int sx_rem = -1;
        int sy_rem = -1;

        int[] b = { src_x, src_y, src_w, src_h, dst_x, dst_y, dst_w, dst_h,
                            sy_rem, dx_rem, sx_rem, dy_rem, x, y, w, h
                  };

        int dstBot = y + h;
        int dstRight = x + w;
        int rows = 0;
        int cols = 0;

        if (m_srcRows == null)
            calcMaps();

        for (int yy = 0; (rows = m_srcRows[yy]) < dstBot; yy++)   {
            int xx;
            for (xx = 0; (cols = m_srcCols[xx]) < dstRight; xx++)   {
                // SRC_W only acts as a flag here: after the first counted row the columns are
                // known, so later rows leave the column loop at once.
                if (b[SRC_W] != -1)   {
                    xx++;
                    break;
                    }
                else if (b[DST_X] != -1)
                    b[DST_W]++;
                else if (cols >= x)   {
                    b[DST_X] = xx;
                    b[DST_W] = 1;
                    }
                }
            if (xx != 0)   {
                b[SRC_W]++;
                if (b[DST_Y] != -1)
                    b[DST_H]++;
                else if (rows >= y)   {
                    b[DST_Y] = yy;
                    b[DST_H] = 1;
                    }
                }
            }
        m_bounds = b;
        return b;
        }

    public
    Rectangle getBounds(Rectangle b) {
        return getBounds(b.x, b.y, b.width, b.height);
        }

    public
    Rectangle getBounds(int x, int y, int w, int h) {
        Rectangle b = null;
        // Null means forwarding unscaled: when the scale is pending or unset, when the sizes
        // match, for single-pixel deliveries, and while the source width is still zero.
        if (!m_needScale && m_scale != null && (m_srcWidth != m_dstWidth
                                    || m_srcHeight != m_dstHeight)
                                    && !(w == 1 && h == 1) && m_srcWidth != 0)   {
            b = new Rectangle();
            if (equalBounds(x, y, w, h))   {
                b.x = m_bounds[DST_X];
                b.y = m_bounds[DST_Y];
                b.width = m_bounds[DST_W];
                b.height = m_bounds[DST_H];
                }
            else   {
                // The overload chosen matches the fill path, since each stores the layout its fill
                // method reads in m_bounds.
                int[] d = m_smooth ? getBounds(x, y, w, h, m_srcWidth)
                                   : getBounds(x, y, w, h, false);
                b.x = d[DST_X];
                b.y = d[DST_Y];
                b.width = d[DST_W];
                b.height = d[DST_H];
                }
            }
        return b;
        }
    }
