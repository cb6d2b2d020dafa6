/*
 * Thread that waits 1111 ms on its own monitor, then destroys the given applet unless abort() was
 * called.
 */
package dorlatro.utilities;

import java.applet.Applet;

public class StopThread extends Thread
{
	private Applet m_parent = null;
	private boolean m_abort = false; 
	
	public StopThread(Applet parent)
	{
		m_parent = parent;
	}

	private synchronized void msWait(int msTimeout)
	{
		try
		{
			this.wait(msTimeout);
		}
		catch (Exception e)
		{	
		}
	}

	public synchronized void abort()
	{
		m_abort = true;
		this.notifyAll();
	}

	protected void finalize() throws Throwable
	{
	}

	public void run()
	{
		msWait(1111);
		// abort() notifies this monitor, so the wait can end early and destroy is skipped.
		if (!m_abort)
			m_parent.destroy();
	}
}
