/*
 * Wraps a ListCanvas in a GridBag panel, forwarding list operations to it, and adds a menu with
 * the caller's items followed by Select All and Invert Selection. Menu events reach this panel as
 * listener: it handles its own two items and passes anything else to one parent component, when
 * that parent implements the matching listener interface. Without a menu title the menu is a
 * pop-up attached to the panel and shown on mouse release; with a title it is a plain Menu that
 * callers fetch through getMenu. Only one parent is kept, so a later addActionListener or
 * addItemListener replaces the earlier one.
 */
package dorlatro.awt;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import dorlatro.Strings;

public class CustomList extends Panel implements MouseListener, ActionListener, ItemListener, ItemSelectable
{
    /**
     * If true, mouseReleased shows the list's pop-up menu unless the parent consumed the event
     */
    public     boolean              menuEnabled     = false;
    /**
     * Shared by every addScrollBars call, which changes its fields in place each time.
     */
    private    GridBagConstraints   m_gbc           = new GridBagConstraints();
    private    MenuItem             m_select        = new MenuItem  (Strings.SELECT_ALL),
                                    m_invert       = new MenuItem  (Strings.INVERT_SELECTION);
    /**
     * The single target for forwarded action, item and mouse events; null means events other than
     * the two built-in commands are dropped.
     */
    private    Component            m_parent        = null;
    private    ListCanvas           m_list          = null;
    private    Menu                 m_menu;

    public CustomList(int width, boolean scrollbars)
    {   this(null, width, 0, null, null, Color.white, scrollbars, true);
    }

    public CustomList(Component parent, int width, int height, MenuItem[] menuItems, boolean scrollbars)
    {   this(parent, width, height, null, menuItems, Color.white, scrollbars, true);
    }

    public CustomList(Component parent, int width, int height, String menuTitle, MenuItem[] menuItems, Color background, boolean scrollbars, boolean drawSeparators)
    {
        m_parent = parent;
        
        setLayout(new GridBagLayout());

        m_gbc.fill = GridBagConstraints.BOTH;
    
        // The two built-in selection commands are enabled only when the list is built with
        // scrollbars.
        m_select.setEnabled(scrollbars);
        m_invert.setEnabled(scrollbars);

        // The last argument is true only when the menu is a pop-up and menu items were given.
        m_list = new ListCanvas(this, width, height, background, scrollbars, drawSeparators, menuTitle == null && menuItems != null);
        setBackground(background);

        // The starting layout holds just the list, filling the whole panel.
        addScrollBars(null, null);

        if (menuTitle != null)
        {   m_menu = new Menu(menuTitle);
        }
        else
        {   menuEnabled = true;
            // This true value is overwritten by setMenu below, which leaves it true only when
            // menuItems is non-null.
            m_menu = new PopupMenu();

            add((PopupMenu) m_menu);
        }

        setMenu(menuItems);
    }

    public void resizing(boolean lock)  { m_list.resizing(lock);        }
    /**
     * Assumes at least one selection, since it reads index 0 of the selection array, and returns
     * the item's first display string.
     */
    public String getSelectedItem()     { return m_list.getItemAt(m_list.getSelections()[0], null).display[0]; }
    
    public void actionPerformed(ActionEvent e)
    {
        if      (e.getSource() == m_select) { m_list.selectAll();           }
        else if (e.getSource() == m_invert) { m_list.invertSelection();     }
        else if (m_parent instanceof ActionListener)
                                            { ((ActionListener) m_parent).actionPerformed(e); }
    }

