package dorlatro.nativecontrols;

import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.Utilities;

import netscape.security.PrivilegeManager;

///////////////////////////////////////////////////////////////////////////////////
//																				 //
// The NativeControl class is a wrapper for a dll that can send and receive      //
// messages and data. Data is transferred only between the NativeControl		 //
// and an external context.  The external context is responsible for parsing		 //
// and interpreting data.  The NativeControl notifies a MessageSender			 //
// when data is present in the native dll.  The interface						 //
// MessageReceiver provides for messages and data coming from the external		 //
// context to be passed to the dll.												 //
//																				 //
///////////////////////////////////////////////////////////////////////////////////

public class NativeControl extends Thread implements MessageReceiver
{
	/**
	 * Flavor codes for queued messages. START needs two worker threads, STOP and SHUTDOWN one
	 * each.
	 */
	static final int INIT = 0;
	static final int INITIALIZE = 1;
	static final int START = 2;
	static final int CONTROL = 3;
	static final int STOP = 4;
	static final int SHUTDOWN = 5;

	private MessageSender m_sender = null; // sender context
	private Class m_dllClass = null;	// dll we'll load and make methods in
	/**
	 * Built during field initialization, so the queue thread is running before the constructor
	 * body; the INIT message is therefore queued last, once every field it needs is set.
	 */
	private MessageQueue m_queue = new MessageQueue(this); // message queue
	private NativeStartThread m_startThread = null; // thread running the native Start
	private NativeStopThread m_stopThread = null; // thread running the native Stop or Shutdown
	private NativeDll m_dll = null;		// instance of dll interface
	/**
	 * Thread.start may be called only once per thread, so these flags make StartControl and
	 * StopControl queue their step only once.
	 */
	private boolean m_started = false;	// prevent control being started twice
	private boolean m_stopping = false; // prevent NativeDll being stopped twice
	private boolean m_verbose = false;
	/**
	 * Count of running workers: start thread, stop thread and this control's run loop.
	 */
	private int m_threads = 0;
	private String m_name = null;		// dll to load

	// message receiver part
	//
	// receive messages on main thread
	public void ReceiveMessage(Object message, int flavor) {
		if (m_verbose)
			System.out.println("NativeControl:ReceiveMessage:" + flavor + ":start");

		// instantiate dll if necessary
		NativeDll dll = m_dll;
		// m_dll is null only in a Netscape browser; each call then makes a fresh instance and
		// enables the privilege on this thread before the native call.
		if (dll == null)
		{
			dll = dllInstance();
			PrivilegeManager.enablePrivilege("UniversalLinkAccess");
		}

		try
		{
		switch (flavor)
		{
			case INIT:
			{
				int[] init = (int[])message;
				dll.Init(init[0],init[1],init[2]);
				break;
			}
			case INITIALIZE:
			{
				Object[] initData = (Object[])message;
				int[] init = (int[])initData[0];
				dll.Initialize(init[0],init[1],init[2],(byte[])initData[1]);
				break;
			}
			case START:
			{
				// Counted before either thread starts, so one that finishes early cannot bring the
				// count to zero. this.start() runs the output loop in run().
				threadCount(2);
				m_startThread.start();
				this.start();
				break;
			}
			// Payload is {Integer type, byte[] body, Integer len}; any other message is ignored.
			case CONTROL:
			{
				// control the applet
				if (message instanceof Object[])
				{
					Object[] control = (Object[])message;
					dll.DispatchMsg(((Integer)control[0]).intValue(),(byte[])control[1],((Integer)control[2]).intValue());
				}
				break;
			}
			case STOP:
			{
				threadCount(1);
				m_stopThread.start();
				break;
			}
			case SHUTDOWN:
			{
				// Set before start so the stop thread sees it and calls Shutdown instead of Stop.
				m_stopThread.shutdown = true;
				threadCount(1);
				m_stopThread.start();
				break;
			}
			default:
				System.out.println(m_name + ":ReceiveMessage:default");
				break;
		}
		}
		catch(Exception e)
		{
			Utilities.exceptionHandler(e);
		}

		if (m_verbose)
			System.out.println("NativeControl:ReceiveMessage:" + flavor + ":exit");
	}

	public void control(int type, byte[] body, int len)
	{
		// control the applet
		Object[] control = new Object[3];
		control[0] = new Integer(type);
		// A null body becomes one zero byte with length 1, so the dll never receives null.
		control[1] = (body != null) ? body : new byte[1];
		control[2] = new Integer((body != null) ? len : 1);
		m_queue.add(control,CONTROL);
	}

	// increase or decrease thread count
	public synchronized int threadCount(int count)
	{
		// Example: START gives 2, Start returns 1, STOP 2, stop thread 1, run loop ends 0 and
		// SendExit follows. Only a decrement can trigger it.
		m_threads += count;
		if ((count == -1) && (m_threads == 0))
		{
			// stop the message queue and thread
			m_queue.stop();

			// close down the native method thread
			m_sender.SendExit();
		}
		return(m_threads);
	}

	// constructor
	public NativeControl(MessageSender sender, String name, int appModule, int type, int subType, byte[] coder)
	{
		try
		{
			// On failure m_dllClass stays null and dllInstance then returns null.
			m_dllClass = Class.forName(name);
		}
		catch(Exception e)
		{
			Utilities.exceptionHandler(e);
		}
		m_name = name;
		m_sender = sender;
		// Outside Netscape one instance is kept and used for every call.
		if (!dorlatro.PrivilegeManager.netscapeBrowser())
			m_dll = dllInstance();
		m_startThread = new NativeStartThread(this);
		m_stopThread = new NativeStopThread(this);

		// set up initialization 
		int[] init = new int[3];
		init[0] = appModule;
		init[1] = type;
		init[2] = subType;
		// A null coder selects Init; otherwise Initialize receives the coder.
		if (coder == null)
			m_queue.add(init,INIT);
		else
		{
			Object[] initData = new Object[2];
			initData[0] = init;
			initData[1] = coder;
			m_queue.add(initData,INITIALIZE);
		}
	}

