package dorlatro.nativecontrols;

import java.util.Vector;

import dorlatro.utilities.AbortableEvent;

///////////////////////////////////////////////////////////////////////////////////
//																				 //
// The MessageQueue is the interface to the NativeControl that provides for		 //
// synchronous input of messages and data to the control.  All message and		 //
// data processing is done on this thread.										 //
//																				 //
///////////////////////////////////////////////////////////////////////////////////

public class MessageQueue implements Runnable
{
	private Vector m_queue = null;				// the message queue
	private AbortableEvent m_event = null;		// event to signal queued input
	private Thread m_thread = null;				// thread to do the input
	private MessageReceiver m_parent = null;	// message receiving context
	private boolean m_running = true;

	/**
	 * Aborting ends run only once the queue is empty, so items already queued are still delivered.
	 */
	public void stop()
	{
		m_event.abort();
	}

	// constructor
	MessageQueue(MessageReceiver parent)
	{
		// The event and vector must exist before the thread starts, because run reads both at
		// once.
		m_event = new AbortableEvent();
		m_queue = new Vector();
		m_parent = parent;

		m_thread = new Thread(this);
		// The thread starts inside the constructor, so the parent can be called before its own
		// construction finishes.
		m_thread.start();
	}

	// add message to the queue
	public void add(Object message, int flavor)
	{
		// The element is added before signalling so the woken thread finds it.
		m_queue.addElement(new MessageObject(MessageObject.MESSAGE, message, flavor));
		m_event.set();
	}

	public int size()
	{
		return m_queue.size();
	}

	// add data to the queue -- includes signature of the message recipient
	public void write(byte[] signature, byte[] data, int flavor)
	{
		m_queue.addElement(new MessageObject(MessageObject.SIGNED_DATA, signature, data, flavor));
		m_event.set();
	}

	// add data to the queue
	public void write(byte[] data, int flavor)
	{
		m_queue.addElement(new MessageObject(MessageObject.DATA, data, flavor));
		m_event.set();
	}

	protected void finalize() throws Throwable
	{
	}

	// flush the message queue
	public void flush()
	{
		// Drops pending items only; an item already taken by run is still delivered.
		m_queue.removeAllElements();
	}

	// message queue thread, drains the queue until the event is aborted
	public void run()
	{
		// Short-circuit: doWait is only reached when the queue is empty.
		while ((!m_queue.isEmpty()) || (m_event.doWait() != AbortableEvent.ABORTED))
		{
			while (!m_queue.isEmpty())
			{
				// Oldest first, so items reach the receiver in the order they were queued.
				MessageObject message;
				synchronized (m_queue)
				{
					if (m_queue.isEmpty())
						break;
					message = (MessageObject) m_queue.elementAt(0);
					m_queue.removeElementAt(0);
				}
				if (message.type == MessageObject.DATA)
					m_parent.ReceiveData((byte[]) message.data, message.flavor);
				else if (message.type == MessageObject.SIGNED_DATA)
					m_parent.ReceiveData((byte[]) message.signature, (byte[]) message.data, message.flavor);
				else if (message.type == MessageObject.MESSAGE)
					m_parent.ReceiveMessage(message.data, message.flavor);
			}
		}

		m_thread = null;
	}
}