    /**
     * Rebuilds the panel's children. With no scrollbars the list takes every remaining cell; the
     * first scrollbar goes to the list's right without horizontal stretch and the second below it
     * without vertical stretch.
     */
    public void               addScrollBars(Scrollbar horiz, Scrollbar vert)
    { setVisible(false); removeAll();
        
        GridBagConstraints gbc = m_gbc;

        gbc.weighty     = 1.0;
        gbc.weightx     = 1.0;
        gbc.gridwidth   = horiz == null ? GridBagConstraints.REMAINDER: GridBagConstraints.RELATIVE;
        gbc.gridheight  = vert  == null ? GridBagConstraints.REMAINDER: GridBagConstraints.RELATIVE;

        add(m_list, gbc);
        
        gbc.gridwidth   = GridBagConstraints.REMAINDER;
        gbc.weightx     = 0.0;
        gbc.weighty     = 1.0;
        
        if (horiz != null) add(horiz, gbc);
        
        gbc.gridheight  = GridBagConstraints.REMAINDER;
        gbc.weightx     = 1.0;
        gbc.weighty     = 0.0;
        
        if (vert != null)  add(vert, gbc);
        
        // Hiding during the rebuild keeps a half-built panel off screen; validate then lays out
        // the new children.
        setVisible(true); validate();
    }

    /**
     * Null entries become separators. Check-box items get the item listener and plain items the
     * action listener; the instanceof order matters because CheckboxMenuItem and Menu both extend
     * MenuItem. Submenu children are already inside their submenu, so the recursive call passes
     * false and only hooks listeners.
     */
    private    void addMenuItems(Menu menu, MenuItem[] items, boolean addItemsToMenu)
    {   for (int i = 0; i < items.length; i++)
            if (items[i] == null)
                { if (addItemsToMenu) menu.addSeparator();
                }
            else
                { if (addItemsToMenu) menu.add(items[i]);

                if (items[i] instanceof CheckboxMenuItem)
                    ((CheckboxMenuItem) items[i]).addItemListener(this);
                else
                if (items[i] instanceof Menu)
                    addMenuItems(menu, getMenuItems((Menu) items[i]), false);
                else
                if (items[i] instanceof MenuItem)
                    items[i].addActionListener(this);
                }
    }

    private    MenuItem[] getMenuItems(Menu menu)
    {   MenuItem[] items = new MenuItem[menu.getItemCount()];

        for (int i = 0; i < menu.getItemCount(); i++)
            items[i] = menu.getItem(i);

        return items;
    }

    public     void               add(String key)     { add(-1, new ListItem(key), true);             }
    public     void               add(int index, ListItem object){add(index, object, true);           }
    public     void               add(int index, ListItem object, boolean redraw){m_list.add(index, object, redraw);}
    /**
     * The listener must also be a Component, or the cast throws ClassCastException.
     */
    public     void               addActionListener(ActionListener l)
    {   m_parent = (Component) l;

        m_list.winList(true);
    }

    public     void               addItemListener(ItemListener l)
    {   m_parent = (Component) l;

        m_list.winList(true);
    }

    public     void               clearMenu()         { removeMenuItems(m_menu);      }
    public     void               enableHorizontalScrollbar(boolean enable) {m_list.enableHorizontalScrollbar(enable);}
    public     void               flush()             { m_list.repaint();             }
    protected  void               finalize()          throws Throwable{}
    public     Object[]           getSelectedObjects(){ return null; }
    public     Dimension          getMinimumSize()    { return getPreferredSize();    }
    public     ListItem           getItemAt(int i, String key){ return m_list.getItemAt(i, key, false);           }
    public     ListItem           getLastItemAt(int i, String key){ return m_list.getItemAt(i, key, true);        }
    public     int                getItemCount()      { return m_list.getItemCount(); }
    public     Dimension          getPreferredSize()  { return m_list.getPreferredSize();}
    public     Image              getScaledImage(String key){ return m_list.getScaledImage(key);}
    public     int[]              getSelections()     { return m_list.getSelections();}
    public     boolean            haveSelection()     { return m_list.haveSelection();  }
    public     void               itemStateChanged(ItemEvent e)
    {   if (m_parent instanceof ItemListener)
            ((ItemListener) m_parent).itemStateChanged(e);
    }
    public     void               mouseClicked(MouseEvent e)
    {
    }

    public     void               mouseEntered(MouseEvent e)
    {
    }

    public     void               mouseExited(MouseEvent e)
    {
    }

