package dorlatro.utilities;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/**
 * Shares the system clipboard's text while enabled: a local change goes to the peers through
 * ConnectionManager 16 (cut to limit characters), and text from the peers is put on the clipboard
 * without being sent back.
 */
public class ClipboardHook implements Runnable
{
	private static final int POLL = 500;

	private boolean m_enabled;
	private int m_limit;
	private String m_text;
	private volatile Thread m_thread;

	public ClipboardHook(boolean enabled, int limit)
	{
		m_limit = limit;
		m_thread = new Thread(this, "clipboard");
		m_thread.setDaemon(true);
		enable(enabled);
		m_thread.start();
	}

	/**
	 * Turning it on takes the present text as known, so only later copies are sent.
	 */
	public synchronized void enable(boolean enabled)
	{
		if(enabled && !m_enabled)
			m_text = getText();
		m_enabled = enabled;
	}

	public synchronized void setContents(Object contents)
	{
		if(m_enabled && (contents instanceof String))
		{
			try
			{
				m_text = (String)contents;
				clipboard().setContents(new StringSelection(m_text), null);
			}
			catch(Exception e)
			{
				Utilities.exceptionHandler(e);
			}
		}
	}

	public void destroy()
	{
		m_thread = null;
	}

	public void run()
	{
		while(m_thread == Thread.currentThread())
		{
			String text = null;

			synchronized(this)
			{
				if(m_enabled)
				{
					text = getText();
					if((text == null) || text.equals(m_text))
						text = null;
					else
						m_text = text;
				}
			}
			if(text != null)
				ClassRegistry.doCommand("ConnectionManager", 16, text.length() > m_limit ? text.substring(0, m_limit) : text);
			try
			{
				Thread.sleep(POLL);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}

	private static Clipboard clipboard()
	{
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	private static String getText()
	{
		try
		{
			return (String)clipboard().getContents(null).getTransferData(DataFlavor.stringFlavor);
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
