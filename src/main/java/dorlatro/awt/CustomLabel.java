/*
 * A Label that paints its own text so it can add bold, italic and underline to the current
 * graphics font, driven by the style bits passed to the constructor.
 */
package dorlatro.awt;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;

public class CustomLabel extends Label
{
    /**
     * 8 is a bit distinct from Font.BOLD (1) and Font.ITALIC (2), so the three flags can be OR'ed
     * into one style value.
     */
    public  static final int UNDERLINE  = 8;
    private              int m_style;

    public void paint(Graphics g)
    {
        g.setColor(getBackground());

        // Only the clip area is cleared to the background, which covers the whole label on a full
        // repaint.
        Rectangle rect = g.getClipBounds();

        g.fillRect(rect.x, rect.y, rect.width, rect.height);
        g.setColor(getForeground());

        Font        font     = g.getFont();
        int         style    = font.getStyle();

        if ((m_style & Font.BOLD) == Font.BOLD)
            style |= Font.BOLD;
        
        if ((m_style & Font.ITALIC) == Font.ITALIC)
            style |= Font.ITALIC;
        
        // A new Font is built only when the style flags add bits the current font lacks.
        if (style != font.getStyle())
            g.setFont(new Font(font.getName(), style, font.getSize()));

        FontMetrics fontmetrics = g.getFontMetrics();
        // The baseline sits at 2 plus the font's maximum ascent and descent, leaving room for the
        // whole text height below the top edge.
        int         x2          = fontmetrics.getLeading() + 2,
                    y2          = 2 + fontmetrics.getMaxAscent() + fontmetrics.getMaxDescent();

        String  text    = getText();
        
        g.drawString(text, x2, y2);

        if ((m_style & UNDERLINE) == UNDERLINE)
            g.drawLine(x2, y2 + 2, fontmetrics.stringWidth(text), y2 + 2);
    }

    public CustomLabel(String string, int style)
    {
        super(string);
        m_style = style;
    }

    protected void finalize() throws Throwable
    {
    }

}
