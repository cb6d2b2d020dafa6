package dorlatro.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Simple TextFrame class with configurable
 * colors and font.
 */
public class TextFrame extends Frame implements
          WindowListener {

  /**
   * WindowListener to notify on closing.
   */
  WindowListener m_parent = null;

  /**
   * TextArea containing text.
   */
  TextArea m_text = new TextArea();

  /**
   * Constructor.
   */
  public TextFrame(
      WindowListener parent,
      String title,
      String[] text,
      Color background,
      Color foreground,
      Font format) {

    // Set the delegate.
    m_parent = parent;
    // The frame listens to its own window events to pass closing on and dispose itself.
    addWindowListener( this );

    // Add the text.
    m_text.setEditable( false );
    if (format != null) {
      m_text.setFont( format );
    }
    // A null array shows nothing and null entries are skipped. Entries are joined with no
    // separator, so each needs its own line breaks.
    int count = 0;
    if ( text != null ) {
      count = text.length;
    }
    for (int i = 0; i < count; i++) {
      if ( text[i] != null ) {
        m_text.append( text[i] );
      }
    }
    add( m_text, BorderLayout.CENTER );

    // set the colors
    setBackground( background );
    setForeground( foreground );

    // Now the Frame parameters.
    setTitle( title );
    // pack() comes last so the size includes the text, font and title.
    pack();
  }

  /**
   * Need for WindowListener interface.
   */
  public void windowDeactivated(WindowEvent event) {
    // placeholder
  }

  /**
   * Need for WindowListener interface.
   */
  public void windowClosing(WindowEvent event) {

    // Delegate to parent.
    m_parent.windowClosing( event );

    // destroy
    dispose();
  }

  /**
   * Need for WindowListener interface.
   */
  public void windowOpened(WindowEvent event) {
    // placeholder
  }

  /**
   * Need for WindowListener interface.
   */
  public void windowClosed(WindowEvent event) {
    // placeholder
  }

  /**
   * Need for WindowListener interface.
   */
  public void windowDeiconified(java.awt.event.WindowEvent event) {
    // placeholder
  }
  /**
   * Need for WindowListener interface.
   */
  public void windowActivated(java.awt.event.WindowEvent event) {
    // placeholder
  }
  /**
   * Need for WindowListener interface.
   */
  public void windowIconified(java.awt.event.WindowEvent event) {
    // placeholder
  }

  /**
   * Finalizer.
   */
  protected void finalize() throws Throwable {
    // placeholder
  }
}
