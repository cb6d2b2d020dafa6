package dorlatro;

import java.awt.Rectangle;
import java.util.Vector;

import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.nativecontrols.MessageSender;
import dorlatro.nativecontrols.NativeControl;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.StopThread;

/**
 * Wraps a NativeControl, passing connection messages to it, sending its output, and handling
 * registry commands and recorder events.
 */
public class ControlApplet extends xApplet
                       implements Runnable, 
                       ClassConnection,
                       MessageListener, 
                       MessageSender,
                       ArchiveListener
{
  /* static */
  /* applet names */ 
  public static final String NAME = "ControlApplet";
  public static final String COBROWSE = "CobrowseApplet";
  public static final String POLLING = "PollingApplet";
  public static final String RECOVERIT = "RecoverItApplet";
  public static final String SYSINFO = "SysInfoApplet";
  public static final String WHITEBOARD = "WhiteBoardApplet";
  public static final String KBFILTER = "LkKbdFilterApplet";
  /* toggles */ 
  static final int TOGGLE_OFF = 0;
  static final int TOGGLE_ON = 1;
  /**
   * Flips the current state: on when no control exists, off otherwise.
   */
  static final int TOGGLE_DELTA = 69;

  /* parameters */ 
  protected int m_message;
  protected byte[] m_xParams;
  protected String m_node;

  protected String m_dllClass;
  protected String m_className;
  protected String m_name = NAME;

  /* threads */ 
  protected Thread m_thread = null;
  protected StopThread m_stopThread = null;

  /* connection */ 
  protected Connection m_connection = null;

  /* native control */ 
  protected NativeControl m_control = null;

  protected int m_args1;
  protected int m_args2;
  protected int m_userInit;
  protected int m_hostInit = 1;
  protected int m_highWater;
  protected int m_lowWater;
  protected RecorderListener m_archive = null;

  protected boolean m_record;
  protected boolean m_playback;
  protected boolean m_paused;
  protected boolean m_offline;
  protected boolean m_usesAppletDir;
  protected boolean m_usesTempDir;
  protected boolean m_initialized = false;
  protected Message m_initializer = null;
  protected AbortableEvent m_stopEvent;
  protected boolean m_destroyed = false;
  protected boolean m_host;
  protected boolean m_userList;
  protected boolean m_receiveNode;
  protected boolean m_sendNode;
  protected boolean m_shutdown;
  protected boolean m_kbFilter;
  protected boolean m_debug;

  protected boolean m_verbose;

  /* methods */ 
  /* handle web page revisits and browser shutdown */ 
  public void stop()
  {
    /* stop asynchronously; start() cancels a pending stop */ 
    if (m_stopThread == null)
    {
      // Only one stop thread at a time; abort() from start() or destroy() cancels and clears it.
      m_stopThread = new StopThread(this);
      m_stopThread.start();
    }
  }

  /**
   * After an OFF, m_control stays set until SendExit, so a second ON does nothing until the
   * control has exited; m_stopEvent keeps isActive false meanwhile.
   */
  synchronized void toggleControl(int toggle, 
  Object param, 
  boolean force)
  {
    /* handle ON/OFF toggle */ 
    if (toggle == TOGGLE_DELTA)
      toggle = (m_control == null) ? TOGGLE_ON : TOGGLE_OFF;

    /* stop control */ 
    if (toggle == TOGGLE_OFF && m_control != null && m_stopEvent == null)
    {
      /* stop control */ 
      m_control.StopControl(force && m_shutdown);
      /* create event to wait on before allowing control to be re-created */ 
      m_stopEvent = new AbortableEvent();
    }
    /* create and start control */ 
    else if (toggle == TOGGLE_ON && m_control == null)
    {
      /* event no longer needs to be checked */ 
      m_stopEvent = null;

      /* register with connection manager unless the recorder refuses */ 
      if (m_archive == null ||
        m_archive.recorderShouldStart(m_message))
      {
        // Index 0 stays null; index 1 carries param only when it is a byte array.
        Object[] args = new Object[4];
        args[2] = new Integer(m_message);
        args[3] = new Boolean(m_host);
        args[1] = ((param != null) && 
        (param instanceof byte[])) ? param :
        null;
        /* register */ 
        if (!m_kbFilter)
          ClassRegistry.doCommand("ConnectionManager",8,args);
      }

      /* create control */ 
      m_control=new NativeControl(this,
      m_dllClass,
      (m_host) ? m_hostInit : m_userInit,
      m_args1,
      m_args2,
      m_xParams);

      /* start control */ 
      m_control.StartControl();

      // Keyboard filters skip registration above and get control(1) right after start.
      if (m_kbFilter)
      {
        m_control.control(1,null,0);
      }

      /* send userlist */
      if (m_userList)
      {
        Vector list = (Vector)(ClassRegistry.doCommand("AppletManager",106,new Boolean(true)));
        /* send userlist */
        if (list != null)
        {
          /* get buffer length first... */
          int len = 0;
          int count = 0;
          String[] certificate;
          for (int s=0; s<list.size(); s++)
          {
            certificate = (String[])(list.elementAt(s));
            if (!Messages.hasCertificate(certificate))
              continue;
            // Each user takes a flag byte plus two strings each followed by a zero byte; e.g.
            // names of 5 and 3 bytes take 1+5+1+3+1 = 11.
            len += (1 + 1 + 1 + certificate[0].getBytes().length + certificate[25].getBytes().length);
            count++;
          }
          /* nothing to send */
          if (len == 0)
          {
            // An empty list sends nothing, though the control is already running.
            return;
          }
          byte[] array = new byte[4 + len];
          // Layout: 4-byte count, then per user a host flag byte, certificate[25], a zero byte,
          // certificate[0], a zero byte.
          BufferConversion.intToBytes(count,array,0,4);
          int i=4;
          for (int s=0; s<list.size(); s++)
          {
            certificate = (String[])(list.elementAt(s));
            if (Messages.hasCertificate(certificate))
            {
              BufferConversion.intToBytes((Messages.isHost(certificate)) ? 1:0,array,i,1);
              i += 1;
              System.arraycopy(certificate[25].getBytes(),0,array,i,certificate[25].getBytes().length);
              // Skipping one extra byte leaves the zero terminator from the new array.
              i += (certificate[25].getBytes().length + 1);
              System.arraycopy(certificate[0].getBytes(),0,array,i,certificate[0].getBytes().length);
              i += (certificate[0].getBytes().length + 1);
            }
          }
          m_control.control(0,array,array.length);
        }
      }
    }
  }

  /* clears control state and unregisters from the connection manager */
  public void SendExit()
  {
    // Clearing m_control lets a later TOGGLE_ON create a new control, and setting m_stopEvent
    // releases callers waiting in command 15.
    m_control = null;

    /* reset flags */ 
    m_initialized = false;
    m_initializer = null;

    /* release all possibly waiting threads */ 
    if (m_stopEvent != null)
      m_stopEvent.set();

    /* host? */ 
    if (m_host)
    {
      // Since m_initialized was cleared above, send() stores this exit message as the new
      // m_initializer.
      if (m_message == 15)
      {
        /* since we're no longer active (control is null), we have to
           just create a message and send it directly */ 
        byte[] buffer = new byte[5];
        buffer[0] = 20;
        buffer[1] = 69;
        SendMsg(buffer,5,0);
      }
    }

    /* release any recorder */ 
    if ((m_archive == null ||
       m_archive.recorderShouldStop(m_message)) && !m_kbFilter)
    {
      // Skipped when the recorder wants to keep the registration; keyboard filters never
      // registered.
      ClassRegistry.doCommand("ConnectionManager",9,new Integer(m_message));
    }
  }

  public ControlApplet()
  {
  }

  /**
   * The message id picks the applet name and defaults; any other id keeps NAME.
   */
  public ControlApplet(int message,boolean host)
  {
    /* decode mySelf */ 
    m_message = message;
    if (m_message == 15)
    {
      m_name = WHITEBOARD;
      /* white board sends the node name */ 
      m_sendNode = true;
    }
    else if (m_message == 5)
    {
      m_name = COBROWSE;
      /* Cobrowse uses this */ 
      m_usesAppletDir = true;
    }
    else if (m_message == 12)
    {
      m_name = SYSINFO;
      m_usesTempDir = true;
      // e.g. host mode gives "dorlatro.nativecontrols.SIHostAppletDll".
      m_className=new StringBuffer().append("dorlatro.nativecontrols.SI").append(host ? "Host" : "User").append("AppletDll").toString();
    }
    else if (m_message == 9)
    {
      m_name = RECOVERIT;
      m_usesTempDir = true;
      m_className=new StringBuffer().append("dorlatro.nativecontrols.RI").append(host ? "Host" : "User").append("AppletDll").toString();
    }
  }

  /* removes ourselves from registry, connection, native control */ 

  public void destroy()
  {
    // Makes destroy run only once; later calls return at once.
    if (m_destroyed)
      return;
    m_destroyed = true;

    // A pending stop thread is cancelled before teardown.
    abort();
    if (m_thread != null)
      m_thread.stop();

    /* remove subscription */ 
    ClassRegistry.remClass(m_name,this);

    /* remove ourselves from connection */ 
    if (m_connection != null)
      m_connection.removeMessageListener(this,m_message);

    // force is true, so StopControl receives m_shutdown.
    toggleControl(TOGGLE_OFF,null,true);
    if (m_verbose) System.out.println(new StringBuffer().append(m_name).append(":destroyed").toString());
  }

  public Object doCommand(int command,Object param)
  {
    // Stays null for every command except 0, 1, 11 and 17.
    Object val = null;
    if (m_verbose) System.out.println(new StringBuffer().append(m_name).append(":").append(command).append(":").append(param).toString());
    switch (command)
    {
      /* always answers true */ 
      case 0:
        val = new Boolean(true);
      break;
      /* is applet active? */ 
      case 1:
        val = new Boolean(isActive());
      break;
      /* start and set cert */ 
      case 2:
      case 8:
        toggleControl(TOGGLE_ON,param,false);
      break;
      /* stop */ 
      case 3:
      case 7:
      case 9:
      toggleControl(TOGGLE_OFF,null,false);
      break;
      /* message */ 
      case 4:
      messageReceived(m_connection,(Message)param);
      break;
      /* set host mode */ 
      case 5:
        // Exact, case-sensitive match, unlike the Type parameter in init.
        m_host = ((String)param).equals("Host");
      break;
      /* shutdown */ 
      case 6:
        toggleControl(TOGGLE_OFF,null,true);
      break;
      /* onoff */ 
      case 10:
        /* white board only: pass to peers and turn control on or off */ 
        if (m_message == 15)
        {
          /* peers */ 
          ClassRegistry.doCommand("PeersApplet",103,param);
          /* call now */ 
          toggleControl(((Boolean)param).booleanValue() ? TOGGLE_ON : TOGGLE_OFF,null,false);
        }
      break;
      /* set archive handler */ 
      case 11:
        m_archive = (RecorderListener)param;
        val = this;
      break;
      /* add node userlist */
      case 13:
        String[] addedNode=(String[])param;
        // Only Windows x86 users with a certificate are added; removal in case 14 has no such
        // check.
        if (m_userList && isActive()&& Messages.hasCertificate(addedNode) && Messages.isWindowsOS(addedNode) && Messages.isx86(addedNode))
        {
          m_control.userControl(addedNode[0],addedNode[25],Messages.isHost(addedNode),false);
        }
      break;
      /* remove node userlist */
      case 14:
        String[] removedNode=(String[])param;
        if (m_userList && isActive())
        {
          m_control.userControl(removedNode[0],removedNode[25],Messages.isHost(removedNode),true);
        }
      break;
      /* stop control and wait until it has exited */ 
      case 15:
        // Blocks the caller until SendExit sets the event; returns at once when no stop is
        // pending.
        if (isActive()) 
          toggleControl(TOGGLE_OFF,null,false);
        if (m_stopEvent != null)
        {
          m_stopEvent.doWait();
          m_stopEvent = null;
        }
      break;
      case 17:
        val = new Boolean(m_initialized);
      break;
      default:
        System.out.println(new StringBuffer().append(m_name).append(":UNKNOWN:doCommand:").append(command).toString());
      break;
    }
    return(val);
  }

  /* connection may be null */ 
  public void messageReceived(Connection conn,Object msg)
  {
    // Stays 0 when the applet is inactive or the recorder keeps the message.
    int count = 0;
    Message message = (Message)msg;
    if (m_debug)
    {
      message.dump(new StringBuffer().append(m_name).append(":messageReceived:").toString(),32);
    }
    if ((m_archive == null ||
        m_archive.recorderMessageReceived(conn,message)) &&
      isActive())
    {
      /* receive node with message */ 
      if (m_receiveNode)
      {
        /* unmarshall signed message */ 
        boolean recorded = message.isRecorded();
        // cargs[0] is the sender certificate, cargs[1] the inner message.
        Object[] cargs = Messages.unmarshallSignedMessage(message);
        message = (Message)cargs[1];
        String[] cert = (String[])cargs[0];
        /* mark the node of recorded messages */ 
        if (recorded)
        {
          // A trailing "*" marks the sender name on replayed messages.
          cert[0] = new StringBuffer().append(cert[0]).append("*").toString();
        }
        /* write out */ 
        count = m_control.write(BufferConversion.getBytes(cert),message.buffer,message.bufferLength);
        /* live polling message: refresh the sender's online state */ 
        if (!recorded)
        {
          // Only live polling messages whose first byte is below 2 refresh the peer.
          if (m_message == 2 &&
            (message.buffer[0] < 2))
          {
            ClassRegistry.doCommand("PeersApplet",112,cert[0]);
          }
        }
      }
      /* receive message only */ 
      else
      {
        /* write message */ 
        count = m_control.write(message.buffer,message.bufferLength);
      }
    }

    /* notify connection manager when the control is above high water */ 
    if (count > m_highWater)
    {
      // Reached only when count came from m_control, so it is non-null; m_highWater defaults to
      // 100.
      m_control.flush();
      ClassRegistry.doCommand("ConnectionManager",134,new Integer(m_message));
    }
  }

  /* transmit message */ 
  public void SendMsg(byte[] buffer,int length,int destId)
  {
    /* add keyboard flag */ 
    if (m_kbFilter)
    {
      // Prefix byte 5 goes in front of keyboard filter data; e.g. a 3-byte buffer becomes 4 bytes.
      byte[] newBuffer = new byte[length + 1];
      newBuffer[0] = 5;
      System.arraycopy(buffer,0,newBuffer,1,length);
      buffer = newBuffer;
      length++;
    }

    /* build message */ 
    Message objMsg = new Message(m_message,
    0,
    buffer,
    length,
    0,
    true);

    /* add the node name */ 
    if (m_sendNode)
      objMsg = Messages.marshallSignedMessage(m_node,objMsg);
    /* send message */ 
    send(objMsg);
  }

  /* Handles exceptions in ConnectionManagers messageReceived */ 
  public void messageError(Connection connection,String error)
  {
    /* stop listening and shut down the control */ 
    m_connection.removeMessageListener(this,m_message);
    // Forced stop, so the shutdown setting applies.
    toggleControl(TOGGLE_OFF,null,true);
  }

  /* archiveListeners */ 
  public void archiveSample()
  {
  }

  /* xApplet methods */ 

  private void abort()
  {
    if (m_stopThread != null)
    {
      m_stopThread.abort();
      m_stopThread = null;
    }
  }

  /* cancel a pending stop on web page revisits */ 
  public void start()
  {
    abort();
  }

  /* ArchiveListener Methods */ 

  /* pause notification */ 
  public void archivePause(boolean pausing, boolean offer)
  {
    m_paused=pausing;
  }

  /* record notification */ 
  public void archiveRecord(boolean recording, boolean offer)
  {
    m_record=recording;
    m_offline=offer;
    if (m_record && m_initializer != null)
    {
      /* resend the initial message so the recording starts with it */ 
      send(m_initializer);
    }
  }

  /* playback */ 
  public void archivePlayback(boolean playback, boolean offer)
  {
    m_playback=playback;
    m_offline=offer;
  }

  /**
   * Always returns true; receive feeds the control with no connection, send forwards a copy of the
   * message.
   */
  public boolean archivePlayback(Message msg, boolean receive, boolean send)
  {
    if (receive)
      messageReceived(null,msg);
    if (send)
      m_connection.send(new Message(msg));
    return(true);
  }

  protected void finalize() throws Throwable
  {
    if (m_verbose) System.out.println(new StringBuffer().append("finalize:").append(this).toString());
  }

  /* runtime */ 
  /* connects to the connection manager and registers this applet */ 
  public void run()
  {
    try
    {
      // Any failure leaves the applet unregistered, but the applet manager is still told
      // preloading finished.
      m_connection=(Connection)ClassRegistry.doCommand("ConnectionManager",119,null,true);
    }
    catch (Exception e)
    {
      m_connection=null;
    }

    if (m_connection != null &&
    /* ask if ok to preload */ 
      ClassRegistry.doBooleanCommand(new StringBuffer().append(m_name).append("PreloadApplet").toString(),100,null,true))
    {
      if (!m_kbFilter)
      {
        /* add to connection */ 
        m_connection.addMessageListener(this,m_message);
      }
      /* get node name */ 
      m_node = (String)ClassRegistry.doCommand("AppletManager",104,new Integer(0));
      // A missing node name falls back to Strings.OFFLINE.
      if (m_node == null)
        m_node = Strings.OFFLINE;
      /* get dir path from param or code */ 

      if (AppletParameters.getBoolean(this,"UsesTempDir",m_usesTempDir))
      {
        // The temp dir wins when both directory options are set.
        m_xParams = BufferConversion.getBytes(((String)ClassRegistry.doCommand("ConnectionManager",133,null,true)).getBytes(),0,1,0,false);
      }
      else if (AppletParameters.getBoolean(this,"UsesAppletDir",m_usesAppletDir))
      {
        m_xParams = BufferConversion.getBytes(((String)ClassRegistry.doCommand("ConnectionManager",129,null,true)).getBytes(),0,1,0,false);
      }

      /* add subscription */ 
      ClassRegistry.addClass(m_name,this);
    }
    /* tell the applet manager we finished preloading */ 
    ClassRegistry.doCommand("AppletManager",101,m_name);
    /* clean up once we are done */ 
    m_thread = null;
  }

  /* send */ 
  public void send(Message message)
  {
    if (m_debug)
    {
      message.dump(new StringBuffer().append(m_name).append(":send:").toString(),32);
    }
    boolean sendMessage = true;

    /* keep track of initial transmission for resynch */ 
    if (!m_initialized)
    {
      // The first message after a reset is kept so archiveRecord can resend it.
      m_initialized = true;
      m_initializer = message;
    }
    /* record */ 
    if (m_archive != null)
    {
      // When a recorder is set, its answer decides whether the message goes out.
      sendMessage = m_archive.recorderRecord(message);
    }
    if (sendMessage)
    {
      m_connection.send(message);
    }
  }

  /* reads applet parameters and starts the worker thread */ 
  public void init()
  {
    // With m_dllClass preset, Name and Control are not read and the thread is not started.
    int useDllClass = 0;

    if (m_dllClass != null)
    {
      useDllClass = 1;
    }
    else
    {
      m_name = AppletParameters.getString(this,"Name",m_name);
      m_kbFilter = (m_name.equals(KBFILTER));
      m_message = AppletParameters.getInteger(this,"Control",m_message);
    }

    /* class name */ 
    if (m_dllClass == null)
      m_dllClass = AppletParameters.getString(this,"DllClass",(m_className != null) ? m_className : new StringBuffer().append("dorlatro.nativecontrols.").append(m_name).append("Dll").toString());

    System.out.println(new StringBuffer().append(m_name).append(Strings.VERSION).toString());

    /* startup mode */ 
    m_host = (AppletParameters.getString(this,"Type","User").equalsIgnoreCase("Host"));

    m_userInit = AppletParameters.getInteger(this,"UserInit",m_userInit);
    m_hostInit = AppletParameters.getInteger(this,"HostInit",m_hostInit);

    /* wrap messages with the node name */ 
    m_sendNode = AppletParameters.getBoolean(this,"SendNode",m_sendNode);
    m_receiveNode = AppletParameters.getBoolean(this,"ReceiveNode",m_receiveNode);
    m_userList = AppletParameters.getBoolean(this,"UserList",m_userList);

    // Defaults to 100 regardless of the field's value.
    m_highWater = AppletParameters.getInteger(this,"HighWater",100);
    m_lowWater = AppletParameters.getInteger(this,"LowWater",m_lowWater);
    /* shutdown on destroy? */ 
    m_shutdown = AppletParameters.getBoolean(this,"Shutdown",m_shutdown);

    /* control position */ 
    Rectangle rect = AppletParameters.getScreenRectangle(this,100,100,100,100);
    // Only x and y are passed to the control; width and height are unused.
    m_args1 = rect.x;
    m_args2 = rect.y;

    /* allow applets to by verbose */
    m_verbose= AppletParameters.getBoolean(this,"Verbose",false);
    m_debug = AppletParameters.getBoolean(this,"Debug",false);
    /* allocate new thread */ 
    m_thread = new Thread(this);

    /* don't start when a dll class was preset */ 
    if (useDllClass == 0)
      m_thread.start();
  }

  public boolean isActive()
  {
    // Active means a control exists and no stop is pending.
    return ((m_control != null) && (m_stopEvent == null));
  }
}
