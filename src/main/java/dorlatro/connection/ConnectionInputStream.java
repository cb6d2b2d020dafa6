/*
 * Turns queued Message objects into a buffered byte stream. write() hands each Message to a
 * MessageInputStream queue. Every read goes through a BufferedInputStream of bfrSize bytes and a
 * DataInputStream stacked on that queue. eof() lets blocked reads finish.
 */
package dorlatro.connection;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import dorlatro.utilities.Utilities;

public class ConnectionInputStream extends InputStream 
{
	private MessageInputStream m_io = null;
	private DataInputStream m_is = null;
	
	public ConnectionInputStream(int bfrSize)
	{
		m_io = new MessageInputStream();
		m_is = new DataInputStream(new BufferedInputStream(m_io,bfrSize));
	} // ConnectionInputStream


	public int read() throws IOException
	{
		return m_is.read();
	} // read
	
	
	public int read(byte b[]) throws IOException
	{
		return m_is.read(b);
	} // read
	
	
	public int read(byte b[], int off, int len) throws IOException
	{
		return m_is.read(b, off, len);
	} // read


	public DataInputStream getDataInputStream()
	{
		return m_is;
	} // getDataInputStream

	public ConnectionInputStream(int bfrSize, int highWaterMark, int lowWaterMark)
	{
		m_io = new MessageInputStream(highWaterMark, lowWaterMark);
		m_is = new DataInputStream(new BufferedInputStream(m_io,bfrSize));
	} // ConnectionInputStream


	public void eof()
	{
		m_io.eof();
	} // eof


	protected void finalize() throws Throwable
	{
	} // finalize

	
	public int size()
	{
		return m_io.size();
	} // size


	public void purge()
	{
		try
		{
			m_io.flush();
			// MessageInputStream keeps InputStream's default available() of 0, so this count
			// covers only bytes already held in the buffer. The flush() just before drops queued
			// messages except a partly read head.
			int avail = m_is.available();
			if (avail>0)
				m_is.skip(avail);
		}
		catch (Exception e) {}
	} // purge


	public void write(Message content)
	{
		m_io.Write(content);

	} // write

	public void dump(String tag, int dumpSize)
	{
		try
		{
			int available = m_is.available();
			if (available==0)
			{
				Utilities.println(tag + " - stream empty!");
			}
			else
			{
				byte bfr[] = new byte[available>dumpSize?dumpSize:available];
				// This read consumes up to dumpSize buffered bytes, so dumping removes them from
				// the stream.
				m_is.readFully(bfr);
				Utilities.DumpBuffer ( bfr, tag );
			}
		}
		catch (Exception e) {}

		m_io.dump(tag, dumpSize);
	} // dump
} // ConnectionInputStream
