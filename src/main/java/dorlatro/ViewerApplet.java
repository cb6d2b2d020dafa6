package dorlatro;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.Toolkit;

import dorlatro.connection.Connection;
import dorlatro.connection.ConnectionInputStream;
import dorlatro.connection.ConnectionOutputStream;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.ClipboardHook;
import dorlatro.utilities.Utilities;
import dorlatro.viewer.ViewerFrame;
import dorlatro.viewer.ViewerListener;
import dorlatro.viewer.ViewerPanel;

/**
 * Applet that hosts the remote viewer panel, either docked in the page
 * or in a floating viewer frame.
 */

public class ViewerApplet extends DockableApplet 
  implements Runnable, ClassConnection, MessageListener, ArchiveListener,
  ViewerListener
{
  public final static String NAME = "ViewerApplet";
  public final static int CTRL_ALT_DELETE = 100;
  public final static int SCALE_VIEWPORT = 101;
  public final static int IS_SCALED = 102;
  public final static int DOCK_VIEWER = 103;
  public final static int IS_DOCKED = 104;
  public final static int IS_SMOOTHED = 105;
  public final static int PRINT = 106;

  private Thread m_thread = null;
  private Toolkit m_tools = null;

  private ClipboardHook m_clipboard;
  private ViewerPanel m_viewerPanel = null;
  private RecorderListener m_archive = null;

  private Connection m_connection = null;
  private ConnectionInputStream m_is = null;
  private ConnectionOutputStream m_os = null;

  private boolean m_htmlSize;
  private boolean m_hostControlled;
  private long m_lastUpdate;

  private boolean m_restart;
  private boolean m_trapKeys;
  private boolean m_rcEnabled;
  private boolean m_wbEnabled;
  private boolean m_restarted;
  private boolean m_scale;
  private boolean m_scroll;
  private boolean m_smooth;

  private int m_highWater;
  private int m_lowWater;
  private int m_queueTimeout;
  private boolean m_verbose;

  private void runViewer() {
    if (m_viewerPanel != null) {
      if (m_frame == null) {
        m_viewerPanel.waitForResourceAllocation(5555);
        pack();
      } else {
        m_viewerPanel.waitForInitialization(5555);
        // This is re-checked because genericError can null the panel during the wait above.
        if (m_viewerPanel != null) {
          displayFrame();
          ClassRegistry.doCommand("ExtensionApplet",
                                  104,
                                  new Boolean(true));
          if (m_wbEnabled) {
            ClassRegistry.doCommand("WhiteBoardApplet",
                                    10,
                                    new Boolean(true));
          }
          // Remote control is turned on when either keyboard trapping or remote control is set.
          if (m_trapKeys || m_rcEnabled) {
            doCommand(10, new Boolean(true));
          }
        }
      }
    }
  }

  private void pack() {
    pack(false);
  }
  
  private void pack(boolean save) {
    if (m_viewerPanel != null) {
      resetScroller();
      m_display.removeAll();
      Dimension ext = m_display.getSize();
      // The precedence is save, then scale, then scroll. Saving always shows scrollbars, while
      // scaling never does.
      int policy = save? ScrollPane.SCROLLBARS_ALWAYS : m_scale? 
        ScrollPane.SCROLLBARS_NEVER : m_scroll? ScrollPane.SCROLLBARS_AS_NEEDED : ScrollPane.SCROLLBARS_NEVER;

      ScrollPane scroller = new ScrollPane(policy);
      scroller.setSize(ext);
      m_display.add(scroller, "Left");
      // Insets are read only after the pane has been added to the display.
      Insets insets = scroller.getInsets();
      if (insets.top > 0) {
        ext.width -= (insets.left + insets.right);
        ext.height -= (insets.top + insets.bottom);
      }
      boolean scale = m_scale;
      Dimension vp = m_viewerPanel.getViewport();
      // Scaling is skipped when the viewport already fits. For example, an 800x600 viewport in a
      // 1024x768 area stays unscaled.
      if (vp.width <= ext.width && vp.height <= ext.height) {
        scale = false;
      }
      // In frame mode, ViewerFrame handles scaling, so only the docked panel is scaled here.
      if (m_frame == null) {
        m_viewerPanel.setScale(save? null : (scale? ext : null), m_smooth);
      }
      
      scroller.add(m_viewerPanel, "Left");
      m_display.validate();
    }
  }

  public byte[] processPaletteUpdate(Dimension ext,
                                     int bytesPerPixel,
                                     byte[] palette) {
    return null;
  }

  public void processBufferUpdate(Dimension ext,
                                  int bytesPerPixel,
                                  Rectangle bounds,
                                  long millis) {
    // Title updates are throttled. The title changes when the queue is empty, or when more than
    // 1000 ms have passed since the last change. For example, with 3 queued messages the title
    // becomes "Viewer...".
    if (m_frame != null && m_is != null &&
        (m_is.size() == 0 ||
         (System.currentTimeMillis() - m_lastUpdate) > 1000)) {
      String title = "Viewer";
      // one dot per queued message
      int cnt = m_is.size();
      for (int i=0;i<cnt;i++) {
        title += ".";
      }
      m_frame.setTitle(title);
      m_lastUpdate = System.currentTimeMillis();
    }
  }

  public void processScaleChange(Dimension ext) {
  }

  public byte[] processViewportUpdate(Dimension ext,
                                      int bytesPerPixel,
                                      int[] mask) {
    if (m_frame != null) {
      if (((ViewerFrame)m_frame).updateViewPortSize(ext)) {
        // While a thread is running, runViewer's displayFrame applies the viewport size itself.
        if (m_thread == null) {
          ((ViewerFrame)m_frame).applyViewPortSize();
        }
      }
    } else {
      // Docked viewers are laid out on a background thread, which waits for resource allocation
      // before packing. The null check keeps it to one thread at a time.
      if (m_thread == null && m_viewerPanel != null) {
        m_viewerPanel.prepForResourceAllocation();
        m_thread = new Thread(this);
        m_thread.start();
      }
    }
    return null;
  }

  public void processDispatchElement(Object[] dispatchList) {
  }
  
  public boolean equalDispatchElements(Object[]d1, Object[] d2) {
    return false;
  }

  /* *
   * ArchiveListener interface 
   */

  public void archivePlayback(boolean inProgress, boolean seeking) {
  }

  public boolean archivePlayback(Message msg,
                                 boolean inProgress,
                                 boolean seeking) {
    if (inProgress) {
      // Played-back messages take the same path as live ones, so they also reach m_archive.
      messageReceived(null,msg);
    }
    return true;
  }

  public void archivePause(boolean inProgress,
                           boolean seeking) {
  }

  public void archiveRecord(boolean inProgress,
                            boolean seeking) {
    if (inProgress && m_archive != null && m_viewerPanel != null) {
      // A single-byte message is sent on channel 3, the same channel the output stream writes to.
      byte [] data = new byte[1];
      data[0] = 6;
      m_connection.send(3,data);
    }
  }

  public void archiveSample() {
    if (m_archive != null && m_viewerPanel != null) {
      byte [] data = new byte[1];
      data[0] = 3;
      m_connection.send(3,data);
    }
  }

  /* *
   * ViewerListener interface
   */

  public void viewerRefresh() {
    if (m_viewerPanel != null) {
      m_viewerPanel.needUpdate();
    }
  }

  public void viewerFrameClosing() {
    Object docked =
      ClassRegistry.doCommand("ExtensionApplet",
                              106,
                              null);
    if (!m_hostControlled) {
      m_frame.setVisible(false);
    } else if (m_restart && docked != null) {
      // This flag lets the next case 2 or 8 keep the whiteboard and remote-control settings.
      m_restarted = true;
      ViewerPanel.restart();
    }
  }

  /* *
   * Moves the viewer between the page and a floating viewer frame
   */
  protected void toggleDocking() {
    resetScroller();
    if (m_frame != null) {
      super.toggleDocking();
    } else {
      m_display.removeAll();
      m_display = m_frame = new ViewerFrame(this, m_viewerPanel,
                                            m_scale, m_smooth);
      ((ViewerFrame)m_frame).setIcon(m_icon);
    }
    if (m_viewerPanel != null) {
      if (m_frame == null) {
        // The first pass forces SCROLLBARS_ALWAYS and clears any scaling. The second pass then
        // applies the configured scale and scroll policy.
        this.pack(true);
        this.pack();
      } else {
        m_frame.show();
        ((ViewerFrame)m_frame).
          updateViewPortSize(m_viewerPanel.getViewport());
        ((ViewerFrame)m_frame).applyViewPortSize(false);
      }
    }
  }

  /* *
   * MessageListener interface
   */

  public void messageReceived(Connection conn,Object param) {
    Message msg = (Message)param;
    // The recorder sees every message, including those that arrive before a viewer panel exists.
    if (m_archive != null) {
      m_archive.recorderMessageReceived(conn,msg);
    }
    if (m_is != null && m_viewerPanel != null) {
      // feed the viewer's input stream
      m_is.write(msg);
    }
  }

	public void messageError(Connection conn,String message){
    // Channel 3 is unregistered before teardown, so no further viewer messages arrive.
    m_connection.removeMessageListener(this, 3);
    genericError(conn,message);
  }

  /* *
   * DockableApplet
   */

  public void destroy() {
    // The m_destroyed guard keeps repeated destroy calls from tearing down twice.
    if (m_destroyed) return;
    super.destroy();
    
    if (m_thread != null) {
      m_thread.stop();
    }
    if (m_clipboard != null) {
      m_clipboard.destroy();
    }
    ClassRegistry.remClass(NAME,this);
    if (m_connection != null) {
      m_connection.removeMessageListener(this, 3);
      m_connection.removeMessageListener(this, 4);
    }
    genericError(m_connection, null);
    if (m_verbose) System.out.println(NAME+":destroyed");
  }

  protected void finalize() throws Throwable {
    if (m_verbose) System.out.println("finalize:"+this);
  }

  /* *
   * ClassConnection interface
   */
  public Object doCommand(int id, Object param) {
    Object ret = null;
    if (m_verbose) System.out.println(NAME+":"+id+":"+param);
    switch (id) {
      case 0:
        ret = new Boolean(true);
      break;
      case 1:
      case 15:
        ret = new Boolean(m_viewerPanel != null);
      break;
      case 3:
      case 6:
      case 7:
      case 9:
        genericError(m_connection, null);
      break;
      case 4:
        messageReceived(null,param);
      break;
      case 5:
      break;
      case 2:
      case 8:
        // The panel and streams are rebuilt only after genericError has nulled them, so a repeated
        // command does nothing.
        if (m_viewerPanel == null || m_is == null) {
          // Those settings survive only a restart triggered by viewerFrameClosing. Otherwise they
          // are cleared. The flag is consumed here.
          m_wbEnabled = m_wbEnabled && m_restarted;
          m_rcEnabled = m_rcEnabled && m_restarted;
          m_restarted = false;
          if (m_frame != null) {
            m_frame.setSize(0,0);
            m_frame.setVisible(true);
          }
          m_display.removeAll();
          // The input buffer is 18432 bytes, with the HighWater and LowWater settings as queue
          // thresholds.
          m_is = new ConnectionInputStream(18432,
                                           m_highWater, m_lowWater);
          m_os = new ConnectionOutputStream(m_connection,
                                            3,
                                            false);
          m_viewerPanel = new ViewerPanel(this, m_is, m_os,
                                          m_queueTimeout,
                                          (m_frame != null)? 
                                          ((ViewerFrame)m_frame).
                                          getScale():null,
                                          m_smooth);
          m_display.add(m_viewerPanel,BorderLayout.CENTER);
          // The new thread sees a connection, so it runs runViewer.
          m_thread = new Thread(this);
          m_thread.start();
        }
      break;
      case 10:
        if (m_viewerPanel != null) {
          // param must be a Boolean here. m_clipboard is created in run() with the connection,
          // before the applet registers.
          m_rcEnabled = ((Boolean)param).booleanValue();
          m_viewerPanel.enableRemoteControl(m_rcEnabled);
          m_clipboard.enable(m_rcEnabled);
          ClassRegistry.doCommand("ExtensionApplet", 107,
                                  param);
          ClassRegistry.doCommand("LkKbdFilterApplet",
                                  m_rcEnabled? 2 : 3,
                                  null);
        }
      break;
      case 11:
        m_archive = (RecorderListener)param;
        ret = this;
      break;
      case 16:
        if (m_clipboard != null) {
          m_clipboard.setContents(param);
        }
      break;
      case CTRL_ALT_DELETE:
        if (m_viewerPanel != null) {
          m_viewerPanel.ctrlAltDelete();
        }
      break;
      case SCALE_VIEWPORT:
        // A bare Boolean sets only scaling and forces scrolling on. An Object[] holds {scale,
        // scroll}, with an optional third smooth flag. For example, {true, false} scales without
        // scrollbars and enables the whiteboard.
        m_scroll = true;
        if (param instanceof Boolean) {
          m_scale = ((Boolean)param).booleanValue();
        } else if (param instanceof Object[]) {
          Object[] opt = (Object[])param;
          m_scale = ((Boolean)opt[0]).booleanValue();
          m_scroll = ((Boolean)opt[1]).booleanValue();
          if (opt.length > 2) {
            m_smooth = ((Boolean)opt[2]).booleanValue();
          }
          m_wbEnabled = !m_scroll;
        }
        if (m_frame != null) {
          ((ViewerFrame)m_frame).setScale(m_scale, m_scroll, m_smooth);
        } else {
          this.pack();
        }
      break;
      case DOCK_VIEWER:
        this.toggleDocking();
      break;
      case IS_SCALED:
        ret = new Boolean(m_scale);
      break;
      case IS_DOCKED:
        // The applet is docked when it is its own display container.
        ret = new Boolean(m_display == this);
      break;
      case IS_SMOOTHED:
        ret = new Boolean(m_smooth);
      break;
      case PRINT:
        if (m_frame != null) {
          ((ViewerFrame)m_frame).print();
        }
      break;
      default:
        System.out.println(NAME+":UNKNOWN:doCommand:"+id);
      break;
    }
    return ret;
  }

  private void resetScroller() {
    Component[] comp = m_display.getComponents();
    if (comp != null && comp.length > 0 && 
        comp[0] instanceof ScrollPane &&
        ((ScrollPane)comp[0]).
        getScrollbarDisplayPolicy() != ScrollPane.SCROLLBARS_NEVER) {
      ((ScrollPane)comp[0]).setScrollPosition(1,1);
    }
  }

  /* *
   * Runnable interface
   */
  
  public void run() {
    // This thread body has two roles. With no connection yet, it obtains one and registers
    // listeners. Once a connection exists, it runs the viewer instead. If no connection can be
    // obtained, the applet reports itself to AppletManager.
    boolean fail =  m_connection != null? false : true;
    Connection conn = null;
    if (!fail) {
      this.runViewer();
    } else {
        try {
        conn = m_connection = (Connection)
        ClassRegistry.doCommand("ConnectionManager",
                                119,
                                null, true);
      } catch (Exception e) {
        conn = m_connection = null;
      }
      if (m_connection != null) {
        m_clipboard = new
          ClipboardHook(false, AppletParameters.getInteger(this,
                                                           "ClipboardLimit",
                                                           4096));
        conn.addMessageListener(this,3);
        conn.addMessageListener(this,4);
        ClassRegistry.addClass(NAME,this);
        if (m_frame != null) {
          ((ViewerFrame)m_frame).setIcon(m_icon);

          if (m_initVisible && !m_hostControlled) {
            this.displayFrame();
          }
        }
        Object[] param = new Object[2]; 
        param[0] = new Integer(4);
        param[1] = this;
        Object ret = ClassRegistry.
          doCommand("RecorderApplet",
                    104,param);
        if (ret instanceof RecorderListener) {
          m_archive = (RecorderListener)ret;
        }
      }
    }
    if (fail) {
      ClassRegistry.doCommand("AppletManager",
                              101,
                              NAME);
    }
    // Clearing the field lets processViewportUpdate and doCommand start a new thread later. They
    // only start one while this field is null.
    m_thread = null;
  }

  private void displayFrame() {
    displayFrame(false);
  }

  protected void displayFrame(boolean ignore) {
    if (m_connection != null) {
      if (m_frame == null) {
        this.pack();
      } else {
        // Placement happens only the first time the frame is shown, starting at the parent's
        // location. A host-controlled frame is sized to its viewport and moved to (0,0). With
        // SizedFrame, it takes the parent's size instead.
        if (((ViewerFrame)m_frame).getLastLocation() == null) {
          Point loc = getParent() != null?
            getParent().getLocation() : new Point(0,0);
          ((ViewerFrame)m_frame).setLastLocation(loc);
          if (m_htmlSize || m_hostControlled) {
            Dimension siz =
              m_hostControlled?
              ((ViewerFrame)m_frame).getViewportFrameSize() :
              getParent().getSize();
            m_frame.setSize(siz);
            m_frame.setLocation(m_hostControlled? new Point(0,0):loc);
          }
        }
        ((ViewerFrame)m_frame).applyViewPortSize(false);
        m_frame.show();
      }
    }
  }

  /* *
   * Applet interface
   */
  public void init() {
    super.init();
    System.out.println(NAME+Strings.VERSION);
    m_tools = getToolkit();
    m_htmlSize = AppletParameters.getBoolean(this, "SizedFrame", false);
    m_hostControlled =
      AppletParameters.getBoolean(this, "ControlledFrame", true);

    String defImg = (String)
      ClassRegistry.doCommand("ConnectionManager",
                              133,
                              null, true);
    m_icon = 
      AppletParameters.getString(this, "Icon", defImg+"viewerapplet.gif");
    
    m_scale = AppletParameters.getBoolean(this, "ScaledFrame", false);
    m_smooth = AppletParameters.getBoolean(this, "SmoothScaling", false);
    m_scroll = AppletParameters.getBoolean(this, "ScrolledFrame", false);
    // A floating applet replaces the default frame with a ViewerFrame that has no panel yet. The
    // panel is attached later through doCommand 2 or 8.
    if (m_floatingFrame) {
      m_frame.dispose();
      m_display = m_frame =
        new ViewerFrame(this, null, m_scale, m_smooth);
      m_background = Color.lightGray;
    }
    m_display.setBackground(m_background);
    m_restart = AppletParameters.getBoolean(this, "Restart", true);
    m_trapKeys = AppletParameters.getBoolean(this, "Keyboard", false);
    m_queueTimeout = AppletParameters.getInteger(this, "QueueTimeout", 200);
    m_highWater = AppletParameters.getInteger(this, "HighWater", 50);
    m_lowWater = AppletParameters.getInteger(this, "LowWater", 0);
    m_verbose = AppletParameters.getBoolean(this, "Verbose", false);
    // This first thread run has no connection yet, so it obtains one.
    m_thread = new Thread(this);
    m_thread.start();
  }

  private void genericError(Connection conn,String message) {
    // Teardown runs only if a panel exists. Nulling the panel and streams lets case 2 or 8 build
    // fresh ones.
    if (m_viewerPanel != null) {
      ClassRegistry.doCommand("ExtensionApplet",
                              104,
                              new Boolean(false));
    ClassRegistry.doCommand("WhiteBoardApplet",
                            3, null);
    ClassRegistry.doCommand("LkKbdFilterApplet",
                            3,
                            null);
      
      m_viewerPanel.shutdown();
      m_display.removeAll();
      m_viewerPanel = null;
      m_is = null;
      m_os = null;
      if (m_frame !=null && m_hostControlled) {
        m_frame.setVisible(false);
      }
      Runtime rt = Runtime.getRuntime();
      rt.runFinalization();
      rt.gc();
    }
    // The clipboard is disabled even when no panel exists.
    if (m_clipboard != null) {
      m_clipboard.enable(false);
    }
    Utilities.validateTopContainer(m_display);
  }

}// ViewerApplet