	// receive control messages for any class
	public void ReceiveData(byte[] from, byte[] message, int len)
	{
		// instantiate dll if necessary
		NativeDll dll = m_dll;
		if (dll == null)
		{
			dll = dllInstance();
			PrivilegeManager.enablePrivilege("UniversalLinkAccess");
		}
		try
		{
			dll.ReceiveNodeMsg(from, message, len);
		}
		catch(Exception e)
		{
			Utilities.exceptionHandler(e);
		}
	}

	public void ReceiveData(byte[] message, int len)
	{
		// instantiate dll if necessary
		NativeDll dll = m_dll;
		if (dll == null)
		{
			dll = dllInstance();
			PrivilegeManager.enablePrivilege("UniversalLinkAccess");
		}
		try
		{
			dll.ReceiveMsg(message, len);
		}
		catch(Exception e)
		{
			Utilities.exceptionHandler(e);
		}
	}

	// start the control running
	public synchronized void StartControl()
	{
		// start the NativeControl running
		if (!m_started)
		{
			// Queued, not run here, so START is processed after INIT on the queue thread.
			m_queue.add(null,START);
			m_started = true;
		}
	}

	// take control down, serialize control closing (all threads quit when all gone)
	public void StopControl()
	{
		// The no-argument form always requests Stop, never Shutdown.
		boolean shutdown = false;
		StopControl(shutdown);
	}

	// take control down, serialize control closing (all threads quit when all gone)
	public synchronized void StopControl(boolean shutdown)
	{
		if (!m_stopping)
		{
			// Only the first request is queued; later calls, even asking for shutdown, are
			// ignored.
			m_queue.add(null,shutdown ? SHUTDOWN : STOP);
			m_stopping = true;
		}
	}

	// write data to the dll, it'll be processed on another thread
	public int write(byte[] data, int len)
	{
		// The length travels as the queue flavor and returns as ReceiveData's len. The result
		// counts items still pending.
		m_queue.write(data,len);
		return(m_queue.size());
	}

	public int write(byte[] from, byte[] data, int len)
	{
		m_queue.write(from,data,len);
		return(m_queue.size());
	}

	// user control of client user highlighting
	public void userControl(String clientID, String userID, boolean illustrate, boolean swap)
	{
		byte[] body;
		String[] users;
		Integer controlType = new Integer(swap ? 1 : 0);
		// Example: clientID "abc", userID "xy" gives 1+3+5+2+1 = 12; with swap, 1+3 = 4.
		Integer len = new Integer(1 + clientID.length() + (swap ? 0 : 5 + userID.length() + 1));
		if (swap)
		{
			users = new String[1];
			users[0] = clientID;
		}
		else
		{
			// userID precedes clientID in the body.
			users = new String[2];
			users[0] = userID;
			users[1] = clientID;
		}
		// Without swap the first five bytes hold the header written below: int 1 in bytes 0-3, the
		// illustrate flag in byte 4.
		body = BufferConversion.getBytes(users,swap ? 0 : 5,true,false);
		if (!swap)
		{
			BufferConversion.intToBytes(1,body,0,4);
			BufferConversion.intToBytes(illustrate ? 1 : 0,body,4,1);
		}

		// control the applet
		Object[] control = new Object[3];
		control[0] = controlType;
		control[1] = body;
		control[2] = len;
		m_queue.add(control,CONTROL);
	}

	protected void finalize() throws Throwable
	{
	}

	// create a new dll instance
	public NativeDll dllInstance()
	{
		NativeDll dll = null;
		try
		{
			// A new instance on every call, or null if instantiation fails.
			dll = (NativeDll)m_dllClass.newInstance();
		}
		catch(Exception e)
		{
			Utilities.exceptionHandler(e);
		}
		return dll;
	}

	// flush the queue
	public void flush()
	{
		m_queue.flush();
	}

	// NativeDll thread
	public void run()
	{
		if (m_verbose)
			System.out.println("NativeControl:run:start");

		int[] appModule = new int[1];
		byte[] lastBuf;
		// Starts at 2048 bytes; a larger size from SendMsgProc grows it and the call is repeated.
		byte[] buf = new byte[2048];
		lastBuf = buf;

		// continue receiving messages and passing them to the assigned client until we're dead
		int msgSize = 0;
		while (m_sender != null)
		{
			// refetch dll
			appModule[0] = 0;
			NativeDll dll = m_dll;
			if (dll == null)
			{
				dll = dllInstance();
				PrivilegeManager.enablePrivilege("UniversalLinkAccess");
			}

			// dll returns 0 when we've stopped, or a size larger than the buffer to ask for more room
			msgSize = dll.SendMsgProc(buf, appModule);
			if (msgSize > buf.length)
				buf = new byte[msgSize];
			else if (msgSize == 0)
				break;
			else
			{
				// appModule[0] becomes the flavor. buf is reused on the next pass, so its contents
				// hold only during SendMsg.
				m_sender.SendMsg(buf, msgSize, appModule[0]);
				// After a message fills an enlarged buffer, go back to the original 2048-byte one.
				if (msgSize == buf.length)
					buf = lastBuf;
			}
		}

		// decrease the thread count
		threadCount(-1);

		if (m_verbose)
			System.out.println("NativeControl:run:exit");
	}
}
