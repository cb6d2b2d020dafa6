package dorlatro.utilities;

/**
 * A resettable signal that waiting threads can also be told to abort. By default it resets itself
 * once the last waiter has returned.
 */
public class AbortableEvent
{
	public final static int TIMEOUT = -1;
	public final static int ABORTED = 69;
	private boolean m_abort,m_aborted,m_set,m_autoReset = true;
	private int m_reference;

	public synchronized void reset()
	{
		m_aborted =  m_abort = m_set = false;
	}
	
	public synchronized void set() 
	{
		m_set = true;
		this.notifyAll();
	}

	public String toString()
	{
    	if (isAborting())
    		return "abort";
    	else
    		return isSet() ? "set" : ""; 
	}

	/* ---------- Constructors ---------- */
	public AbortableEvent()
	{
	}

	public AbortableEvent(boolean initialState)
	{
		m_set = initialState;
	}

	public AbortableEvent(boolean initialState, boolean autoReset)
	{
		m_set = initialState;
		m_autoReset = autoReset;
	}

	public int doWait()
	{
		return msWait(0);
	}

	public synchronized void aborted()
	{
		m_aborted = true;
		this.notifyAll();
	}
	
	/*
	 * Waits until the event is set or the timeout elapses (0 waits without a timeout).
	 * Returns ABORTED when aborting, 0 when set, TIMEOUT otherwise.
	 */
	public synchronized int msWait(int msTimeout)
	{
		// Counts the threads inside msWait, so that auto-reset waits until the last of them
		// leaves.
		m_reference++;

		while (!m_set) 
		{
			try
			{
				if (msTimeout > 0)
					this.wait(msTimeout);
				else
					this.wait();
			}
			catch (Exception e1)
			{
			}
			// With a timeout the wait happens only once, so any wakeup returns. This can report
			// TIMEOUT before msTimeout has fully passed.
			if (msTimeout > 0)
				break;
		}

		if (m_reference > 0)
			m_reference--;
		
		boolean set = m_set;
		// While aborting, the event stays set, so every later waiter also gets ABORTED.
		if (m_autoReset && (m_reference == 0) && !m_abort)
			m_set = false;
		
		return m_abort ? ABORTED : (set ? 0 : TIMEOUT);
	}

	public synchronized void abort()
	{
		abort(false);
	}
	
	/*
	 * Signals an abort; when wait is true, blocks until aborted() is called.
	 */
	public synchronized void abort(boolean wait)
	{
		m_abort = true;
		set();
		if (wait && !m_aborted)
		{
			try
			{
				this.wait();
			}
			catch (Exception e1)
			{
			}
		}
		// Clearing the flags after aborted() has answered lets the event be used again. m_set is
		// left true.
		if (wait && m_autoReset)
			m_aborted =  m_abort = false;
	}

	/*
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
	}

	/*
	 * Resets the event if it was set; returns whether it was set.
	 */
	public synchronized boolean clear()
	{
		if (!m_set)
			return false;
		else
		{
			reset();
			return true;
		}
	}
	
	public synchronized boolean isSet()
	{
		return m_set;
	}

	public synchronized boolean isAborting()
	{
		return m_abort;
	}
}
