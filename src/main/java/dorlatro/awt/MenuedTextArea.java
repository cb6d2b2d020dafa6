package dorlatro.awt;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import dorlatro.Strings;

/**
 * A TextArea with a pop-up Menu and optional word wrap.
 * <p>
 * It is flexible with respect to what kind of Menu pop-up
 * it generates, and it can take an arbitrary parent and delegate
 * any MenuItem selection to the parent.
 */
public class MenuedTextArea extends TextArea implements
            MouseListener,
            ActionListener,
            ItemListener,
            ComponentListener,
            KeyListener {

  /**
   * Self defined Menu on/off switch.
   */
  public boolean menuEnabled = true;

  /**
   * Container/parent of this TextArea.
   * Mouse, item, key and action events are delegated to the parent.
   */
  private Component m_parent = null;

  /**
   * Dimension information.
   */
  private int m_rows;
  private int m_columns;

  /**
   * Select-all item.
   */
  private MenuItem m_select = new MenuItem( Strings.SELECT_ALL );

  /**
   * Invert selection item.
   */
  private MenuItem m_invert = new MenuItem( Strings.INVERT_SELECTION );
  
  /**
   * Popup menu for this TextArea.
   */
  private PopupMenu m_menu = new PopupMenu();
  
  /**
   * Last selection (used to popup menu).
   */
  private int m_lastStart = 0;
  private int m_lastEnd = 0;
  
  /**
   * Whether we should be word wrapping at all.
   */
  private boolean m_wordWrap = false;

  /**
   * Byte mark for word wrap.
   */
  private byte[] m_wordWrapDelimit = { (byte) 0xa0, (byte) '\n' };

  /**
   * Delimiter string for word wrap: a no-break space and a newline, whatever the platform charset.
   */
  private String m_wordWrapDelimiter = new String( m_wordWrapDelimit, java.nio.charset.StandardCharsets.ISO_8859_1 );

  /**
   * Utilities for string manipulations.
   */
  FontUtilities m_utils = null;

  /**
   * Get the text in this Text Area, optionally with word wrap removed.
   */
  public String getText( boolean strip ) {
    // With strip set, word-wrap delimiters are removed from the text; otherwise the text is
    // returned as displayed, delimiters included.
    if (strip){
      return removeWordWrap( super.getText() );
    } else
    return getText();
  }

  /**
   * Returns whether we have an active selection.
   */
  public boolean haveSelection() {
    // Equal start and end means only a caret, with no text selected.
    if (getSelectionStart() == getSelectionEnd()) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Needed for ComponentListener.
   */
  public void componentShown(ComponentEvent event) {
    // placeholder
  }

  /**
   * Replaces a range of text, extending the range over a directly
   * following newline.
   */
  public void replaceRange(String str, int start, int end) {
    // The whole text is read as displayed, so start and end are positions in the wrapped text.
    String oldString = getText();
    // Replacing everything goes through setText, which re-wraps through append; a partial replace
    // re-wraps afterwards through keyReleased.
    if (start == 0 && end == oldString.length()) { // replace all text
      setText(str);
    }
    else {
      if (end < oldString.length()) {
        // The one-character look-ahead tests the character at end. Example: for "ab\ncd",
        // replacing 0..2 sees "ab\n", so the newline is replaced too (end becomes 3).
        String lookAhead = oldString.substring(start, end + 1);
        if (lookAhead.endsWith("\n")) {
          end++;
        }
      }
      super.replaceRange(str, start, end);
      // keyReleased never reads its event, so null is accepted; it re-wraps the text and keeps the
      // caret near its place.
      keyReleased(null);
    }
  }

  /**
   * Select nothing.
   */
  public void selectNone() {
    // Collapses the selection at the recorded start; select() then records start and end as equal.
    select(m_lastStart, m_lastStart);
  }
  
  /**
   * Make sure we have a sane rendering.
   */
  public synchronized void componentResized(ComponentEvent event) {
    // Wrap points depend on the pixel width, so a resize strips the old delimiters and wraps
    // again.
    if (m_wordWrap) {
      // Re-render the text.
      setText( getText( true ) );
    }
  }

  /**
   * Needed for ComponentListener.
   */
  public void componentHidden(ComponentEvent event) {
    // placeholder
  }

  /**
   * Handle mouse release, sniff out popup menu click and
   * selections.
   */
  public void mouseReleased(MouseEvent event) {

    // Handle the mouse-popup on this text area
    if (event.isPopupTrigger()) {

      // Consume the event to prevent propagation to the parent Container
      mousePopupTrigger(event);
      // Consumed only after mousePopupTrigger, because that method shows the menu only if the
      // event is still unconsumed; consuming earlier would hide the menu.
      event.consume();
    }

    // Record any selected state.
    getSelections();

  }

  /**
   * Get self-defined CheckboxItem or generic ItemEvents.
   */
  public void itemStateChanged(ItemEvent event) {

    // Pass to delegate.
    if (m_parent != null) {
      // A parent that does not implement ItemListener gets no item events; they are dropped.
      if ( m_parent instanceof ItemListener ) {
        ((ItemListener)m_parent).itemStateChanged(event);
      }
    }

  }

  /**
   * Needed for KeyListener.
   */
  public void keyPressed(KeyEvent event) {

    // Pass along one KeyEvent each.
    if (m_parent != null) {
      // Only keyPressed is passed on; keyReleased is kept for re-wrapping and keyTyped does
      // nothing.
      if ( m_parent instanceof KeyListener ) {
        ((KeyListener)m_parent).keyPressed(event);
      }
    }

  }

  /**
   * Records the selection after setting its end.
   */
  public void setSelectionEnd(int end){
    // This override and the other select overrides keep m_lastStart and m_lastEnd current, so the
    // popup can restore the selection.
    super.setSelectionEnd(end);
    getSelections();
  }

  /**
   * Records the selection after selecting.
   */
  public void select(int start, int end) {
    super.select(start, end);
    getSelections();
  }

  /**
   * Strip out word wrapping from String.
   */
  private String removeWordWrap( String source ) {

    // Empty source gives an empty result. Example: "ab" + delimiter + "cd" gives "abcd".
    String dest = new String("");
    int pos = 0;
    int index;

    while ( pos < source.length() ) {

      index = source.indexOf( m_wordWrapDelimiter, pos );
      if ( index == -1 ) {
        dest = dest.concat( source.substring( pos, source.length() ) );
        break;
      }
      dest = dest.concat( source.substring( pos, index ) );

      // Steps over the delimiter, assuming m_wordWrapDelimiter is exactly two characters long. A
      // delimiter at the very end stops the loop with nothing left to copy.
      pos = index + 2; // skip past the delimiter
    }

    return dest;
  }

  /**
   * Needed for MouseListener
   */
  public void mouseClicked(MouseEvent event) {
    // placeholder
  }

  /**
   * Needed for MouseListener
   */
  public void mouseEntered(MouseEvent event) {
    // placeholder
  }

  /**
   * Needed for MouseListener
   */
  public void mouseExited(MouseEvent event) {
    // placeholder
  }

  /**
   * Handle this TextArea's menu items.
   */
  public void actionPerformed(ActionEvent event) {

      if ( event.getSource() == m_select ) {
        selectAll();
      } else if ( event.getSource() == m_invert ) {
        // Invert works as a toggle: any selection becomes none, and no selection becomes all.
        if (haveSelection()) {
          selectNone();
        }
        else {
          selectAll();
        }
      } else {

        // Pass to delegate.
        if (m_parent != null) {
          // Items that are neither select nor invert, including submenu items, go to a parent that
          // implements ActionListener.
          if ( m_parent instanceof ActionListener ) {
            ((ActionListener)m_parent).actionPerformed(event);
          }
        }
      }

  }

  /**
   * Restore the last selection, notify the parent and show the popup menu.
   */
  private void mousePopupTrigger(MouseEvent event) {

    // With the menu off (the constructor got a null item array), the popup trigger does nothing at
    // all, and the parent is not told either.
    if (menuEnabled) {

      // Keep the selection that existed before the click.
      select(m_lastStart, m_lastEnd);

      // Pass to delegate.
      if (m_parent != null) {
        // The parent sees the event before the menu is shown and can suppress the menu by
        // consuming it.
        if ( m_parent instanceof MouseListener ) {
          ((MouseListener)m_parent).mouseReleased(event);
        }
      }

      Component component = event.getComponent();
      int x = event.getX();
      int y = event.getY();

      // The delegate may have consumed the event.
      if (!event.isConsumed()) {
        // The menu position is relative to the component that received the event.
        m_menu.show(component, x, y);
      }
    }
  }

  /**
   * Register as listener for the given items, adding them to the menu
   * if requested; null items become separators.
   */
  private void addMenuItems( Menu menu, MenuItem[] items, boolean addToMenu ) {
    // Null entries become separators only when items are being added; a null entry in a
    // listen-only pass is skipped.
    for (int i = 0; i < items.length; i++) {
      if (items[i] == null) {
        if (addToMenu) {
          menu.addSeparator();
        }
      }
      else {
        if (addToMenu) {
          menu.add( items[i] );
        }
        // Menu is a subclass of MenuItem, so the Menu test must come before the plain MenuItem
        // test. A submenu is walked with addToMenu false, so only its items get listeners and
        // nothing is added to the menu twice.
        if (items[i] instanceof CheckboxMenuItem) {
          ((CheckboxMenuItem)items[i]).addItemListener( this );
        }
        else if (items[i] instanceof Menu) {
          // Only listen to the submenu's items.
          addMenuItems( menu, getMenuItems( (Menu)items[i] ), false );
        }
        else if (items[i] instanceof MenuItem) {
          items[i].addActionListener( this );
        }
      }
    }
  }

  /**
   * Get the selected text without word wrap, or null if nothing is selected.
   */
  public String getSelectedText() {
    // Selection indices refer to the wrapped display, so the delimiters are removed after the
    // substring is taken. Returns null instead of "" when nothing is selected.
    int start = getSelectionStart();
    int end = getSelectionEnd();
    if (end > start) {
      return removeWordWrap( getText().substring( start, end ) );
    }
    return null;
  }
  
  /**
   * Needed for KeyListener.
   */
  public void keyTyped(KeyEvent event) {
    // placeholder
  }

  /**
   * Needed for KeyListener.
   */
  public void keyReleased(KeyEvent event) {

    // Rebuilds the display from the stripped content, and calls setText only when the result
    // differs from what is shown.
    if ( m_wordWrap ) {

      // Compare existing content with re-rendered content.
      String currentDisplay = getText( false ); // as displayed
      String currentContent = getText( true ); // strip word wrap
      String newDisplay = addWordWrap( currentContent ); // add word wrap

      // Only act if I have to: the expensive way...
      if ( !currentDisplay.equals( newDisplay ) ) {

        // Save current end location.
        int cursor = getCaretPosition();
        boolean atEnd;
        // The caret is clamped to the display length before it is used as an index.
        if ( cursor > currentDisplay.length() ) {
          cursor = currentDisplay.length();
        }
        // A caret at the very end stays at the end after re-wrapping, without searching.
        atEnd = (cursor == currentDisplay.length());

        // Save current location of cursor character.
        if ( cursor > 0 ) {
          // The caret is tracked by the character just before it.
          cursor--;
        }
        // Reached only with a non-empty display, because an empty display re-wraps to itself. The
        // clamp and decrement above keep cursor within 0..length-1.
        char cursorChar = currentDisplay.charAt( cursor );

        // Render my content.
        setText( currentContent );

        // Find where this character went to in newDisplay and set that location.
        while ( !atEnd && ( cursor < newDisplay.length() ) ) {
          // Wrapping only inserts delimiters, so the character can only have moved forward; the
          // scan goes to its first later occurrence. Example: 'x' at 10 shifted by a two-char
          // delimiter is found at 12, so the caret goes to 13.
          if ( newDisplay.charAt( cursor ) == cursorChar ) {
            // Scroll down one character.
            cursor++;
            break;
          }
          cursor++;
        }

        // Set the cursor.
        setCaretPosition( atEnd ? newDisplay.length() : cursor );
      }
    }
  }

  /**
   * Shows the popup menu on a popup trigger.
   */
  public void mousePressed(MouseEvent event) {

    // Handle the mouse-popup on this text area
    if (event.isPopupTrigger()) {
      // Popup triggers come on press on some platforms and on release on others, so both handlers
      // check.
      mousePopupTrigger(event);
    }

  }

  /**
   * Constructor that adds the selection items to the menu.
   */
  public MenuedTextArea(
      Component parent,
      int rows,
      int columns,
      MenuItem[] menu,
      Color foreground,
      Color background) {

      // Redirected constructor.
      this(parent, rows, columns, menu, foreground, background, true);
  }

  /**
   * Unused mouse motion handler.
   */
  public void mouseMoved(MouseEvent event) {
    // placeholder
  }

  /**
   * Fully specified constructor.
   */
  public MenuedTextArea(
      Component parent,
      int rows,
      int columns,
      MenuItem[] menu,
      Color foreground,
      Color background,
      boolean addSelectionItems) {

    // Parent container
    m_parent = parent;

    // Save dimension information.
    m_rows = rows;
    m_columns = columns;

    // Color mangling.
    setBackground(background);
    setForeground(foreground);

    // Add menu items
    if (menu == null) {
      // A null item array means no popup menu is attached and popups are off.
      menuEnabled = false;
    }
    else {
      
      // Add the menu items.
      menuEnabled = true;
      // Caller items come first; the select and invert items follow after a separator.
      addMenuItems( m_menu, menu, true );

      // Add the selection (All, Invert) items.
      if ( addSelectionItems ) {
        // separator
        m_menu.addSeparator();
        m_menu.add( m_select );
        m_menu.add( m_invert );
        m_select.addActionListener( this );
        m_invert.addActionListener( this );
      }

      // Add the menu to the TextArea.
      add(m_menu);
    }
    
    // Add self as listener to self.
    addKeyListener(this);
    // The component listens to itself so it can re-wrap on key release and resize and handle
    // popups.
    addMouseListener(this);
    addComponentListener(this);

  }

  /**
   * Records the selection after setting its start.
   */
  public void setSelectionStart(int start) {
    super.setSelectionStart(start);
    getSelections();
  }

  /**
   * Adds word wrap delimiters to the document.
   */
  private String addWordWrap( String document ) {

      // Empty input returns at once, so FontUtilities is never built just for an empty string.
      if (document.length() == 0) {
        return document;
      }

      // Build font utilities if need be.
      if ( m_utils == null ){
        m_utils =
          new FontUtilities( getFont() );
      }

      int pixelWidth = getSize().width;
      // 25 pixels of padding are taken off only when the width is over 25. Example: 300 wide wraps
      // at 275; 20 wide wraps at 20.
      if ( pixelWidth > 25 ){
        pixelWidth = pixelWidth - 25;  // padding for the control
      }

      String[] newDocument =
        m_utils.parseString(
          document,
          m_wordWrapDelimiter,
          pixelWidth, // pixel width of container
          true,
          true,
          false,
          true
        );

      // Only the first element of the parse result is used as the wrapped text.
      return newDocument[ 0 ];
  }

  /**
   * Get the menu items associated with  parameter menu.
   */
  private MenuItem[] getMenuItems( Menu menu ) {
    // The returned array has the items in menu order; an empty menu gives an empty array.
    MenuItem[] items = new MenuItem[menu.getItemCount()];
    for (int i = 0; i < menu.getItemCount(); i++) {
      items[i] = menu.getItem(i);
    }
    return items;
  }

  /**
   * Records the selection after selecting everything.
   */
  public void selectAll() {
    super.selectAll();
    getSelections();
  }

  /**
   * Records the selection.
   */
  private void getSelections(){

    m_lastStart = getSelectionStart();
    m_lastEnd = getSelectionEnd();
  }

  /**
   * Needed for Object
   */
  protected void finalize() throws Throwable {
    // placeholder
  }

  /**
   * Minimum size from the column count.
   */
  public Dimension getMinimumSize() {
    // 10 pixels per column at a fixed height of 20. Example: 40 columns gives 400x20.
    int width = m_columns * 10;
    int height = 20;
    return (new Dimension(width, height));
  }

  /**
   * Preferred size from the row and column counts.
   */
  public Dimension getPreferredSize() {
    int width = m_columns * 10;
    // 20 pixels per row. Example: 40 columns and 5 rows gives 400x100.
    int height = m_rows * 20;
    return (new Dimension(width, height));
  }

  /**
   * Needed for ComponentListener
   */
  public void componentMoved(ComponentEvent event) {
    // placeholder
  }

  /**
   * Override append() to get word wrap functionality
   */
  public synchronized void append(String str) {

    // With wrap on, the appended string is wrapped by itself, not together with the last line
    // already shown. Because setText clears and then appends, all wrapping of new text passes
    // through here.
    if (!m_wordWrap) {

      // Regular append operation; not aware of word wrap
      super.append(str);

    }
    else {

      // Word Wrap override of regular append()
      String tempStr = addWordWrap(str);

      // Optimize if possible
      if (tempStr.length() == str.length()) {

        // No wrapping occurring; no need to word wrap
        super.append(tempStr);
      }
      else {

        // Parts of string length differ; some wrapping occurred
        insert(tempStr, super.getText().length());
      }
    }
  }

  /**
   * Get self text.
   */
  public String getText() {
    return (super.getText());
  }

  /**
   * Set self text.
   */
  public void setText(String str) {

    // Clear existing text
    super.setText("");

    // Append the new text
    append(str);
  }

  /**
   * Turn us on or off.
   */
  public void enableWordWrap( boolean enabled ){
    // Stripping works whatever the flag is, so turning wrap off removes the delimiters, and
    // turning it on re-wraps through setText.
    m_wordWrap = enabled;
    setText( getText( true ) ); // render
  }
}
