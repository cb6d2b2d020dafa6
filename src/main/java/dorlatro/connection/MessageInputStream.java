/*
 * Presents a queue of Message objects as one byte stream. Write() appends a message and wakes
 * readers. Read() waits while the queue is empty and eof() has not been called, then copies bytes
 * from the head messages. When the queue grows past the high-water mark, it is flushed and a
 * command goes to ConnectionManager through ClassRegistry.
 */
package dorlatro.connection;

import java.io.InputStream;
import java.util.Vector;

import dorlatro.utilities.ClassRegistry;

public class MessageInputStream 
	extends InputStream
{
	public long totalWrites = 0;
	public long totalReads = 0;
	public long totalDataWritten = 0;
	public long totalDataRead = 0;
	private int m_lowWater;
	private int m_highWater = Integer.MAX_VALUE;
	private Vector m_queue = new Vector();
	private boolean m_eof;	// no more data may be written to queue

	MessageInputStream()
	{} // MessageInputStream
	
	
	public int read()
	{
		System.out.println("MessageInputStream: read() not supported!!!");
		return 0;
	} // read

	public int read(byte b[])
	{
		return Read (b, 0, b.length);
	} // read
	
	
	public int read(byte b[], int off, int len)
	{
		return Read (b, off, len);
	} // read


	public InputStream getStream()
	{
		return this;
	} // getStream

	
	MessageInputStream(int highWaterMark, int lowWaterMark)
	{
		m_highWater = highWaterMark;
		m_lowWater = lowWaterMark;
	} // MessageInputStream


	public synchronized void eof()
	{
		m_eof = true;
		notifyAll();
	} // eof


	public int size()
	{
		return m_queue.size();
	} // size


	public synchronized void Write(Message content)
	{
		totalWrites++;
		totalDataWritten += content.bufferLength;

		m_queue.addElement(content);

		// Only the two-argument constructor lowers m_highWater. With a mark of 100, queuing the
		// 101st message empties the queue except a partly read head, so the new message is dropped
		// too.
		if (m_queue.size() > m_highWater)
		{
			flush();
			
			ClassRegistry.doCommand( "ConnectionManager", 
									 134, 
									 new Integer( 3 ) );
		}
		notifyAll();
	} // write

	public void dump(String tag, int dumpSize)
	{
		if (!m_queue.isEmpty())
		{
			Message m = (Message)m_queue.elementAt(0);
			m.dump(tag, dumpSize);
		}
	} // dump
	
	protected void finalize() throws Throwable 
	{
	} // finalize


	// drops all queued messages except a partially read head message
	public synchronized void flush()
	{
		if (m_queue.isEmpty())
			return;
		Message m = (Message)m_queue.elementAt(0);
		m_queue.removeAllElements();
		if (m.bytesConsumed>0)
			m_queue.addElement(m);
	} // flush


	public synchronized int Read(byte destBuf[], int offset, int len)
	{
		// There is a single wait: a wake-up with nothing queued and no eof returns 0 instead of
		// waiting again.
		if (m_queue.isEmpty ( ) && ( ! m_eof ))
			try { wait ( ); } catch (Exception e) {}
		
		totalReads++;
		int bread = 0;

		while (!m_queue.isEmpty() && (len>0))
		{
			Message m = (Message)m_queue.elementAt(0);
			int amt = m.read(destBuf, offset, len, false);
			totalDataRead += amt;
			bread += amt;
			// A positive bytesConsumed means the head still has unread bytes, so it stays queued
			// and the loop stops. Otherwise the head is removed and the next message fills the
			// rest of destBuf.
			if (m.bytesConsumed>0)
				break;
			else
			{
				m_queue.removeElementAt(0);
				len -= amt;
				offset += amt;
			}
		} //while

		if (bread > 0)
			return bread;
		else if (m_eof)
			return -1;
		else
			return 0;
	} // Read

} // MessageInputStream
