/*
 * Once a second, writes the elapsed time, less any paused spans, into a label as text from
 * FontUtilities.formatTime, until the event is aborted; then it resets the label to 00:00. Pause()
 * and Resume() must alternate, since Resume adds the gap since the last Pause to the paused total.
 */
package dorlatro.utilities;

import java.awt.Label;

import dorlatro.awt.FontUtilities;

public class TimeThread extends Thread
{
	private Label m_timeLabel = null;
	private boolean m_resetOnExit = true;
	private AbortableEvent m_event = new AbortableEvent();
	private long m_start,m_adjust,m_pausedStart,m_pausedTime;
	private volatile boolean m_paused = false;
	
	public TimeThread(Label timeLabel, long adjust)
	{
		m_timeLabel = timeLabel;
		m_adjust = adjust;
	}
	
	public TimeThread(Label timeLabel)
	{
		m_timeLabel = timeLabel;
	}
		
	public long elapsedTimeMillis()
	{
		if(m_start > 0)
		{
			return (System.currentTimeMillis() - m_start - m_pausedTime);
		}
		else
		{
			// Before run() sets the start, this reports the size of the adjustment.
			return m_adjust < 0 ? -m_adjust : m_adjust;
		}
	}

	public void Pause()
	{
		m_pausedStart = System.currentTimeMillis();
		m_paused = true;
	}

	public void abort()
	{
		// A paused thread still waits on the event, so the abort ends it at once.
		m_event.abort();
	}

	public void Resume()
	{
		m_pausedTime += System.currentTimeMillis() - m_pausedStart;
		m_paused = false;
	}

	public long currentTimeMillis()
	{
		return System.currentTimeMillis() - m_pausedTime;
	}
	
	public void run()
	{
		// A negative adjust backdates the start: -5000 makes the first display read five seconds.
		m_start = System.currentTimeMillis() + m_adjust;
		
		// Each one-second timeout gives a tick; only abort() makes msWait return ABORTED.
		while(m_event.msWait(1000) != AbortableEvent.ABORTED)
		{
			if(!m_paused)
			{
				m_timeLabel.setText(FontUtilities.formatTime(elapsedTimeMillis()));
			}
		}
		
		if(m_resetOnExit)
		{
			m_timeLabel.setText("00:00");
		}
	}
}
