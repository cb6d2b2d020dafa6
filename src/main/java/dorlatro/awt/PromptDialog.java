package dorlatro.awt;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import dorlatro.PrivilegeManager;
import dorlatro.Strings;

/**
 * A pop-up prompt/response dialog window.
 */
public class PromptDialog implements
          ActionListener,
          java.awt.event.WindowListener,
          KeyListener,
          ComponentListener {

  /**
  * Button index and corresponding bit values.
  */
  private static final int YES = 1;
  private static final int NO = 2;
  private static final int YES_ALL = 4;
  private static final int OK = 8;
  private static final int CANCEL = 16;
  /**
  * Button combinations for a given prompt; the high bits identify the prompt type.
  */
  public static final int PROMPT_OK = 0x100 | OK;
  /**
   * The low 8 bits pick the buttons and the high bits tell prompt types apart. Example:
   * PROMPT_LOOP is 0x217, which gives 4 buttons; PROMPT_TEXT (0x418) and PROMPT_TEXT_AREA (0x618)
   * have the same buttons.
   */
  public static final int PROMPT_LOOP = 0x200 | YES_ALL | YES | NO | CANCEL;
  public static final int PROMPT_YES_NO = 0x300 | YES | NO;
  public static final int PROMPT_TEXT = 0x400 | OK | CANCEL;
  public static final int PROMPT_STATUS = 0x500 | CANCEL;
  public static final int PROMPT_TEXT_AREA = 0x600 | OK | CANCEL;
  /**
  * Response types.
  */
  public static final int CANCELED = 0x45;
  /**
   * Returned as Integer by getResponse for non-text prompts, next to YES (1) and 0.
   */
  public static final int RESPONSE_YES_ALL = 0x60;
  /**
  * The Dialog window and associated items.
  */
  private Dialog m_dialog;
  private Button[] m_button = new Button[5];
  private static final String m_buttonString[] = {Strings.YES,
      Strings.NO,
      Strings.YES_ALL,
      Strings.OK,
      Strings.CANCEL};
  /**
   * Button index n matches mask bit 1<<n (YES=1 ... CANCEL=16); addButtons and m_buttonString
   * depend on this order.
   */
  private static final int BUTTON_YES = 0;
  private static final int BUTTON_NO = 1;
  private static final int BUTTON_YES_ALL = 2;
  private static final int BUTTON_OK = 3;
  private static final int BUTTON_CANCEL = 4;
  private static final int BUTTONS = 5;
  /**
  * For status updates.
  */
  private java.awt.Label m_label;
  private int m_max;
  private int m_total;
  /**
  * Other.
  */
  private int m_type;
  /**
   * Starts at 0. OK and Enter leave it as it is and No sets 0, so those three cannot be told
   * apart.
   */
  private int m_response;
  private int m_position;
  private TextField m_text[];
  private TextArea m_textArea;
  private Chart m_chart;

  /**
  * Need for ComponentListener.
  */
  public void componentShown(ComponentEvent event) {
    // Place holder
  }

  /**
  * Need for ComponentListener.
  */
  public void componentResized(ComponentEvent event) {

    // Position text, if requested.
    if (m_text != null) {
      // m_position is set only for default text without selectAll. It is reset after one use, so
      // later resizes do not move the caret.
      if (m_position > 0) {
        m_text[0].setCaretPosition(m_position);
        m_position = 0;
      }
    }
  }

  /**
  * Need for ComponentListener.
  */
  public void componentHidden(ComponentEvent event) {
    // Place holder
  }

  /**
  * Need for KeyListener. Emulate hitting a button on hitting the ENTER key.
  */
  public void keyPressed(KeyEvent e) {

    // Only at the bottom of a column of text fields.
    if (e.getSource() == m_text[m_text.length - 1]) {
      // Enter in the last text field closes the dialog; m_response is not changed.
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        close();
      }
    }
    else if (m_text.length > 1) {

    // Column of text fields.
      for (int i = 0; i < m_text.length; i++) {
        // In other fields, any key press puts the next field's caret at position 0.
        if (e.getSource() == m_text[i]) {
          if (i != (m_text.length - 1)) { // not at the end
            m_text[i + 1].setCaretPosition(0);
          }
          break;
        }
      }
    }
  }

  /**
  * Need for WindowListener.
  */
  public void windowClosing(WindowEvent e) {

    // Closing the window counts as cancel, so isCanceled() returns true.
    m_response = CANCELED;
    close();
  }

  /**
  * Add a message item to the Dialog.
  */
  private void addText(Object defaultText,
      int width,
      GridBagConstraints g,
      boolean selectAll) {

    // Save insets to put back after text.
    g.insets = new Insets(8, 8, 0, 8);

    // A null or a String gives one field with that default; a String[] gives one labelled, empty
    // field per entry, and the strings become the labels.
    if ( defaultText == null ||
        (defaultText instanceof String) ) {

      /**
      * String case.
      */
      String text = (String) defaultText;
      m_text = new TextField[1];
      m_text[0] = new TextField(text, width);
      m_text[0].addKeyListener(this);
      m_dialog.add(m_text[0], g);
      // Caret handling only applies when there is default text.
      if (text != null) {

        // Cursor operations.
        if (selectAll) {
          m_text[0].selectAll();
        }
        else {
          m_position = text.length();
          m_text[0].addComponentListener(this);
        }
      }
    }
    else if ((defaultText instanceof String[])) {

      /**
      * String[] case.
      */
      String[] text = (String[]) defaultText;
      m_text = new TextField[text.length];
      Insets inset[] = new Insets[2];
      inset[0] =
        new Insets(8, 8, 0, 0);
      inset[1] =
        new Insets(8,
        2,
        0,
        8);
      for (int i = 0; i < text.length; i++) {
        m_text[i] = new TextField("", width);
        m_text[i].addKeyListener(this);
        g.insets = inset[0];
        g.gridwidth = GridBagConstraints.RELATIVE;
        m_dialog.add(new java.awt.Label(text[i]), g);
        g.insets = inset[1];
        g.gridwidth = GridBagConstraints.REMAINDER;
        m_dialog.add(m_text[i], g);
        // Rows after the first have a top inset of 4 instead of 8.
        if (i == 0) {
          inset[0] = new Insets(4, 8, 0, 0);
          inset[1] = new Insets(4,
            2,
            0,
            8);
        }
      }
    }

    // Put back the old insets.
    g.insets = new Insets(8, 8, 0, 8);
  }

  /**
  * Update the status Chart if any.
  */
  public void update(int i) {
    // Progress accumulates. m_chart exists only for PROMPT_STATUS, where m_max comes from the
    // constructor count.
    m_total =
      m_total + i;
    if (m_max == 0) {
      // A zero maximum is treated as 1 so the division cannot fail.
      m_max = 1;
    }
    // Above 1,000,000 the percentage is worked out in float, because 100 * m_total overflows int
    // once m_total passes about 21.4 million. Example: 250 of 1000 gives 25.
    if (m_max > 1000000) {
      m_chart.updateValue(0, (int) (100.0F * ( ((float) m_total) / ((float) m_max))));
    }
    else {
      m_chart.updateValue(0, 100 * m_total / m_max);
    }
  }

  /**
  * Process ActionEvents from my Button items directly.
  */
  public void actionPerformed(ActionEvent event) {

    // Figure out the button described by the ActionEvent.
    if (event.getSource() == m_button[BUTTON_YES]) {
      // OK is not matched here, yet every button still closes the dialog.
      m_response = YES;
    }
    else if (event.getSource() == m_button[BUTTON_NO]) {
      m_response = 0;
    }
    else if (event.getSource() == m_button[BUTTON_YES_ALL]) {
      m_response = RESPONSE_YES_ALL;
    }
    else if (event.getSource() == m_button[BUTTON_CANCEL]) {
      m_response = CANCELED;
    }

    // Close the Dialog window.
    close();
  }

  /**
  * Need for WindowListener.
  */
  public void windowOpened(WindowEvent e) {
    // Place holder
  }

  /**
  * Need for WindowListener.
  */
  public void windowDeiconified(WindowEvent e) {
    // Place holder
  }

  /**
  * Need for WindowListener.
  */
  public void windowActivated(WindowEvent e) {
    // Place holder
  }

  /**
  * Update the task if any.
  */
  public void update(String s) {
    // m_label holds the first message line, so the status task text replaces that line.
    m_label.setText("");
    m_label.setText(s);
    m_label.repaint();
  }

  /**
  * Count the number of buttons implied by the passed in int mask.
  */
  private int buttons(int i) {

    // Only the low 8 bits are counted, so the prompt-type bits are ignored. Example: 0x303 gives
    // 2.
    int bitCount = 0;
    int bit = 1;
    int index = 0;
    do {
      if ((i & bit) == bit) {

    // Our bit was set: increment count
        bitCount++;
      }
      index++;
      bit = bit << 1;
    } while (index < 8);
    return (bitCount);
  }

  /**
  * Add buttons to the Dialog Panel.
  */
  private void addButtons(int i,
      GridBagConstraints g,
      boolean hasIcon) {

    // Initialize.
    int bit = 1;
    int buttons = buttons(i);
    // buttonCount counts down as buttons are placed and sets each button's width and anchor.
    int buttonCount = buttons;

    // Leading filler below the icon.
    if (hasIcon) {
      // Filler label for the icon column, so the buttons line up under the message.
      g.anchor = GridBagConstraints.EAST;
      g.gridwidth = (buttonCount == 1) ? GridBagConstraints.RELATIVE
          : 1;
      m_dialog.add(new java.awt.Label(""), g);
    }

    // Construct them left to right, top to bottom.
    int index = 0;
    while (index < m_button.length) {

      // Don't process more Buttons than needed.
      if (buttonCount <= 0) {
        break;
      }

      // If the bit in the mask is on.
      if ((i & bit) == bit) {

        // Add the Button to the Panel.
        g.gridwidth = (buttonCount == 1) ? GridBagConstraints.REMAINDER
            : (buttonCount > 2) ? 1
            : GridBagConstraints.RELATIVE;
        // For 4 buttons, countdown 4,3,2,1 gives anchors EAST, WEST, EAST, WEST, making two pairs.
        // Otherwise a single button is centred and the last one is WEST. Example: YES/NO gives Yes
        // RELATIVE/EAST and No REMAINDER/WEST.
        if (buttons == 4) {
          g.anchor = ((buttonCount == 1) || (buttonCount == 3))
              ? GridBagConstraints.WEST
              : GridBagConstraints.EAST;
        }
        else {
          g.anchor = (buttons == 1) ? GridBagConstraints.CENTER
              : (buttonCount == 1) ? GridBagConstraints.WEST
              : GridBagConstraints.EAST;
        }
        m_button[index] = new Button(m_buttonString[index]);
        m_button[index].addActionListener(this);
        m_dialog.add(m_button[index], g);
        buttonCount--;
      } /* if On in mask */
      index++;
      bit = bit << 1;
    } /* for all possible buttons */
  }

  /**
  * Public interface to close() the Dialog window.
  */
  public void close() {
    // For a modal dialog this also lets show() return.
    m_dialog.dispose();
  }

  /**
  * Convenience constructor.
  */
  public PromptDialog(Frame parent,
      String text,
      String icon) {

    // Default to OK & graph off.
    this(parent, text, icon, PROMPT_OK, null, 0, GridBagConstraints.NORTHWEST, false);
  }

  /**
  * Need for WindowListener.
  */
  public void windowDeactivated(WindowEvent e) {
    // Place holder
  }

  /**
  * Need for KeyListener.
  */
  public void keyTyped(KeyEvent e) {
    // Place holder
  }

  /**
  * Convenience method to return whether canceled or not.
  */
  public boolean isCanceled() {
    return (m_response != CANCELED) ? false : true;
  }

  /**
  * Need your own buttons....
  */
  public PromptDialog(Frame parent,
      String text,
      String icon,
      int type) {
    // Redirect
    this(parent, text, icon, type, null, 0, GridBagConstraints.NORTHWEST, true);
  }

  /**
  * Constructor for text input.
  */
  public PromptDialog(Frame parent,
      String text,
      String icon,
      String defaultInput,
      int width,
      boolean selectAll) {

    this(parent,
      text,
      icon,
      PROMPT_TEXT,
      defaultInput,
      width,
      GridBagConstraints.NORTHWEST,
      true,
      selectAll);
  }

  /**
  * Constructor for multiple text input.
  */
  public PromptDialog(Frame parent,
      String text,
      String icon,
      String[] defaultInput,
      int width) {

    this(parent,
      text,
      icon,
      PROMPT_TEXT,
      defaultInput,
      width,
      GridBagConstraints.NORTHWEST,
      true,
      false);
  }

  /**
  * Constructor for status bar.
  */
  public PromptDialog(Frame parent,
      String task,
      int count,
      String icon) {
    // The count becomes m_max through the width parameter. Status dialogs are not modal, so show()
    // returns at once.
    this(parent, task, icon, PROMPT_STATUS, null, count, GridBagConstraints.NORTHWEST, false);
  }

  /**
  * Redirected partial constructor.
  */
  public PromptDialog(Frame parent,
      String text,
      String icon,
      int type,
      String defaultText,
      int width,
      int anchor,
      boolean modal) {

    this(parent, text, icon, type, defaultText, width, anchor, modal, false);
  }

  /**
  * Fully specified constructor.
  */
  public PromptDialog(Frame parent,
      String text,
      String icon,
      int type,
      Object defaultText,
      int width,
      int anchor,
      boolean modal,
      boolean selectAll) {

    // Must have Netscape permission enabled?
    if (PrivilegeManager.netscapeBrowser()) {
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
    }
    // Record the type of this dialog.
    m_type = type;
    // Construct my own new Dialog window.
    m_dialog = new Dialog(parent, parent.getTitle(), modal);
    m_dialog.setLayout(new GridBagLayout());
    // Must format the message to be acceptable.
    String[] message = (new FontUtilities(parent.getFont())).parseString(
        text,
        null, // no delimiter
        500 /*pixels*/,
        true,
        true,
        true,
        false,
        false
        );
    // Add the message to the Dialog containing well.
    GridBagConstraints g =
      new GridBagConstraints();
    g.insets = new Insets(5,
      5,
      5,
      5);
    g.weighty = 1.0;
    g.weightx = 1.0;
    if (icon != null) {
      g.anchor = GridBagConstraints.NORTHWEST;
      g.gridwidth = 1;
      // The icon spans every message line.
      g.gridheight = message.length;
      Image image = FontUtilities.getImage(icon);
      if (image != null) {
        m_dialog.add(new ImageCanvas(image), g);
      }
    }
    g.anchor = anchor;
    g.gridwidth = GridBagConstraints.REMAINDER;
    g.gridheight = 1;
    g.insets = new Insets(0, 0, 0, 0);
    // message[0] is kept as a field so update(String) can change it; parseString is expected to
    // return at least one line.
    m_label = new java.awt.Label(message[0], Label.LEFT);
    m_dialog.add(m_label, g);
    // Each wrapped line (up to 500 pixels wide) gets its own label row.
    for (int i = 1; i < message.length; i++) {
      m_dialog.add(new java.awt.Label(message[i]), g);
    }
    // Add something extra based on type
    if (type == PROMPT_TEXT) {
      // Add text field(s) to get input.
      addText(defaultText, width, g, selectAll);
    }
    else if (type == PROMPT_TEXT_AREA) {
      // Add text area to get multi-line input.
      m_textArea = new TextArea(3, width);
      g.insets = new Insets(5, 5, 0, 5);
      m_dialog.add(m_textArea, g);
    }
    else if (type == PROMPT_STATUS) {
      // Add status graph to bottom of Dialog
      g.insets = new Insets(8,
        8,
        0,
        8);
      m_max = width;
      m_total = 0;
      m_chart =
        new Chart(0, 100, 1);
      m_chart.setBackground(Color.lightGray);
      m_chart.scaleHeight(false);
      m_chart.percentDisplay(true);
      m_chart.add(" ", 0, Color.blue);
      g.fill = GridBagConstraints.BOTH;
      m_dialog.add(m_chart, g);
    } // if task
    // Fill in the slack
    g.fill = GridBagConstraints.BOTH;
    // The filler label takes the spare space, so the buttons sit at the bottom.
    g.gridheight = GridBagConstraints.RELATIVE;
    m_dialog.add(new java.awt.Label(""), g);
    // Add the Panel of Buttons.
    g.gridheight = 0;
    g.fill = 0;
    g.insets = new Insets(0, 5, 5, 5);
    addButtons(type, g, (icon != null));
    // Packed before being made non-resizable, so the size fits the content.
    m_dialog.pack();
    m_dialog.setResizable(false);
    m_dialog.addWindowListener(this);
  }

  /**
  * Return whatever the user responded with.
  */
  public Object getResponse() {

    // More to a response than Yes/No/ok/Cancel.
    Object response = null;
    // Text prompts return a String, a String[] for several fields, or null when cancelled or when
    // the first field is empty, even if other fields were filled.
    if ((m_type == PROMPT_TEXT) || (m_type == PROMPT_TEXT_AREA)) {

      // Must return the text input.
      if (m_type == PROMPT_TEXT_AREA) {
        if (!isCanceled() && m_textArea != null) {
          if (m_textArea.getText().length() == 0) {
            // User responded with nothing.
          }
          else {
            response = m_textArea.getText();
          }
        }
      }
      else if (m_type == PROMPT_TEXT) {
        if (!isCanceled() && m_text != null) {
          if (m_text[0].getText().length() == 0) {
            // User responded with nothing.
          }
          else {
            if (m_text.length == 1) {
              response = m_text[0].getText();
            }
            else {

              // Array of user responses.
              String[] responses = new String[m_text.length];
              for (int i = 0; i < m_text.length; i++) {
                responses[i] = m_text[i].getText();
              }
              // This is the total response.
              response = responses;
            }
          }
        }
      }
    }
    else {
      // Return the response.
      response = new Integer(m_response);
    }
    // Other types return the button code as an Integer.
    return (response);
  }

  /**
  * Need for WindowListener.
  */
  public void windowClosed(WindowEvent e) {
    // Place holder
  }

  /**
  * Necessary for KeyListener.
  */
  public void keyReleased(KeyEvent e) {
    // Place holder
  }

  /**
  * Public interface to show() the window with its Dialog.
  */
  public Object show(Point location) {
    m_dialog.setLocation(location);
    // A modal dialog blocks here until it closes, so the response is final; a non-modal one
    // returns the value as it is now.
    m_dialog.show();
    return (getResponse());
  }

  /**
  * Finalizer.
  */
  protected void finalize() throws Throwable {
    // Nothing to do.
  }

  /**
  * Need for WindowListener.
  */
  public void windowIconified(WindowEvent e) {
    // Place holder
  }

  /**
  * Need for ComponentListener.
  */
  public void componentMoved(ComponentEvent event) {
    // Place holder.
  }
}
