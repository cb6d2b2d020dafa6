/*
 * Draws a horizontal bar chart on an AWT canvas: callers add captioned items, each with a value
 * and a colour, then change values by index, and each change repaints. paint walks the items in
 * order and drawBar places each one from the layout type (caption above, below or in front of the
 * bar), the fixed insets and the chart maximum. add also tracks the widest caption and a reserved
 * width for the value label, which drawBar and getPreferredSize use to size the bar area.
 */
package dorlatro.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Vector;

import dorlatro.utilities.Utilities;

public class Chart extends Canvas
{
    /**
     * Layout types set where the caption sits: BOTTOM below the bar, FRONT to its left with bars
     * starting after the widest caption, TOP above it.
     */
    public  static final int BOTTOM         = 0;
    public  static final int FRONT          = 1;
    public  static final int TOP            = 2;

    private        int      m_type          = TOP;
    private        boolean  m_scaleHeight   = true;
    private        boolean  m_percentDisplay;
    private        Color    m_background    = Color.black,
                            m_foreground    = Color.white;
    private        Color[]  m_arrColors     = {Color.green, Color.red, Color.yellow, Color.magenta, Color.orange, Color.cyan, Color.pink,
                                               Color.lightGray, Color.blue, Color.white};
    private        Vector   m_Items         = new Vector();
    private        Font     m_font          = new Font("Dialog", Font.PLAIN, 15);
    private  final int      m_inset         = 5,
                            m_barHeight     = 15,
                            m_fontHeight    = 16;

    private        int      m_maximum, m_minimum,
                            m_maxValueWidth, m_maxCaptionWidth;

    /**
     * When true, bar height is shared out of the canvas height; when false, every bar is
     * m_barHeight pixels tall.
     */
    public void scaleHeight(boolean scale)
    {
        m_scaleHeight = scale;
    }
    
    public void paint(Graphics graphics)
    {
        Rectangle rect = getBounds();
        
        for (int loop = 0; loop < m_Items.size(); loop++)
            drawBar(graphics, loop, rect);
    }

    public int add(String caption)
    {
        return add(caption, 0);
    }
    
    public int add(String caption, int value)
    {
        // Colours cycle through the palette by item count, so with ten entries the eleventh item
        // (size 10) gets 10 % 10 = 0, green.
        return add(caption, value, m_arrColors[m_Items.size() % m_arrColors.length]);
    }

    public int add(String caption, int value, Color color)
    {
        FontMetrics FontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(m_font);

        int width           = FontMetrics.stringWidth(caption);

        if (width > m_maxCaptionWidth)
            m_maxCaptionWidth = width;
        // The value-label width comes from one fixed sample string and is kept until resetChart
        // sets it back to zero.
        if (m_maxValueWidth == 0)
            m_maxValueWidth = FontMetrics.stringWidth("(555)");
        
        m_Items.addElement(new BarData(caption, value, color));
        
        // The returned index is the handle for adjustValue and updateValue.
        return m_Items.size() - 1;
    }
    
    public Chart(int minimum, int maximum)
    {   this(minimum, maximum, TOP);
    }

    public Chart(int minimum, int maximum, int type)
    {
        setBackground(m_background);

        m_type          = type;
        m_minimum       = minimum;
        // A maximum of zero or less becomes 1, so the bar-width division in drawBar never divides
        // by zero.
        m_maximum       = maximum <= 0 ? 1: maximum;
    }

    protected void finalize() throws Throwable
    {
    }

    /**
     * Clearing both widths lets the next add measure them again; nothing is repainted until a
     * later call.
     */
    public void resetChart()
    {
        m_Items.removeAllElements();
        m_maxValueWidth = m_maxCaptionWidth = 0;
    }

    public void adjustValue(int index, int value)
    {
        // An index with no item throws inside the try and is ignored, but the chart is still
        // repainted.
        try     {   ((BarData) m_Items.elementAt(index)).adjustValue(value);}
        catch (Exception e){}

        repaint();
    }

    public void updateValue(int index, int value)
    {
        try     {   ((BarData) m_Items.elementAt(index)).updateValue(value);}
        catch (Exception e){}

        repaint();
    }

