package dorlatro.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import dorlatro.utilities.Utilities;

public class ListCanvas
    extends Canvas
    implements AdjustmentListener, MouseListener, KeyListener,
               ComponentListener, Runnable
{

    private CustomList    m_parent;
    private Thread        m_thread;
    private Toolkit       m_tools;
    private FontUtilities m_utils;
    private Font          m_font;
    private Font          m_boldFont;
    private Font          m_italicFont;
    private FontMetrics   m_metrics;
    private long          m_last;
    private int           m_lastClicked = -1;
    private boolean       m_useFrames;
    private boolean       m_winList;
    private boolean       m_mouseNotification;
    private boolean       m_title;
    private boolean       m_multi;
    private boolean       m_first = true;
    private int           m_images;
    private int           m_lines;
    private int           m_maxWidth  = 999;
    private int           m_height    = 14;
    private int           m_width;
    private int           m_iWidth;
    private int           m_yHeight   = 0;
    private int           m_vHeight;
    private Rectangle     m_current   = null;
    private boolean       m_hScroll   = true;
    private Dimension     m_size;
    private boolean       m_vertical;
    private boolean       m_horizontal;
    private boolean       m_resizing;
    private boolean       m_paint;
    private Scrollbar     m_vList     = new Scrollbar(Scrollbar.VERTICAL);
    private Scrollbar     m_hList     = new Scrollbar(Scrollbar.HORIZONTAL);
    private Vector        m_list      = new Vector();


    public void componentShown(ComponentEvent evt) {}


    public void componentResized(ComponentEvent evt)
    {
        Rectangle current = getMyBounds();
        // With horizontal scrolling disabled, widening the canvas relays out the list. The first
        // resize only records the bounds.
        if(!m_hScroll && current.width != 0)
        {
            if(m_current == null)
                m_current = current;
            if(current.width > m_current.width)
                adjustList(current.width);
        }
        m_current = current;
        // add or remove the scroll bars if the new size needs it
        needScrollBars();
    } // componentResized()


    private int getItemAt(Point point)
    {
        int        index = -1;
        int        height = m_height + 1;
        int        start  = getVisibleIndex();
        // When scrolled with a title, hit testing starts one row down, so a click on the pinned
        // title returns -1. Points exactly on a row boundary also match no row.
        int        y      = start > 0 && m_title ? height : 0;

        for(int i = start; i < m_list.size(); i++, y += height)
            if(point.y > y && point.y < (y + height))
            {
                index = i;
                break;
            }
        return index;
    } // getItemAt()


    public void mouseReleased(MouseEvent evt)
    {
        int index;

        // Platforms differ on whether press or release is the popup trigger, so both handlers
        // forward it.
        if(evt.isPopupTrigger())
            // the popup trigger is passed on to the parent with the parent as
            // the event source
            m_parent.mouseReleased(new
                MouseEvent(m_parent, evt.getID(), evt.getWhen(),
                evt.getModifiers(), evt.getX(), evt.getY(), evt.getClickCount(),
                evt.isPopupTrigger()));
        else if((index = getItemAt(evt.getPoint())) != -1)
            setSelection(index, null, evt);
    } // mouseReleased()


    public void keyPressed(KeyEvent evt)
    {
        if(evt.getKeyCode() == KeyEvent.VK_UP ||
           evt.getKeyCode() == KeyEvent.VK_DOWN)
        {
            // getSelection returns the list size when nothing is selected. With 5 items and no
            // selection, UP selects item 4 and DOWN falls outside the list and does nothing.
            int index = getSelection(0);
            Rectangle current = getMyBounds();

            if(evt.getKeyCode() == KeyEvent.VK_UP)
                --index;
            else
                ++index;
            if(index >= 0 && index < m_list.size())
            {
                int height = m_height + 1;
                // This counts the rows that fit, less the pinned title when scrolled and less one
                // when the vertical bar is shown. Only then is the view scrolled by one row.
                int visCount = current.height/height;
                int value = getVisibleIndex();

                if(m_title && value > 0)
                    --visCount;
                if(m_vertical)
                    --visCount;
                // scroll by one row when the new selection leaves the view
                if(index < value)
                    m_vList.setValue(m_vList.getValue() - height);
                else if(index > value + visCount)
                    m_vList.setValue(m_vList.getValue() + height);
                setSelection(index, null, evt);
            }
        }
    } // keyPressed()


    /**
     * getItemAt, this method will find an item either by its index or, when
     * the index is -1, by the display name that came with it
     */
    public ListItem getItemAt(int i, String s)
    {
        return getItemAt(i, s, false);
    } // getItemAt()


    public ListItem getItemAt(int i, String s, boolean last)
    {
        int j;

        // A name is found with indexOf on a new ListItem, so matching depends on ListItem.equals.
        // An explicit index is not range checked, and elementAt throws when it is outside the
        // list.
        if(i == -1)
            j = last ? m_list.lastIndexOf(new ListItem(s)) :
                m_list.indexOf(new ListItem(s));
        else
            j  = i;
        if(j  == -1)
            return null;
        return (ListItem)m_list.elementAt(j);
    } // getItemAt()


    /**
     * setItemAt, this will directly replace a ListItem in the list.
     */
    public void setItemAt(int index, ListItem item)
    {
        if(index == -1)
            index = m_list.indexOf(item);
        if(index != -1)
            m_list.setElementAt(item, index);
    } // setItemAt()


    public void enableHorizontalScrollbar(boolean b)
    {
        m_hScroll = b;
    } // enableHorizontalScrollbar()


    public int getItemCount()
    {
        return m_list.size();
    } // getItemCount()


    public void mouseExited(MouseEvent evt) {}


    /**
     * Object.wait takes milliseconds and releases this object's monitor. That lets the
     * synchronized paint and drawListItem run during the blink pause. An interrupt or a notify
     * ends the wait early, and any exception is ignored.
     */
    public synchronized void msWait(int sec)
    {
        try
        {
            wait(sec);
        }
        catch(Exception exc)
        {}
    } // msWait()


    public boolean setBlinkingAt(int index, String s, boolean blinking)
    {
        ListItem item;
        boolean old = false;

        // The previous blinking state is returned, and false when no item matches.
        if((item = getItemAt(index, s)) != null)
        {
            old = item.blinking;
            item.blinking = blinking;
            if(blinking && m_thread == null)
            {
                // the blinking is drawn by a background thread
                m_thread = new Thread(this);
                m_thread.start();
            }
        }
        return old;
    } // setBlinkingAt()


    private void scrollVisible(int index)
    {
        int size;
        int last;

        // Without a vertical bar, everything already fits.
        if(m_vertical)
        {
            size = getSize().height / (m_height + 1);
            // This scrolls so the index becomes the last visible row. With 150 pixels and 15 pixel
            // rows, last is 9, so index 12 gives a value of 45.
            if((last = size - 1) > 0 && index > last)
                m_vList.setValue((index - last) * (m_height + 1));

        }
    } // scrollVisible()


    public void remove(int index, String s)
    {
        ListItem item;

        if(index == -1)
            index = m_list.indexOf(new ListItem(s));
        if(index != -1)
        {
            item = (ListItem)m_list.elementAt(index);
            m_list.removeElementAt(index);
            // The maximum is rescanned only if this item's last column ended exactly at it.
            updateMaxWidth(item.maxWidth[item.display.length - 1]);
            listAdjusted(true);
        }
    } // remove()


    /**
     * setImageAt, add or change the image at the index by the object or string
     * passed in.
     */
    public void setImageAt(int index, String s, int at, Image image)
    {
        ListItem item = null;
        int      size;

        if(image != null)
            item = getItemAt(index, s);
        if(item != null)
        {
            size = item.images.size();
            // The image vector grows so that slot "at" exists, and the new slots are null. Only
            // the first m_images slots are drawn.
            if(at >= size || size == 0)
                item.images.setSize(at + 1);
            item.images.setElementAt(image, at);
            listAdjusted(false);
        }
    } // setImageAt()


    private void drawListItem(int index)
    {
        if(m_tools != null)
            drawListItem(getGraphics(), getVisibleIndex(), index, false);
    } // drawListItem()


    private synchronized void drawListItem(Graphics draw, int start,
                                           int index, boolean bg)
    {
        ListItem   item;
        Rectangle  current;
        int        offset;
        int        x;
        int        y;
        int        scroll;

        try
        {
            if(draw != null)
            {
                offset = 0;
                item = (ListItem)m_list.elementAt(index);
                // With bg true this is part of a paint pass: the caller has set the clip, and only
                // selected rows get their background filled. With bg false the row is clipped and
                // cleared before it is redrawn.
                if(item.title || index >= start)
                {
                    scroll = m_horizontal ? m_hList.getValue() : 0;
                    if(scroll > 0)
                    {
                        m_hList.getUnitIncrement();
                        // Items whose last column ends at or before the horizontal scroll offset
                        // have nothing visible.
                        if(item.maxWidth[item.display.length - 1] <= scroll){
                               return;
                           }
                    }
                    current = getMyBounds();
                    if(!bg)
                        draw.setClip(current.x, current.y, current.width,
                            current.height);
                    // Title rows are always drawn at the top. For other rows, with start 2, index
                    // 4 and m_height 14, y is 2 * 15 + 1 = 31, and with a pinned title it becomes
                    // 46.
                    y = item.title ? 1 : ((index - start) * (m_height + 1)) + 1;
                    if(m_title && !item.title && start > 0)
                        y += (m_height + 1);
                    if(item.selected || !bg)
                    {
                        draw.setColor(item.selected ? item.selectBackground :
                                      getBackground());
                        draw.fillRect(current.x, y, current.width, m_height);
                    }
                    draw.setColor(item.blinking ? item.getBlinkColor() :
                        item.selected ? item.selectForeground : item.color);
                    x = current.x;

                    for(int i = 0; i < m_images; i++, x += m_iWidth)
                        if(x >= scroll)
                        {
                            draw.drawImage((Image)item.images.elementAt(i),
                                current.x, y, this);
                            current.x += m_iWidth;
                        }
                    offset = y + m_metrics.getAscent();
                    // set the correct font before starting
                    if(item.bold)
                        draw.setFont(m_boldFont);
                    else if(item.italic)
                        draw.setFont(m_italicFont);
                    else
                        draw.setFont(m_font);
                    if(scroll == 0)
                    {
                        for(int i = 0; i < item.display.length; i++)
                            draw.drawString(item.display[i],
                                            item.displayTabs[i], offset);
                    }
                    else
                        for(int i = 0; i < item.display.length; i++)
                            if(scroll <= item.maxWidth[i])
                                if(scroll < item.displayTabs[i])
                                    draw.drawString(item.display[i],
                                        item.displayTabs[i] - scroll, offset);
                                else
                                {
                                    x = m_utils.charOffset(
                                        item.display[i].getBytes(),
                                        item.maxWidth[i] - scroll, false);
                                    draw.drawBytes(item.display[i].getBytes(), x,
                                        item.display[i].length() - x, current.x,
                                        offset);
                                }
                }
            }
        }
        catch(Exception exc)
        {
            // Any failure while drawing a row is handed to the exception handler and does not
            // reach the caller.
            Utilities.exceptionHandler(exc);
        }
    } // drawListItem()


    /**
     * setColorAt, this method adds or changes the color of the text at the
     * at given index.  Again, the color is that which the text would appear in
     * when the line is not selected.  When the index is -1 the item is found
     * by its name, searching from the end of the list if last is true.
     *
     * @return    The result of the item's setColor, or null if the item was
     *            not found.
     */
    public Color setColorAt(int index, String s, Color color, boolean last)
    {
        Color old = null;
        ListItem item;

        if((item = getItemAt(index, s, last)) != null)
        {
            old = item.setColor(color);
            listAdjusted(false);
        }
        return old;
    } // setColorAt()


    public void keyTyped(KeyEvent evt) {}


    public void mouseMoved(MouseEvent evt) {}


    public void removeAllElements()
    {
        m_list.removeAllElements();
        listAdjusted(true);
    } // removeAllElements()


    public Image getScaledImage(String key)
    {
        Image image = null;

        // The image is scaled to one image slot.
        if(m_tools != null)
            if((image = FontUtilities.getImage(key)) != null)
                image = image.getScaledInstance(m_iWidth, m_height, 0);
        return image;
    } // getScaledImage()


    /**
     * setFont, on the simplest level, this will set the font for the list and
     * adjust the sizing based on the number of image slots as well as the
     * setting of the Frame variable.  If it is being used within a Frame, then
     * this will take care of adjusting any other sizing variables so that this
     * whole object will adjust itself and its bars.  With a single setting like
     * this, if you adjust the font, it should resize to fit it.
     */
    public void setFont(Font font)
    {
        super.setFont(font);
        // Fonts, metrics and FontUtilities exist only in frame mode. Without them, widths fall
        // back to character counts and getScaledImage returns null.
        if(m_useFrames)
        {
            m_font = font;
            m_boldFont = new Font(m_font.getName(), Font.BOLD,
                                  m_font.getSize());
            m_italicFont = new Font(m_font.getName(), Font.ITALIC,
                                    m_font.getSize());
            m_tools = Toolkit.getDefaultToolkit();
            m_utils = new FontUtilities(m_font);
            m_metrics = m_tools.getFontMetrics(m_font);
            m_height = m_metrics.getHeight();
            // the list is always at least as wide as "minimum" plus the
            // image slots
            m_maxWidth = m_utils.stringWidth("minimum") + (m_images * m_iWidth);
        }
        m_width = 7;
        // Image slots are square, one row high.
        m_iWidth = m_height;
        // This is the preferred height for m_lines rows.
        m_vHeight = m_lines * (m_height + 1);
        m_vList.setUnitIncrement(m_height + 1);
        m_hList.setUnitIncrement(m_width);
    } // setFont


    public void keyReleased(KeyEvent evt) {}


    private void selectionChanged(int index)
    {
        // The else belongs to the inner if. A win-style list reports an item event, and only for a
        // single selection. Any other list reports an action event. Nothing is reported when mouse
        // notification is set.
        if(!m_mouseNotification)
            if(!m_winList)
            m_parent.actionPerformed(new ActionEvent(m_parent, index,
                                                    "SelectionChanged"));
        else if(!m_multi && haveSelection())
            m_parent.itemStateChanged(new ItemEvent(m_parent,
                ItemEvent.ITEM_STATE_CHANGED, getItemAt(getSelection(0), null),
                                                    ItemEvent.SELECTED));
    } // selectionChanged()


    private boolean updateMaxWidth(int width, boolean force)
    {
        if(force || width > m_maxWidth)
        {
            m_maxWidth = width;
            m_hList.setMaximum(m_maxWidth);
            return true;
        }
        return false;
    } // updateMaxWidth()


    /**
     * updateMaxWidth, as long as width is -1 or == to current max, then this
     *                 will search through the list and update the max to its
     *                 current largest, this is useful if an item that was that
     *                 largest has been removed or its text changed....
     *
     * @return boolean true if the max was recalculated, and false if it was
     *         not.
     */
    private boolean updateMaxWidth(int width)
    {
        // A rescan happens only when the lost width was the current maximum, or when -1 is passed.
        // It uses the end of each item's last column, and an empty list leaves the maximum at 0.
        if(width != -1 && width != m_maxWidth)
            return false;
        m_maxWidth = 0;
        for(int i = 0; i < m_list.size(); i++)
        {
            ListItem item = (ListItem)m_list.elementAt(i);
            updateMaxWidth(item.maxWidth[item.display.length - 1], false);
        }
        return true;
    } // updateMaxWidth()


    public void selectAll()
    {
        selectAll(true);
    } // selectAll()


    public void selectAll(boolean selected)
    {
        ListItem item;

        // Only selectable items change. The parent is notified with -1 after select all and with 0
        // after an invert.
        for(int i = 0; i < m_list.size(); i++)
        {
            item = (ListItem)m_list.elementAt(i);
            if(item.selectable)
                item.selected = selected;
        }
        listAdjusted(false);
        selectionChanged(-1);
    } // selectAll()


    public void invertSelection()
    {
        ListItem item;

        for(int i = 0; i < m_list.size(); i++)
        {
            item = (ListItem)m_list.elementAt(i);
            if(item.selectable)
                item.selected = !item.selected;
        }
        listAdjusted(false);
        selectionChanged(0);
    } // invertSelection()


    /**
     * setSelection, this method allows you to set the selection of any
     * listitem associated with this canvas, by index or, when the index is
     * -1, by name.  The parent is notified of the change.
     */
    public void setSelection(int index, String s)
    {
        setSelection(index, s, null);
    } // setSelection()


    private void setSelection(int index, String s, InputEvent evt)
    {
        ListItem item;

        if(index == -1)
            index = m_list.indexOf(new ListItem(s));
        // An index that is out of range or not found changes nothing, but the parent is still
        // notified with it.
        if(index >= 0 && index < m_list.size())
        {
            item = (ListItem)m_list.elementAt(index);
            if(item.selectable)
            {
                if(!m_multi)
                    selectOne(index, item, true);
                else
                    if(!m_winList) // just a checkbox now
                    item.selected = !item.selected;
                else
                    winSelection(index, item, evt);
                drawListItem(index);
            }
        }
        selectionChanged(index);
    } // setSelection()


    /**
     * getSelection, returns index of a selected item, given the "from" index.
     *               This method works like an iterator in that it can be used
     *               to cycle through all selections at and after the "from"
     *               index
     *
     * @return the index of the next selected item, or the list size if there
     *         is none
     */
    private int getSelection(int from)
    {
        for(int i = from > 0 ? from : 0; i < m_list.size(); i++)
            if(((ListItem)m_list.elementAt(i)).selectable &&
               ((ListItem)m_list.elementAt(i)).selected)
            {
                return i;
            }
        return m_list.size();
    } // getSelection()


    public Rectangle getMyBounds()
    {
        Rectangle bounds = super.getBounds();

        // The 2 pixel inset leaves room for the border drawn in paint.
        return new Rectangle(bounds.x + 2, bounds.y + 2, bounds.width - 4,
                             bounds.height - 4);
    } // getMyBounds()


    public void run()
    {
        boolean blink;

        while(m_thread != null)
        {
            blink = false;
            for(int i = 0; i < m_list.size(); i++)
            {
                if(((ListItem)m_list.elementAt(i)).blinking)
                {
                    blink = true;
                    if(isShowing())
                        drawListItem(i);
                }
            }
            // The 555 ms interval is also the window mouseClicked allows for two single clicks.
            // When no item blinks any more, the loop ends.
            if(blink)
                // I need to wait for the interval I use for blinking
                msWait(555);
            else 
                break;
        }
        listAdjusted(false);
        // Clearing the thread lets setBlinkingAt start a new one the next time an item blinks.
        m_thread = null;
    } // run()


    public void setForeground(Color color)
    {
        super.setForeground(color);
    } // setForeground()


    public boolean haveSelection()
    {
        for(int i = 0; i < m_list.size(); i++)
            if(((ListItem)m_list.elementAt(i)).selectable &&
               ((ListItem)m_list.elementAt(i)).selected)
            {
                return true;
            }
        return false;
    } // haveSelection()


    public void componentHidden(ComponentEvent evt) {}


    public void add(int index, ListItem item, boolean bg)
    {
        String[] str;

        if(index == -1)
            index = m_list.size();
        // this will reset the display positions for the text
        if(item.displayTabs[0] == 2 && m_images != 0)
            item.displayTabs[0] = m_images * m_iWidth + m_width;
        if(item.title)
            m_title = true;
        item.maxWidth = new int[item.display.length];
        // The character count stands in for a width when no FontUtilities exists. In that case the
        // other columns keep a width of 0.
        item.maxWidth[0] = item.displayTabs[0] + item.display[0].length();
        // text that would run into the next tab column gets truncated
        for(int i = 0; i < item.display.length && m_utils != null; i++)
        {
            item.maxWidth[i] = item.displayTabs[i] +
                m_utils.stringWidth(item.display[i]);
            if(item.displayTabs.length > i + 1 &&
               item.maxWidth[i] >= item.displayTabs[i + 1] - m_width)
            {
                // Text reaching within m_width of the next tab is cut to fit with "...". With tabs
                // 20 and 120 and m_width 7, it gets 93 pixels.
                str = m_utils.parseString(item.display[i], "...",
                    item.displayTabs[i + 1] - item.displayTabs[i] - m_width,
                    false, true, false);
                item.display[i] = str[0];
                item.maxWidth[i] = item.displayTabs[i] +
                          m_utils.stringWidth(item.display[i]);
            }
        }
        // This is forced on an empty list, so the first item replaces the "minimum" width set in
        // setFont. Only the end of the last column is compared here.
        updateMaxWidth(item.maxWidth[item.display.length - 1],
                       m_list.size() == 0);
        m_list.insertElementAt(item, index);
        // list yHeight has changed
        listAdjusted(true, bg);
    } // add()


    /**
     * Each row is m_height + 1 pixels tall, and this counts the rows whose top lies above the
     * scroll value. With m_height 14 and a value of 30, two rows are skipped and this returns 2.
     * When a title is shown and the list is scrolled, it returns 3 instead, because the title
     * stays pinned in the top slot.
     */
    private int getVisibleIndex()
    {
        int row = 0;
        int y = 0;
        int height = m_height + 1;
        int value = m_vertical ? m_vList.getValue() : 0;

        while(row < m_list.size() && y < value)
        {
            row++;
            y += height;
        }
        return m_title && row > 0 ? row + 1 : row;
    } // getVisibleIndex()


    public boolean imageUpdate(Image img, int infoflags,
                               int x, int y, int width, int height)
    {
        // repaint once an image has been completely loaded
        if((infoflags & ALLBITS) == ALLBITS)
            listAdjusted(false);
        // Returning true keeps the image updates coming.
        return true;
    } // imageUpdate()


    public void mouseEntered(MouseEvent evt) {}


    public String setDisplayAt(int index, String old, String s)
    {
        ListItem item;
        String   str = null;
        int      max;
        boolean  changed;

        if((item = getItemAt(index, old)) != null)
        {
            max = item.maxWidth[0];
            str = item.display[0];
            item.display[0] = s;
            item.maxWidth[0] = item.displayTabs[0] + (m_utils == null ?
                               item.display[0].length() :
                               m_utils.stringWidth(item.display[0]));
            // Only the first column is replaced. The maximum is rescanned if the old text defined
            // it and raised if the new text is wider, and either change rechecks the scroll bars.
            changed = updateMaxWidth(max);
            listAdjusted(updateMaxWidth(item.maxWidth[0], false) || changed);
        }
        return str;
    } // setDisplayAt()


    /**
     * adjustList, this is the method that should be called to update the list
     *             when the canvas has been resized.
     */
    private void adjustList(int maximum)
    {
        adjustList(maximum, false);
    } // adjustList()


    private void adjustList(int maximum, boolean force)
    {
        listAdjusted(force);
    } // adjustList()


    public void winList(boolean b)
    {
        m_winList = b;
    } // winList()


    private void winSelection(int index, ListItem item, InputEvent evt)
    {
        // Without an event, or with control held down, the item is toggled instead.
        if(evt != null && !evt.isControlDown())
        {
            // shift selects the range up to the neighbouring selections
            if(evt.isShiftDown() && haveSelection())
            {
                int high = -1;
                int low = -1;
                int[] list = getSelections();

                // The list is ascending, so low ends as the closest selection before index and
                // high as the last selection after it. With selections 1, 3 and 8 and a shift
                // click on 5, rows 3 to 8 become selected.
                for(int i = 0; i < list.length; i++)
                    if(list[i] < index)

                        low = list[i];

                    else if(list[i] > index)
                        high = list[i];
                selectAll(false);
                item.selected = true;
                if(low == -1)
                    low = index;
                if(high == -1)
                    high = index;
                for(int i = low; i <= high; i++)
                    if(((ListItem)m_list.elementAt(i)).selectable)
                        ((ListItem)m_list.elementAt(i)).selected = true;
                listAdjusted(false);
                return;
            }
            // otherwise only this item gets selected
            selectOne(index, item, false);
        }
        else
        {
            // do a toggle when there is no evt, or with the control down
            item.selected = !item.selected;
            if(evt == null)
                scrollVisible(index);
        }
    } // winSelection()


    public void adjustmentValueChanged(AdjustmentEvent evt)
    {
        listAdjusted(false);
    } // adjustmentValueChanged()


    public void mouseClicked(MouseEvent me)
    {
        ListItem   item;
        boolean    clear = true;
        boolean    fire;
        int        index;

        if(m_winList && m_multi && (index = getItemAt(me.getPoint())) != -1)
        {
            item = (ListItem)m_list.elementAt(index);
            fire = me.getClickCount() == item.clickCount;
            // an item expecting a double click also accepts two single clicks
            // on it within the blink interval
            if(!fire && item.clickCount == 2 && me.getClickCount() == 1)
            {
                // No click is pending. This one is remembered and kept past the clearing below, so
                // that a second single click can complete it.
                if(m_last == 0 && m_lastClicked == -1)
                {
                    m_last = System.currentTimeMillis();
                    m_lastClicked = index;
                    clear = false;
                }
                else
                    fire = m_lastClicked == index &&
                           System.currentTimeMillis() - m_last <= 555;
            }
            if(fire)
                m_parent.actionPerformed(new ActionEvent(m_parent,
                    ActionEvent.ACTION_PERFORMED,
                    getItemAt(index, null).name));

        }
        // Any click that did not start a pending pair resets it, including clicks in other modes
        // or outside any row.
        if(clear)
        {
            m_lastClicked = -1;
            m_last = 0;
        }
    } // mouseClicked()


    public void mousePressed(MouseEvent evt)
    {
        if(evt.isPopupTrigger())
            m_parent.mouseReleased(new
                MouseEvent(m_parent, evt.getID(), evt.getWhen(),
                evt.getModifiers(), evt.getX(), evt.getY(), evt.getClickCount(),
                evt.isPopupTrigger()));
    } // mousePressed


    public void setBackground(Color color)
    {
        super.setBackground(color);
    } // setBackground()


    public synchronized void paint(Graphics draw)
    {
        int  start;
        Rectangle display;
        Color orgColor;

        try
        {
            // A paint that arrives during resizing is only remembered, and resizing(false)
            // repaints it.
            if(m_resizing)
                m_paint = true;
            else if(isShowing())
            {
                display = getMyBounds();
                orgColor = draw.getColor();
                draw.setColor(Color.gray);
                draw.drawRect(display.x - 2, display.y - 2, display.width + 3,
                              display.height + 3);
                draw.setColor(Color.lightGray);
                draw.drawLine(display.x - 1, display.y + display.height,
                              display.x + display.width, display.y + display.height);
                draw.drawLine(display.x + display.width, display.y - 1,
                              display.x + display.width, display.y + display.height);
                draw.setColor(new Color(224, 224, 224));
                draw.drawLine(display.x - 2, display.y + display.height + 1,
                              display.x + display.width + 2,
                              display.y + display.height + 1);
                draw.drawLine(display.x + display.width + 1, display.y - 2,
                              display.x + display.width + 1,
                              display.y + display.height + 2);
                draw.setColor(Color.black);
                draw.drawLine(display.x - 1, display.y - 1,
                              display.x + display.width - 1, display.y - 1);
                draw.drawLine(display.x - 1, display.y - 1,
                              display.x - 1, display.y + display.height - 1);
                draw.setColor(orgColor);
                draw.setClip(display.x, display.y, display.width, display.height);
                if(m_title)
                    drawListItem(draw, 0, 0, true);
                start = getVisibleIndex();
                for(int i = start; i < m_list.size(); i++)
                {
                    drawListItem(draw, start, i, true);
                }
                // Focus is requested once, on the first visible paint.
                if(m_first)
                {
                    m_first = false;
                    requestFocus();
                }
            }
        }
        catch(Exception exc)
        {
            Utilities.exceptionHandler(exc);
        }
    } // paint()


    private void listAdjusted(boolean resized)
    {
        listAdjusted(resized, true);
    } // listAdjusted()


    /**
     * listAdjusted, called any time something has happened that made a
     *               graphical difference to the list.  When the size of the
     *               list changed, the scroll bars are checked too.
     */
    private void listAdjusted(boolean newSize, boolean bg)
    {
        if(newSize)
        {
            // With 10 items and m_height 14, the content height is 150.
            m_yHeight = m_list.size() * (m_height + 1);
            m_vList.setMaximum(m_yHeight);
            needScrollBars();
        }
        // repaint only when asked to
        if(isShowing())
            if(bg)
                repaint();
    } // listAdjusted();


    /**
     * setImageCount, sets the number of image slots in front of each item
     *                and moves the text of every item past them.
     */
    public void setImageCount(int size)
    {
        ListItem item;

        m_images = size;
        for(int i = 0; i < m_list.size(); i++)
        {
            item = (ListItem)m_list.elementAt(i);
            item.displayTabs[0] = m_images * m_iWidth + m_width;
            item.maxWidth[0] = item.displayTabs[0] + (m_utils == null ?
                               item.display[0].length() :
                               m_utils.stringWidth(item.display[0]));
        }
        updateMaxWidth(-1);// this will make the change I need to check for max
        listAdjusted(true);
    } // setImageCount()


    public ListCanvas(CustomList parent, int lines, int count,
                      Color background, boolean multiSelect, boolean frame,
                      boolean notification)
    {
        m_parent = parent;
        m_useFrames = frame;
        m_lines = lines;
        m_images = count;
        m_multi = multiSelect;
        m_mouseNotification = notification;
        setBackground(background);
        m_vList.addAdjustmentListener(this);
        m_vList.setBackground(background);
        m_hList.addAdjustmentListener(this);
        m_hList.setBackground(background);
        // m_lines and m_images must be set before this call, because setFont sizes from them.
        setFont(new Font("Dialog", Font.PLAIN, 14));
        addComponentListener(this);
        addMouseListener(this);
        // Arrow-key navigation is only wired up in single selection mode.
        if(!m_multi)
            addKeyListener(this);
    } // ListCanvas constructor


    private void selectOne(int index, ListItem item, boolean scroll)
    {
        selectAll(false);
        item.selected = true;
        if(scroll)
            scrollVisible(index);
    } // selectOne()


    private boolean needScrollBars()
    {
        boolean change = false;
        boolean vertical;
        boolean horizontal;
        Rectangle disp;


        // this checks to see if this even can be showing on the screen, or if
        // it is currently sized to be able to.....
        disp = getMyBounds();
        // A zero size means the canvas has not been laid out yet, so the bars are left alone.
        if(disp.width != 0 || disp.height != 0)
        {
            vertical = m_vertical;
            horizontal = m_horizontal;
            if(m_vertical && m_yHeight <= disp.height)
                m_vertical = false;
            else if(!m_vertical && m_yHeight > disp.height)
            {
                // A bar that is newly shown starts scrolled to the top or left.
                m_vList.setValue(0);
                m_vertical = true;
            }
            if(m_horizontal && m_maxWidth <= disp.width)
                m_horizontal = false;
            else if(!m_horizontal && m_maxWidth > disp.width)
            {
                m_hList.setValue(0);
                m_horizontal = true;
            }
            if(m_vertical)
            {
                m_vList.setVisibleAmount(disp.height);
                m_vList.setBlockIncrement(disp.height);
            }
            if(m_horizontal)
            {
                m_hList.setVisibleAmount(disp.width);
                m_hList.setBlockIncrement(disp.width);
            }
            // With horizontal scrolling disabled, the bar is never shown and the list is relaid to
            // the current width instead.
            if(!m_hScroll && m_horizontal)
            {
                m_horizontal = false;
                if(isShowing())
                    adjustList(disp.width);
            }
            // The parent is only called when a bar actually appears or disappears.
            if(m_vertical != vertical || m_horizontal != horizontal)
            {
                // if any of the bars needed to be added or removed, then
                // we do it here; a bar that is not needed is passed as null
                m_parent.addScrollBars(m_vertical ? m_vList : null,
                                       m_horizontal ? m_hList : null);
                change = true;
            }
        }
        return change;
    } // needScrollBars()


    public void resizing(boolean resize)
    {
        m_resizing = resize;
        if(!m_resizing)
        {
            // repaint if a paint was skipped while resizing
            if(m_paint)
                repaint();
            m_paint = false;
        }
    } // resizing()


    public int[] getSelections()
    {
        int   count = 0;
        int[] list = new int[m_list.size()];

        for(int i = 0; i < m_list.size(); i++)
        {
            // The loop variable is reassigned to the next selected index, and the i++ then resumes
            // the search after it. The result holds only the selected indexes, and an empty list
            // gives a zero-length array.
            i = getSelection(i);
            if(i < m_list.size())
                list[count++] = i;
        }
        if(count != m_list.size())
        {
            int[] temp = new int[count];

            System.arraycopy(list, 0, temp, 0, temp.length);
            list = temp;
        }
        return list;
    } // getSelections()


    protected void finalize() throws Throwable {}


    /**
     * (Overrides java.awt.Canvas public method to return the current minimum
     *
     * @return    Dimension The mimimum size....
     */
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    } // getMinimumSize()


    /**
     * (Overrides java.awt.Canvas public method to return the current preferred
     * size of the display area
     *
     * @return Dimension preferred size
     */
    public Dimension getPreferredSize()
    {
        // A size fixed through setMinimumSize or setPreferredSize takes precedence over the
        // computed one.
        if(m_size != null)
            return m_size;
        return new Dimension(m_maxWidth, m_vHeight);
    } // getPreferredSize()


    /**
     * overrides the java.awt.Component method to set a mimimum size for this
     * Canvas
     */
    public void setMinimumSize(Dimension size)
    {
        m_size = new Dimension(size.width, size.height);
    } // setMinimumSize()


    public void componentMoved(ComponentEvent evt) {}


    /**
     * setPreferredSize, this method fixes the preferred size to the current
     * size, making sure it is at least 1 by 1.
     */
    public void setPreferredSize()
    {
        m_size = getSize();
        // The fixed size is at least 1 by 1, even before layout.
        if(m_size.width <= 0)
            m_size.width = 1;
        if(m_size.height <= 0)
            m_size.height = 1;
    } // setPreferredSize()
} // ListCanvas class
