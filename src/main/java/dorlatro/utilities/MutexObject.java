package dorlatro.utilities;

/**
 * A lock that the thread holding it may take again; it is free once each acquire has its release.
 */
public class MutexObject
{
	private Thread m_owner;
	private int m_count;

	public synchronized void acquire()
	{
		while((m_owner != null) && (m_owner != Thread.currentThread()))
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
				Utilities.exceptionHandler(e);
			}
		}
		m_owner = Thread.currentThread();
		m_count++;
	}

	public synchronized void release()
	{
		if((m_owner == Thread.currentThread()) && (--m_count == 0))
		{
			m_owner = null;
			notifyAll();
		}
	}
}
