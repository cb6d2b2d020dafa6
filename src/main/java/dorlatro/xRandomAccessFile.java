/*
 * Serves a file-like stream from byte chunks pushed in through write(byte[], int, int): each chunk
 * is cached under the running receive offset, and reads copy from the chunk that starts at the
 * current offset, blocking on an event until it arrives. The total length is delivered by a
 * zero-length write and length() blocks until then, except in writable mode, where that wait is
 * released at construction. seek(SEEK_ABORT) and close() abort both waits, and close() also sends
 * a stop command through the class registry.
 */
package dorlatro;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.Utilities;

public class xRandomAccessFile extends RandomAccessFile
{
	/**
	 * doWait also returns this value on abort, so seek(69) is taken as an abort rather than a
	 * move.
	 */
	public static final int SEEK_ABORT = 'E';

	private File					m_file;
	private boolean				m_readOnly;

	private AbortableEvent		m_lengthEvent = new AbortableEvent(false, false);
	private long					m_length;

	private long					m_offset;

	private long					m_recvOffset;
	private long					m_dataOffset;
	private byte[]					m_data;

	private AbortableEvent		m_event = new AbortableEvent();
	private Hashtable				m_cache = new Hashtable();
	private Integer				m_stopRecord = new Integer(1);
	private Integer				m_stop = new Integer(2);
	private Object[]				m_read = new Object[]{new Integer(0), new Integer(0), null};
	private boolean				m_verbose;

	public void close() throws IOException
	{
		if (m_verbose)
			System.out.println("xrand:close()");

		if (m_readOnly)
			ClassRegistry.doCommand("ConnectionManager", 136, m_stop);
		else
			ClassRegistry.doCommand("ConnectionManager", 135, m_stopRecord);

		// Aborting after the stop command releases any thread still blocked in length() or
		// readCache().
		m_lengthEvent.abort();
		m_event.abort();

		super.close();
	}

	public xRandomAccessFile(String dir, File file, String mode) throws IOException
	{
		// The superclass always opens xDorlatro.file with "rw", whatever the mode; the name is
		// appended to dir with no separator added.
		super(Utilities.needUrl(dir)? File.separator + "xDorlatro.file" : dir + "xDorlatro.file", "rw");

		if (m_verbose)
			System.out.println("xrand:" + ((file != null)? file.getPath() : "") + ":" + mode);

		m_file = file;
		m_readOnly = mode.equals("r");

		// Any mode other than "r" is writable and releases the length wait at once, so length()
		// returns the tracked length, starting at 0.
		if (m_readOnly == false)
			m_lengthEvent.set();
		else
		{
			// m_readOnly is always true on this branch, so the second element is always null.
			m_read[2] = new String[]{(m_file != null)? m_file.getPath() : null, (m_readOnly == true)? null : "Active"};
			ClassRegistry.doCommand("ConnectionManager", 136, m_read);
		}
	}

	public int read(byte[] b) throws IOException
	{
		if (m_verbose)
			System.out.println("xrand:read(byte[]):" + b.length);

		// A read never spans two chunks: with a 100-byte chunk at 0 and an offset of 90, a 20-byte
		// read makes arraycopy throw.
		System.arraycopy(readCache(), (int)(m_offset - m_dataOffset), b, 0, b.length);

		m_offset += b.length;

		return b.length;
	}

	public int read(byte b[], int off, int len) throws IOException
	{
		if (m_verbose)
			System.out.println("xrand:read(byte[],int,int):" + off + ":" + len);

		System.arraycopy(readCache(), (int)(m_offset - m_dataOffset), b, off, len);

		m_offset += len;

		return len;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (m_verbose)
			System.out.println("xrand:write(byte[], int, int):" + off + ":" + len);

		if (len == 0)
		{
			// A zero-length write carries the total length in off.
			m_length = off;
			m_lengthEvent.set();
		}
		else
		{
			if (Messages.checkFileResponse(b))
			{
				Object[] o = Messages.unmarshallFileResponse(b);

				for (int i=0; i<o.length; i++)
					addCacheEntry((byte[])o[i]);
			}
			else
				addCacheEntry(b);

			m_event.set();
		}
	}

	public void write(byte b[]) throws IOException
	{
		if (m_verbose)
			System.out.println("xrand:write(byte[]):" + b.length);

		// Only the offset and length advance; the bytes themselves are not stored.
		m_offset += b.length;

		if (m_offset > m_length)
			m_length = m_offset;
	}

	public void seek(long pos) throws IOException
	{
		if (m_verbose)
			System.out.println("xrand:seek(long):" + pos);

		if (pos == SEEK_ABORT)
		{
			m_lengthEvent.abort();
			m_event.abort();

			pos = m_offset;
		}

		m_offset = pos;
	}

/*****************************************************************************************************************
	LOCAL METHODS
*****************************************************************************************************************/

	private void addCacheEntry(byte[] b)
	{
		// Keys are consecutive chunk starts: a 100-byte chunk then a 50-byte chunk get keys 0 and
		// 100, leaving m_recvOffset at 150.
		Long offset = new Long(m_recvOffset);
		byte[] value = (byte[])m_cache.get(offset);

		// A key already present keeps its chunk, and the receive offset is not advanced.
		if (value != null)
			System.out.println("duplicate cache entry:" + m_recvOffset);
		else
		{
			m_cache.put(offset, b);

			m_recvOffset += b.length;
		}
	}

	private byte[] readCache() throws IOException
	{
		if (m_verbose)
			System.out.println("xrand:readCache():" + m_offset);

		byte[] buf = null;

		// Search for current record in cache.
		for (;;)
		{
			buf = m_data;

			if ((buf == null) || (m_offset < m_dataOffset) || (m_offset >= (m_dataOffset + buf.length)))
			{
				// Determine if record is already in cache before getting a new record.
				m_data = buf = (byte[])m_cache.get(new Long(m_offset));

				if (buf != null)
					break;

				if (m_event.doWait() == SEEK_ABORT)
					throw new IOException("readCache:aborted");
			}
			else
				return buf;
		}

		// Only reached with a chunk found under key m_offset, so the chunk starts here.
		m_dataOffset = m_offset;

		return buf;
	}

	public long getFilePointer() throws IOException
	{
		if (m_verbose)
			System.out.println("xrand:getFilePointer():" + m_offset);

		return m_offset;
	}

	public long length() throws IOException
	{
		m_lengthEvent.doWait();

		if (m_verbose)
			System.out.println("xrand:length():" + m_length);

		return m_length;
	}
}