    public     void               mouseMoved(MouseEvent e)
    {
    }

    public     void               mousePressed(MouseEvent e)
    {
    }

    public     void               mouseReleased(MouseEvent e)
    {   if (menuEnabled)
        {   if (m_parent instanceof MouseListener) ((MouseListener) m_parent).mouseReleased(e);
            // Only a PopupMenu can be shown here, so a titled Menu is never popped up; the parent
            // sees the event first and can consume it to stop the menu.
            if (!e.isConsumed() && m_menu instanceof PopupMenu)((PopupMenu) m_menu).show(this, e.getX(), e.getY());
        }
    }

    public     void               removeAllElements() { m_list.removeAllElements(); }
    /**
     * Clears the parent whichever listener is passed, which also stops action and mouse
     * forwarding.
     */
    public     void               removeItemListener(ItemListener l)
    {   m_parent = null;
        m_list.winList(false);
    }

    /**
     * Unhooks this panel from every item, recursing into submenus, then empties only the top menu;
     * this keeps setMenu from registering the panel twice on the built-in items.
     */
    private    void               removeMenuItems(Menu m)
    {   for (int i = 0; i < m.getItemCount(); i++)
        {   MenuItem item = m.getItem(i);

            if (item != null)                   
                 if (item instanceof CheckboxMenuItem)
                      ((CheckboxMenuItem) item).removeItemListener(this);
                 else
                 if (item instanceof Menu    )
                              removeMenuItems((Menu) item);
                 else
                 if (item instanceof MenuItem)
                      item.removeActionListener(this);
        }
        
        m.removeAll();
    }

    public     void               remove(int index, String key){m_list.remove(index, key);}
    public     void               requestFocus()      { m_list.requestFocus();       }
    public     void               select(int i)       { m_list.setSelection(i, null);            }
    public     Menu               getMenu()           { return m_menu;               }
    public     void               setFont(Font font)  { m_list.setFont(font);        }
    public     void               selectAll(boolean selected){ m_list.selectAll(selected);      }
    /**
     * Colour goes to both the panel and the canvas, so any strip around the list matches it.
     */
    public     void               setBackground(Color color) { super.setBackground(color); m_list.setBackground(color); }
    public     void               setForeground(Color color) { super.setForeground(color); m_list.setForeground(color); }

    public     void               setImageAt(int index, String key, int image, Image im)
    {   m_list.setImageAt(index, key, image, im);
    }

    public     void               setImageCount(int count){  m_list.setImageCount(count);      }
    public     void               setItemAt(int index, ListItem s)
    {   m_list.setItemAt(index, s);
    }
    
    public     void               setSelection(int index, String key)
    {   m_list.setSelection(index, key);
    }

    public     Color              setColorAt(int index, String key, Color color)   {    return m_list.setColorAt(index, key, color, false); }
    public     Color              setLastColorAt(int index, String key, Color color){    return m_list.setColorAt(index, key, color, true);  }
    public     String             setDisplayAt(int index, String key, String value){     return m_list.setDisplayAt(index, key, value);       }
    public     boolean            setBlinkingAt(int index, String key, boolean blink){   return m_list.setBlinkingAt(index, key, blink);    }
    public     void               setMinimumSize(Dimension dim){m_list.setMinimumSize(dim);        }
    /**
     * A null array turns the menu off and leaves it empty; otherwise the caller's items come
     * first, then a separator and the two built-in commands.
     */
    public     void               setMenu(MenuItem[] menuItems)
    {   removeMenuItems(m_menu);
        
        if (menuItems == null)
            menuEnabled = false;
        else
        {   menuEnabled = true;
            addMenuItems(m_menu, menuItems, true);
            m_menu.addSeparator();
            m_menu.add(m_select);
            m_menu.add(m_invert);
            // Safe to add again because removeMenuItems above removed this listener from both
            // built-in items.
            m_select.addActionListener(this);
            m_invert.addActionListener(this);
        }
    }

    public     void               setPreferredSize()  { m_list.setPreferredSize();       }
}