    public void repaintChart()
    {
        repaint();
    }

    /**
     * Minimum equals preferred, so layouts are not told the chart may shrink below its natural
     * size.
     */
    public Dimension getMinimumSize()
    {   return getPreferredSize();
    }

    private void drawBar(Graphics g, int index, Rectangle rect)
    {
        // A failure while drawing one bar goes to Utilities.exceptionHandler, and paint goes on
        // with the next bar.
        try
        {   BarData barData  = (BarData) m_Items.elementAt(index);
            int     x1, height, xCaption, yCaption, y, fullWidth, lineHeight;

            // space taken by each bar besides the bar itself
            if (m_type == TOP)
                lineHeight = m_inset + m_fontHeight + m_inset;
            else
            if (m_type == BOTTOM)
                lineHeight = m_inset + m_fontHeight;
            else
                lineHeight = m_inset;

            // Example for TOP, where lineHeight is 5 + 16 + 5 = 26: a canvas 200 high with 3 items
            // gives (200 - 10 - 78) / 3 = 37 pixels per bar.
            height = !m_scaleHeight? m_barHeight: (rect.height - 2 * m_inset
                   - m_Items.size() * lineHeight) / m_Items.size();
            
            x1      = m_type != FRONT ? m_inset: m_inset + m_maxCaptionWidth + m_inset;
            // Continuing the example, index 2 starts at 5 + 2 * (26 + 37) = 131, and TOP then adds
            // 16 for the caption row, giving 147.
            y       = index == 0 ? m_inset: m_inset + (index * (lineHeight + height));

            if (m_type == TOP) y += m_fontHeight;

            xCaption = m_type == FRONT ? m_inset: x1;
            yCaption = m_type == FRONT ? y + m_fontHeight + (height / 2)
                     : m_type == TOP   ? y
                     : y + height + m_fontHeight + m_inset;
            // The bar frame stops short of the right edge by the reserved value-label width, where
            // the value text is drawn.
            fullWidth = rect.width - x1 - m_inset - m_maxValueWidth;
            g.setColor(m_foreground);
            g.draw3DRect(x1, y + m_inset, fullWidth, height, true);
            g.setColor(barData.getColor());
            g.setFont(m_font);
            g.drawString(barData.getCaption(), xCaption, yCaption);
            // The fill is fullWidth scaled by value over maximum, multiplied before dividing to
            // keep integer precision: a 300-wide frame, value 25 and maximum 100 give 75 pixels.
            g.fill3DRect(x1, y + m_inset, fullWidth * barData.getValue(m_maximum) / m_maximum, height, true);
            
            // Percent mode changes only the label text; the bar is still scaled against m_maximum.
            if (m_percentDisplay)
                g.drawString(barData.getValue() + "%", x1 + m_inset + fullWidth, yCaption);
            else
                g.drawString("(" + barData.getValue() + ")", x1 + m_inset + fullWidth, yCaption);
        }
        catch (Exception ex)
        {   Utilities.exceptionHandler(ex);
        }
    }

    /**
     * Width gives the bar area at least 200 pixels, widened to the widest caption; an empty chart
     * is sized as one item. Example: two items and a value width of 40 give 5 + 200 + 5 + 40 = 250
     * by 5 + 2 * (5 + 16 + 5 + 15) + 5 = 92.
     */
    public Dimension getPreferredSize()
    {   int items = m_Items.size();

        if (items < 1)
            items = 1;

        int width = m_inset + 200 + m_inset + m_maxValueWidth;

        if (m_maxCaptionWidth > 200)
            width = m_inset + m_maxCaptionWidth + m_inset + m_maxValueWidth;

        return new Dimension(width, m_inset + items * (m_inset + m_fontHeight + m_inset + m_barHeight) + m_inset);
    }

    /**
     * Takes effect on the next paint; no repaint is requested here.
     */
    public void setType(int type)
    {
        m_type = type;
    }

    public void percentDisplay(boolean percent)
    {
        m_percentDisplay = percent;
    }
}
