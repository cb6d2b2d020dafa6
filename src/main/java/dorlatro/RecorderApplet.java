/*
 * Hosts a MessageRecorder, either as an applet in a page or standalone through main, which forces
 * offline mode. init reads the page parameters and starts a thread in run. Offline, that thread
 * first loads native libraries and creates the companion applets itself. It then gets a Connection
 * from ConnectionManager, builds the recorder, registers under NAME and loops forever: it waits on
 * m_event and plays whatever path playback stored last. Other code drives it through ClassRegistry
 * calls to doCommand, where command 5 rebuilds the recorder for a new node type. stop and start
 * use the same StopThread handoff as the other applets.
 */
package dorlatro;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;

import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.StopThread;

//////////
// CLASS //
//////////

public class RecorderApplet extends xApplet implements WindowListener, 
                                                       ClassConnection,
                                                       Runnable
{
    ///////////
    // Constants
    ///////////

    public static final String NAME = "RecorderApplet";
    /**
     * Opcodes 101 to 106 accepted by doCommand, alongside the bare numeric cases.
     */
    public static final int PLAYBACK = 101;
    public static final int SNAPSHOT = 102;
    public static final int SET_STATUS = 103;
    public static final int CONTROL_STARTING = 104;
    public static final int SET_DESCRIPTION = 105;
    public static final int RECORD = 106;

    ///////////
    // Properties
    ///////////

    private String[] m_args;
    /**
     * True only online. It selects the longer library list and allows ExportApplet to be loaded.
     */
    private boolean m_export;
    /**
     * Libraries loaded from TemporaryDirectory in this order when offline; online, init swaps in
     * m_xDlls, which adds the export library.
     */
    private String[] m_dlls = { "lkappsel.dll", "webdemvp.dll", "lkhost.dll", 
                                "lkvoice.dll", "lkvideo.dll" };
    private String[] m_xDlls = { "lkappsel.dll", "webdemvp.dll", "lkhost.dll", 
                                 "lkvoice.dll", "lkvideo.dll", "lkexport.dll" };
    private Thread m_thread;
    private StopThread m_stopThread;
    private Connection m_connection;
    private boolean m_host;
    private boolean m_verbose;
    private boolean m_hotkey;
    private boolean m_autoRecord;
    private int m_localLimit;
    private int m_remoteLimit;
    private int m_voiceLimit;
    private int m_voiceGap;
    private MessageRecorder m_recorder;
    private Rectangle m_rectangle;
    private String m_title;
    private String m_path;
    private String m_owner;
    private String m_description;
    /**
     * Wakes the run loop for each playback request; m_title, m_path, m_local and m_rectangle carry
     * the request.
     */
    private AbortableEvent m_event = new AbortableEvent();
    private boolean m_local;
    private boolean m_prompts;
    private boolean m_destroyed = false;

    //////////
    // stop() //
    //////////

    public void stop()
    {
        if (m_stopThread == null)
        {
            m_stopThread = new StopThread(this);
            m_stopThread.start();
        }
    }

    ///////////////
    //  loadExportApplet()
    ///////////////

    private void loadExportApplet()
    {
        // ExportApplet is loaded only online, only for a host and only when exporting. Command 0
        // returns a Boolean once ExportApplet is registered, so any other reply means it still has
        // to be loaded.
        if ((m_export) && (xApplet.m_offline == false) && (m_host))
        {
            if ((ClassRegistry.doCommand("ExportApplet", 0, null) 
                 instanceof Boolean) == false)
            {
                String[] commandData = new String[2];        

                // 1. Applet name

                commandData[0] = "ExportApplet";

                // 2. applet URL formatted for .ASP

                commandData[1] = (String)ClassRegistry.doCommand
                    ("ConnectionManager", 129, null)
                    + "ExportApplet" + ".asp" + 
                    (String)ClassRegistry.doCommand
                    ("ConnectionManager", 131, null);

                // ConnectionManager command 118 receives the applet name and a URL built from the
                // replies to commands 129 and 131 around "ExportApplet.asp".
                ClassRegistry.doCommand("ConnectionManager", 
                                        118, 
                                        commandData);
            }
        }
    }

    //////////
    // RecorderApplet() //
    //////////
    
    public RecorderApplet (String[] args)
    {
        // for the console window

        m_args = args;

        // force offline mode!

        xApplet.m_offline = true;

        // m_offline is set before init runs, so init leaves m_export false and run loads the
        // libraries and applets locally.
        readConfig();
    }

    //////////
    // RecorderApplet() //
    //////////
    
    public RecorderApplet ()
    {

    }

    //////////
    // destroy() //
    //////////

    public void destroy()
    {
        // Guards against a second destroy.
        if (m_destroyed)
        {
            return;
        }

        m_destroyed = true;

        abort();

        if (m_thread != null)
        {
            // run's loop only leaves when m_event is null, so the thread is stopped directly.
            m_thread.stop();
        }

        ClassRegistry.remClass(NAME, this);

        // The recorder exists only if a connection was found.
        if (m_recorder != null)
        {
            m_recorder.destroy();
        }

        if (m_verbose)
        {
            System.out.println(NAME + ":destroyed");
        }
    }

    //////////
    // loadApplets() //
    //////////

    private boolean loadApplets()
    {
        // Returns false if any library is missing, in which case run exits the process with status
        // 1. TemporaryDirectory is joined to the names without a separator.
        boolean loaded = false;
        String tempDirectory = AppletParameters.getString(this, "TemporaryDirectory", "???");
        boolean filesExist = true;

        for (int i = 0; i < m_dlls.length; i++)
        {
            File dll = new File(tempDirectory + m_dlls[i]);

            if (dll.exists() == false)
            {
                filesExist = false;
                break;
            }
        }

        if (filesExist)
        {
            for (int i = 0; i < m_dlls.length; i++)
            {
                System.load(tempDirectory + m_dlls[i]);
            }

            ConnectionApplet connect = new ConnectionApplet();

            connect.init();

            PeersStubApplet peers = new PeersStubApplet();

            peers.init();

            ChatApplet chatApplet = new ChatApplet();

            chatApplet.init();

            // Registers this object under the same key a PreloadApplet would use, so the applet
            // created next finds a preload entry; this class answers commands 0 and 100 with true.
            ClassRegistry.addClass("ViewportApplet" + PreloadApplet.NAME, this);

            ViewportApplet viewportApplet = new ViewportApplet();

            viewportApplet.init();

            ClassRegistry.addClass("VoiceApplet" + PreloadApplet.NAME, this);

            LkVoiceApplet voiceApplet = new LkVoiceApplet();

            voiceApplet.init();

            ClassRegistry.addClass("VideoApplet" + PreloadApplet.NAME, this);

            VideoApplet videoApplet = new VideoApplet();

            videoApplet.init();

            if (m_export)
            {
                ClassRegistry.addClass("ExportApplet" + PreloadApplet.NAME, this);

                ExportApplet exportApplet = new ExportApplet();

                exportApplet.init();
            }

            // make sure all DLLs are loaded so
            // this thread can begin its work

            ClassRegistry.doCommand("AppletManager", 1, "ViewportApplet", true);
            ClassRegistry.doCommand("AppletManager", 1, "VoiceApplet", true);
            ClassRegistry.doCommand("AppletManager", 1, "VideoApplet", true);

            if (m_export)
            {
                ClassRegistry.doCommand("AppletManager", 1, "ExportApplet", true);
            }

            loaded = true;
        }

        return loaded;
    }

    //////////
    // playback() //
    //////////

    public void playback(String path, String title)
    {
        // A null path means local playback.
        playback(path, title, (path == null));
    }

    //////////
    // playback() //
    //////////

    public void playback(String path, String title, boolean local)
    {
        // the applet must be running to accept playback commands

        if (m_connection != null)
        {
            // Requests are ignored until run has found a connection. The fields are read by the
            // run loop after the event wakes it, and the bounds are cleared so play gets null.
            m_title						= title;
            m_path						= path;
            m_local						= local;
            m_event						.set();
            m_rectangle					= null;
        }
    }

    ///////////
    ////  main()
    //////////

	public static void main(String[] args) throws IOException 
	{
        // init starts the worker thread, so main returns while that thread keeps the program
        // running.
        new RecorderApplet(args).init();
    }

    public void windowOpened(WindowEvent event)
    {
    }

    public void windowClosed(WindowEvent event)
    {
    }

    public void windowDeiconified(WindowEvent event)
    {
    }

    public void windowActivated(WindowEvent event)
    {
    }

    /////////////
    //  windowClosing()
    ////////////

    public void windowClosing(WindowEvent event)
    {
        // The listener is attached only in offline mode, so closing the recorder window ends the
        // standalone program.
        System.exit(0);
    }

    /////////////
    //  windowDeactivated()
    ////////////

    public void windowDeactivated(WindowEvent event)
    {
    }

    /////////////
    //  windowIconified()
    ////////////

    public void windowIconified(WindowEvent event)
    {
    }

	//////////
	// doCommand() //
	//////////

	public Object doCommand(int opCode, Object condition)
	{
		Object answer = null;

		if (m_verbose)
		{
			System.out.println(NAME + ":" + opCode + ":" + condition);
		}

		switch (opCode)
		{
            // 0: see if the applet is loaded and ready

			case 0:
			{
				answer = new Boolean(true);
			}
			break;

            // 1: is display currently active?

			case 1:
			{
				// Commands arrive through the registry entry, which run adds only after creating
				// m_recorder.
				answer = new Boolean(m_recorder.isShowing());
			}
			break;

            // 2: show recording window

			case 2:
			{
				m_recorder.show(true);
			}
			break;

            // 3: terminate recording

			case 3:
			{
				m_recorder.stop();
				m_recorder.show(false);
			}
			break;

			// Opcodes 6 to 9 and 11 are accepted without action and return null, so they are not
			// reported as unknown.
			case 6:
			{
			}
			break;

			case 7:
			{
			}
			break;

			case 8:
			{
			}
			break;

			case 9:
			{
			}
			break;

            // 4: dispatch a message

			case 4:
			{
				dispatchMessage((Message)condition);
			}
			break;

            // 5: node type change

			case 5:
			{
				// The comparison is case-sensitive, unlike the Type check in init.
				m_host = ((String)condition).equals("Host");

                // The old recorder is stopped and hidden, then replaced by one built for the new
                // role with the same limits, bounds and description. loadExportApplet is then
                // retried, because the node may now be a host.
                m_recorder.stop();
                m_recorder.show(false);

				m_recorder = new MessageRecorder 
                                (m_connection, 
                                 (String)ClassRegistry.doCommand
                                 ("ConnectionManager", 
                                  133, null, true), 
                                  m_host, m_host, true, xApplet.m_offline,
                                  m_prompts, m_autoRecord, m_owner);

				m_recorder.setBounds(m_localLimit, m_remoteLimit, m_voiceLimit,
							  	     m_voiceGap);

				m_recorder.setBounds(m_rectangle);

                if (m_description != null)
                {
                    m_recorder.setDescription(m_description);
                }

                loadExportApplet();						
			}
			break;

			case 11:
			{
			}
			break;

            // 100: is the applet started and ready for message passing?

            case 100:
            {
                answer = new Boolean(true);
            }
            break;

            // 101: Play back a recording

            case PLAYBACK:
            {
                // Expects Object[]{String path, Boolean local}; any other shape is ignored. The
                // title is always null on this path.
                if (condition instanceof Object[])
                {
                    Object[] params = (Object[])condition;

                    if ((params[0] instanceof String) && (params[1] instanceof Boolean))
                    {
                        playback((String)params[0], null, 
                                 ((Boolean)params[1]).booleanValue());
                    }
                }
            }
            break;

            // 102: Snapshot

            case SNAPSHOT:
            {
                // Snapshots are taken only when the HotKey parameter is on.
                if (m_hotkey)
                {
                    m_recorder.snapshot();
                }
            }
            break;

            // 103: Set status

            case SET_STATUS:
            {
                m_recorder.setStatus((Integer)condition);
            }
            break;

            // 104: a control is starting

            case CONTROL_STARTING:
            {
                if (condition instanceof Object[])
                {
                    Object[] params = (Object[])condition;

                    if ((params[0] instanceof Integer) 
                        && (params[1] instanceof ArchiveListener))
                    {
                        // The recorder's reply is passed back to the caller unchanged.
                        answer = m_recorder.controlStarting((Integer)params[0],
                                                            (ArchiveListener)params[1]);
                    }
                }
            }
            break;

            // 105: Set description

            case SET_DESCRIPTION:
            {
                // Description changes and panel show/hide requests from callers are honoured only
                // in AutoRecord mode.
                if (m_autoRecord && (condition instanceof String))
                {
                    m_recorder.setDescription((String)condition);
                }
            }
            break;

            // 106: Show/hide recording panel

            case RECORD:
            {
                if (m_autoRecord && (condition instanceof Boolean))
                {
                    m_recorder.show((Boolean)condition);
                }
            }
            break;

            // anything else...

			default:
			{
				System.out.println(NAME + ":UNKNOWN:" + "doCommand:" + opCode);
			}
			break;
		}

		return answer;
	}

	//////////
	// abort() //
	//////////

	private void abort()
	{
		if (m_stopThread != null)
		{
			// Cancelling the pending stop and clearing the field lets the next stop start a fresh
			// StopThread.
			m_stopThread.abort();
			m_stopThread = null;
		}
	}

	//////////
	// start() //
	//////////

	public void start()
	{
        // Cancels a stop that is still pending.
        abort();
    }

    //////////
    // finalize()
    //////////

    protected void finalize() throws Throwable
    {
        if (m_verbose)
        {
            System.out.println("finalize:" + this);
        }
    }

    //////////
    // dispatchMessage() //
    //////////

    private void dispatchMessage(Message message)
    {
        switch (message.getRequest())
        {
            // recorder request: 1 stops the recording

            case 4017:
            {
	            // Request 4017 carries an Integer as the first unmarshalled element; only 1 stops
	            // the recording and other values are ignored.
	            if (((Integer)Messages.unmarshallRecorderRequest(message)[0]).intValue() == 1)
                {
                    m_recorder.stop();
                }
            }
            break;

            default:
            {
                // Any other request is dumped as unknown.
                message.dump(NAME + ":UNKNOWN:" + "dispatchMessage:", 0);
            }
            break;
        }
    }

    //////////
    // run() //
    //////////

	public void run()
	{
        // offline, the applets have to be loaded here first

        boolean start = (xApplet.m_offline) ? loadApplets() : true;

        // Online, the companion applets are assumed already loaded, so start is true.
        if (start)
        {
            // first look for a connection from the connection manager

            try
            {
                // ConnectionManager command 119 supplies the Connection. A failure counts as no
                // connection, and then no recorder is built and the applet is not registered.
                m_connection = (Connection)ClassRegistry.doCommand
                    ("ConnectionManager", 
                     119, 
                     null, true);
            }
            catch (Exception moduleException)
            {
                m_connection = null;
            }

            if (m_connection != null)
            {
                m_recorder = new MessageRecorder 
                                (m_connection, 
                                 (String)ClassRegistry.doCommand
                                 ("ConnectionManager", 
                                  133, null, true), 
                                 m_host, m_host, true, xApplet.m_offline,
                                 m_prompts, m_autoRecord, m_owner);

				m_recorder.setBounds(m_localLimit, m_remoteLimit, m_voiceLimit,
							  	     m_voiceGap);

                m_recorder.setBounds(m_rectangle);

                if (m_description != null)
                {
                    m_recorder.setDescription(m_description);
                }

			    ClassRegistry.addClass(NAME, this);
            }
        }

        // Runs even without a connection; it does nothing offline.
        loadExportApplet();

		// AppletManager is notified with opcode 101 whether or not the start succeeded.
		ClassRegistry.doCommand("AppletManager", 101,
								NAME);

        if (!start)
        {
            // Offline and missing libraries: the standalone program exits with status 1.
            System.exit(1);
        }     
        else if (xApplet.m_offline) 
        {
            m_recorder.addWindowListener(this);

            // A first command-line argument is played at once as a local path; otherwise the empty
            // recording window is shown.
            if (m_args.length > 0)
            {
                m_recorder.play(null, m_args[0], true, false, m_rectangle);
            }
            else
            {
                m_recorder.show(true);
            }
        }

        // Each wakeup plays the latest stored request. The fourth argument is true when the
        // recorder window is not already showing.
        while (m_event != null)
        {
            m_event.doWait();
            m_recorder.play(m_title, m_path, m_local, !m_recorder.isShowing(), 
                            m_rectangle);					
        }

        m_thread = null;
	}

    //////////
    // init() //
    //////////

    public void init()
    {
        System.out.println(NAME + Strings.VERSION);

        // Type is compared case-insensitively; anything other than "Host" makes this a user.
        m_host = AppletParameters.getString(this, "Type", "User").
                                                  equalsIgnoreCase("Host");

        // Default bounds of 200 for each value when the page gives none.
        m_rectangle = AppletParameters.getScreenRectangle(this, 200, 200, 
                                                          200, 200);

		// All four values go to the recorder's setBounds; only RemoteLimit defaults to a non-zero
		// value.
		m_localLimit = AppletParameters.getInteger(this, "LocalLimit", 0);

		m_remoteLimit = AppletParameters.getInteger(this, "RemoteLimit", 20971520);

		m_voiceLimit = AppletParameters.getInteger(this, "VoiceLimit", 0);

		m_voiceGap = AppletParameters.getInteger(this, "VoiceGap", 0);

        m_hotkey = AppletParameters.getBoolean(this, "HotKey", false);

        m_autoRecord = AppletParameters.getBoolean(this, "AutoRecord", false);

        m_owner =  AppletParameters.getString(this, "Owner", null);

        m_prompts = AppletParameters.getBoolean(this, "RecordPrompts", true);

        m_description = AppletParameters.getString(this, "Description", null);

        // Exporting is tied to online mode; the offline constructor has already set m_offline, so
        // it stays off there.
        m_export = !xApplet.m_offline;

        if (m_export)
        {
            m_dlls = m_xDlls;
        }

        // The worker thread does all loading and playback, so init returns at once.
        m_thread = new Thread(this);

        m_thread.start();
    }
}
