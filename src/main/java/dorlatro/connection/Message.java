/*
 * Holds one protocol message: a 16-byte header of fixed marker bytes, length, control, flags,
 * route, request and inflated size, plus an optional payload buffer. Reading constructors can
 * first parse an HTTP request or status line and its headers, then read the header, size the
 * buffer from its length field and undo the XOR masking. Writing builds a byte image that may
 * start with an HTTP response line, XOR-mask the header and buffer, or pass the buffer through a
 * Cipher. Three independent flag bits track header XOR, buffer XOR and cipher encryption, and each
 * transform toggles its own bit so the matching call undoes it. Payload reads may inflate a
 * compressed buffer in steps, keeping their progress in bytesConsumed and zipStream, and the
 * written images are cached until setRoute or copy clears them.
 */
package dorlatro.connection;

import java.awt.TextArea;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.FileUtilities;
import dorlatro.utilities.Utilities;

/**
 * Protocol message: a 16 byte header followed by an optional data buffer,
 * optionally wrapped in an HTTP response header.
 **/

public class Message
{
	// XOR key for header and buffer obfuscation (placeholder values)
	private static final byte [] encrypt = new byte[27];

	/**
	 * Values held in httpStatus. readHttpHeader maps a received 408 to HTTP_TIMEOUT and a received
	 * 401 to HTTP_AUTHORIZATION, so callers compare against these constants and never against the
	 * raw wire code.
	 */
	public static final int HTTP_OK				 = 200;
	public static final int HTTP_TIMEOUT		 = 504;
	public static final int HTTP_AUTHORIZATION	 = 407;


	/**
	 * Header byte layout used by the accessors below: 0-1 marker, 2-4 length, 5-6 control, 7-8
	 * flags, 9-10 route, 11-12 request, 13-15 inflated size, which is the message count for
	 * chained messages.
	 */
	public static final int HEADER_SIZE	= 16;

	/**
	 * Normally owned by this message. After copy() it is the parent's own array, so setters then
	 * change both messages.
	 */
	public byte [] header	= new byte[HEADER_SIZE];
	/**
	 * The payload size is bufferLength, not buffer.length, because the non-copying constructor
	 * keeps the caller's array at whatever length it has.
	 */
	public byte [] buffer	= null;

	public int bufferLength = 0;

	/**
	 * Together with bytesConsumed, this is the resume state for read(byte[],int,int,boolean) when
	 * a payload is delivered over several calls; both are reset once the buffer is exhausted.
	 */
	public InflaterInputStream zipStream	= null;

	/**
	 * httpHeader is the first line read by readHttpHeader. httpBody collects the header lines that
	 * follow it, each ending in a newline.
	 */
	public String	httpHeader = null;
	public String	httpBody   = null;
	public int		httpStatus;
	public int		contentLength;
	public int		bytesConsumed = 0;
	/**
	 * Set by readHttpHeader: 1 for a POST whose line contains /Proxy, 2 for any other POST, 4 for
	 * a GET. It keeps its default of 0 for status responses.
	 */
	public int		connectionType;

	boolean m_dumpToFile = false;
	boolean m_debug		 = false;

	/**
	 * Cached write images, one raw and one with an HTTP prefix. Only setRoute and copy clear them,
	 * so other header or buffer changes made after the first write are not reflected in later
	 * writes.
	 */
	private byte [] writeBuffer		= null;
	private byte [] httpWriteBuffer	= null;

	/**
	 * All flag tests read the two-byte field at offsets 7-8 and check whether every bit of the
	 * given mask is set.
	 */
	public boolean isHost()			{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_HOST) == FLAG_HOST;}
	public boolean isUpdate()		{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_UPDATE) == FLAG_UPDATE;}
	public boolean isArchive()		{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_ARCHIVE) == FLAG_ARCHIVE;}
	public boolean isEncrypted()	{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_ENCRYPTED) == FLAG_ENCRYPTED;}
	public boolean isIncremental()	{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_INCREMENTAL) == FLAG_INCREMENTAL;}
	public boolean isRecorded()		{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_RECORDED) == FLAG_RECORDED;}

	/**
	 * Tests the cipher flag of a header that lies at an arbitrary offset inside a larger array,
	 * such as a write image that has an HTTP prefix.
	 */
	private static boolean isEncrypted(byte [] header, int offset)	  {return (BufferConversion.bytesToInt(header, offset+7, 2) & FLAG_ENCRYPTED) == FLAG_ENCRYPTED;}
	public boolean isEncrypted(boolean inHeader)					  {return isEncrypted(header, 0, inHeader);}
	/**
	 * Tests the XOR state rather than the cipher state: header true checks FLAG_HEADER_ENCRYPTED
	 * and false checks FLAG_BUFFER_ENCRYPTED. The no-argument isEncrypted() checks FLAG_ENCRYPTED
	 * instead.
	 */
	public static boolean isEncrypted(byte [] buffer, int offset, boolean header)
	{
		return(header ? (BufferConversion.bytesToInt(buffer, offset + 7, 2) & FLAG_HEADER_ENCRYPTED) == FLAG_HEADER_ENCRYPTED
					  : (BufferConversion.bytesToInt(buffer, offset + 7, 2) & FLAG_BUFFER_ENCRYPTED) == FLAG_BUFFER_ENCRYPTED);
	}

	public static int getFlags(byte [] header, int offset)	      {return BufferConversion.bytesToInt(header, offset + 7, 2);}
	public int getFlags()									      {return BufferConversion.bytesToInt(header, 7, 2);}
	private static void setFlags(byte [] header, int offset, int flags){BufferConversion.intToBytes(flags, header, offset + 7, 2);}
	public void setFlags(int flags)								  {BufferConversion.intToBytes(flags, header, 7, 2);}

	public boolean isEmbedded()		{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_EMBEDDED) == FLAG_EMBEDDED;}

	public  static int	  getRoute(byte [] header)		{return BufferConversion.bytesToInt(header, 9, 2);}
	public				  int getRoute()				{return BufferConversion.bytesToInt(header, 9, 2);}
	public static void    setRoute(byte [] header, int i) {BufferConversion.intToBytes(i, header, 9, 2);}
	/**
	 * Clears both write caches so that a message rerouted after being written is rebuilt with the
	 * new route.
	 */
	public        void    setRoute(int i)
						  {
							BufferConversion.intToBytes(i, header, 9, 2);
							writeBuffer = null;
                            httpWriteBuffer = null;
						  }

	public static int	  getControl(byte [] header)		  {return BufferConversion.bytesToInt(header, 5, 2);}
	public				  int getControl()					  {return BufferConversion.bytesToInt(header, 5, 2);}
	public static void    setControl(byte [] header, int i) {BufferConversion.intToBytes(i, header, 5, 2);}
	public        void    setControl(int i)					  {BufferConversion.intToBytes(i, header, 5, 2);}

	public  static int    getRequest(byte [] header)		{return BufferConversion.bytesToInt(header, 11, 2);}
	public				  int getRequest()					{return BufferConversion.bytesToInt(header, 11, 2);}
	public        void    setRequest(int i)					{BufferConversion.intToBytes(i, header, 11, 2);}

	/**
	 * The length field counts the 11 header bytes from offset 5 onward plus the payload. A
	 * 100-byte payload is stored as 111, and this returns 100.
	 */
	public				  int getSize()						{return (BufferConversion.bytesToInt(header, 2, 3) - 11)		;}
	private static void	  setSize(byte [] header, int offset, int size){ BufferConversion.intToBytes(size + 11, header, offset + 2, 3);}
	public        void    setSize(int size)					{ BufferConversion.intToBytes(size + 11, header, 2, 3);}

	/**
	 * This is the decompressed payload length when FLAG_COMPRESSED is set. For a CHAIN message it
	 * holds the number of messages bundled inside.
	 */
	public int 						 getInflatedSize()					{return BufferConversion.bytesToInt(header, 13, 3);}
	public static int                getInflatedSize(byte[] header, int offset){return BufferConversion.bytesToInt(header, offset + 13, 3);}
	public void                      setInflatedSize(int size)			{BufferConversion.intToBytes(size, header, 13, 3);}

	public boolean isLastPacket()			{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_FINAL) == FLAG_FINAL;}
	public boolean isCompressed()			{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_COMPRESSED) == FLAG_COMPRESSED;}
	public boolean isPadded()				{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_PADDED) == FLAG_PADDED;}
	public boolean isContinuation()			{return (BufferConversion.bytesToInt(header, 7, 2) & FLAG_CONTINUATION) == FLAG_CONTINUATION;}
	/**
	 * A header is accepted only when its first two bytes are 16 and 4. The length field is not
	 * checked here.
	 */
	public boolean isValid()				{return (header[0] == 16 && header[1] == 4);}
	public static boolean isValid(byte [] b){return (b[0]      == 16 && b[1]      == 4);}

	/**
	 * Exact prefix match on the status line, so only a 200 from HTTP/1.0 or HTTP/1.1 counts.
	 */
	public static boolean httpOk(String s)
	{
		return s.startsWith("HTTP/1.1 200") || s.startsWith("HTTP/1.0 200");
	}

	public static boolean httpAuthorization(String s)
	{
		return s.startsWith("HTTP/1.1 407") || s.startsWith("HTTP/1.1 401")
			|| s.startsWith("HTTP/1.0 407") || s.startsWith("HTTP/1.0 401");
	}

	/**
	 * Shares the parent's header and buffer arrays rather than copying them. It resets the read
	 * progress, both write caches and the quick-decrypt cache, because those belonged to the
	 * parent's state.
	 */
	public void copy(Message Parent)
	{
		header = Parent.header;
		bytesConsumed = 0;
		zipStream = null;
		buffer = Parent.buffer;
		bufferLength = Parent.bufferLength;
		httpWriteBuffer = null;
		writeBuffer = null;
		m_quickDecrypt = null;
	}

	public Message(Message Parent)
	{
		this(Parent, null);
	}
	
	/**
	 * Copies the parent's header. If a Cipher is given and the cipher flag is set, the parent's
	 * buffer is decrypted into a new array; otherwise the payload is copied byte for byte. Header
	 * and buffer XOR are then removed.
	 */
	public Message(Message Parent, Cipher c)
	{
		// parent copy constructor
		System.arraycopy(Parent.header,  0, header, 0, header.length);

		// The test reads the header just copied, which still has the parent's cipher flag.
		if (c != null && isEncrypted())
		{
			buffer = c.decrypt(Parent.buffer, Parent.bufferLength, (isPadded()));
			bufferLength = buffer.length;
			// Cipher output may differ in length from the input, for example when padding is
			// removed, so the length field is rewritten and the cipher and padding bits are
			// cleared.
			setSize(bufferLength);
			setFlags(getFlags() & FLAG_CLEAR_ENCRYPTED);

			if (m_debug)
				dump("copy/decrypt:"+bufferLength,16);
		}
		else
		{
			if ((bufferLength = Parent.bufferLength) > 0)
			{
				buffer = new byte[bufferLength];
				System.arraycopy(Parent.buffer,  0, buffer, 0, bufferLength);
			}
		}

		decrypt(false);
	}

	/**
	 * Builds an inflated copy: the parent's whole payload is read through read(), which
	 * decompresses it. The parent is expected to have FLAG_COMPRESSED set, since that bit is
	 * removed by subtraction.
	 */
	public Message(Message Parent, boolean stream)
	{
		// parent copy constructor
		System.arraycopy(Parent.header,  0, header, 0, header.length);
		buffer = Parent.read();
		bufferLength = buffer.length;
		setSize(bufferLength);
		setFlags(getFlags()-FLAG_COMPRESSED);
	}

	/**
	 * Builds a fresh header with the marker bytes, route 0 and inflated size 0. With create false,
	 * b is kept by reference, and length may be smaller than b.length.
	 */
	public Message(int control, int request, byte [] b, int length, int flags, boolean create)
	{
		header[0] = 16;
		header[1] = 4;
		setSize(length);
		setControl(control);
		setFlags(flags);
		setRoute(0);
		setRequest(request);
		setInflatedSize(0);
		bufferLength = length;

		if (!create)
			buffer = b;
		else
		if (bufferLength > 0)
		{
			buffer = new byte[bufferLength];
			System.arraycopy(b,  0, buffer,  0, bufferLength);
		}
	}

	public Message(int control, int request, byte [] b, int length, int flags)
	{
		this(control, request, b, length, flags, false);
	}

	/**
	 * A null b gives an empty message: the length field is set to 0 and buffer stays null.
	 */
	public Message(int control, int request, byte [] b)
	{
		this(control, request, b, (b != null ? b.length : 0), 0);
	}

	public Message(int control, int request, byte [] b, boolean create)
	{
		this(control, request, b, (b != null ? b.length : 0), 0, create);
	}

	/**
	 * The stream and byte-array forms always undo the XOR masking after reading and never expect
	 * an HTTP wrapper.
	 */
	public Message(FileInputStream fis) throws Exception
	{
		read(new DataInputStream(fis), true, false);
	}

	public Message(ByteArrayInputStream bais) throws Exception
	{
		read(new DataInputStream(bais), true, false);
	}

	public Message(DataInputStream dis, boolean encrypt) throws Exception
	{
		read(dis, encrypt, false);
	}

	public Message(DataInputStream dis, boolean encrypt, boolean https) throws Exception
	{
		read(dis, encrypt, https);
	}

	public Message(DataInputStream dis, boolean encrypt, boolean https, boolean proxy, boolean authorization) throws Exception
	{
		read(dis, encrypt, https, proxy, authorization);
	}

	private void read(DataInputStream dis, boolean encrypt, boolean https) throws Exception
	{
		read(dis, encrypt, https, false, false);
	}

	/**
	 * In HTTP mode, readHttpHeader runs first. A returned length of 0, from an error status, a
	 * streaming GET with no length or a proxy-side failure, means no binary header follows, so the
	 * message keeps only the fields readHttpHeader set.
	 */
	private void read(DataInputStream dis, boolean encrypt, boolean https, boolean proxy, boolean authorization) throws Exception
	{
		Exception eoe = null;

		if (!https || (https 	&&
							   (contentLength = readHttpHeader(dis, proxy, authorization)) != 0))
		{
			// The length field at bytes 2-4 lies outside the header XOR range of bytes 11-15, so
			// readData can size the buffer before any unmasking.
			dis.readFully(header, 0, header.length);

			if (!isValid())
			{
				dump("invalid protocol header", 0);
				eoe = new Exception("invalid protocol header");
			}
			else
			{
				eoe = readData(dis, encrypt);
			}
		}

		if (eoe != null)
			throw eoe;
	}

	/**
	 * For callers that have already taken the 16 header bytes off the stream; only the payload is
	 * read here.
	 */
	public Message(DataInputStream dis, boolean encrypt, byte [] encryptedHeader)  throws Exception
	{
		System.arraycopy(encryptedHeader, 0, header, 0, header.length);
		Exception eoe = readData(dis, encrypt);

		if (eoe != null)
			throw eoe;
	}

	/**
	 * Reads a header and payload from the file's current position, then removes both XOR layers.
	 * Read errors are held back and rethrown after validation, so an invalid header is reported
	 * without reading a payload.
	 */
	public Message(RandomAccessFile raf) throws Exception
	{
		Exception eoe = null;

		try
		{
			raf.read(header, 0, header.length);
		}
		catch (Exception e)
		{
			eoe = e;
		}

		if (eoe == null)
		{
			if (!isValid())
			{
				dump("invalid header", 0);
				eoe = new Exception("invalid header");
			}
			else
			{
				int size = allocBuffer();

				if (size > 0)
				try
				{
					raf.read(buffer, 0, size);
				}
				catch (Exception e)
				{
					eoe = e;
				}

				if (eoe == null)
					decrypt(false);
			}
		}

		if (eoe != null)
			throw eoe;
	}

	/**
	 * Treats everything after the header as payload. For a 40-byte array and startOffset 0, the
	 * buffer gets 24 bytes.
	 */
	public Message(byte [] b, int startOffset)
	{
		this(b, startOffset, b.length - startOffset - HEADER_SIZE);
	}

    /**
     * Synchronized so that concurrent writers build each image only once. The first call's
     * encryption flags and cipher decide the cached bytes, and later calls with other arguments
     * get the same image.
     */
    private synchronized byte [] getWriteBuffer(boolean encryptHeader, boolean encryptBuffer, Cipher c, String httpHeader)
    {
        byte [] wb;

        if (httpHeader != null)
        {
            if (httpWriteBuffer == null)
                httpWriteBuffer = fillWriteBuffer(encryptHeader, encryptBuffer, c, httpHeader);

            wb = httpWriteBuffer;
        }
        else
        {
            if (writeBuffer == null)
                writeBuffer = fillWriteBuffer(encryptHeader, encryptBuffer, c, null);

            wb = writeBuffer;
        }

        return wb;
    }

	/**
	 * Uses the same flag for header and buffer XOR. In HTTP mode the image starts with the fixed
	 * 200 OK response line.
	 */
	public void write(OutputStream fos, boolean encrypt, Cipher c, boolean https) throws Exception
	{
		write(fos, encrypt, encrypt, c, (https ? m_httpHeader : null));
	}

	public void write(OutputStream fos, boolean encrypt, boolean https) throws Exception
	{
		write(fos, encrypt, encrypt, null, (https ? m_httpHeader : null));
	}

	public void write(OutputStream fos, boolean encryptHeader, boolean encryptBuffer, Cipher c, String httpHeader) throws Exception
	{
		fos.write(getWriteBuffer(encryptHeader, encryptBuffer, c, httpHeader));
	}

	/**
	 * Writes the raw cached image with no HTTP prefix and no cipher.
	 */
	public void write(RandomAccessFile raf, boolean encrypt) throws Exception
	{
		raf.write(getWriteBuffer(encrypt, encrypt, null, null));
	}

	/**
	 * Returns the payload from offset size to the end. With bufferLength 100 and size 4, that is
	 * bytes 4-99.
	 */
	public byte []			getBytes(int size)			  {return BufferConversion.getBytes(getBuffer(size, bufferLength - size), size, 0, bufferLength - size);}
	public byte [] 			getBytes(int offset, int size){return BufferConversion.getBytes(getBuffer(offset, size), offset, 0, size);}
    /**
     * For a cipher-encrypted message, returns the quickDecrypt cache instead of the buffer, so
     * quickDecrypt must run first. offset and size are used only for the debug length check.
     */
    public byte [] 			getBuffer(int offset, int size)
    {
        byte[] rc;

        if (isEncrypted())
        {
            if (m_debug && (m_quickDecrypt == null || m_quickDecrypt.length < (offset + size)))
                Utilities.trace("Quick Decrypt!");

            rc = m_quickDecrypt;
        }
        else
            rc = buffer;

        return rc;
    }

	/**
	 * Reads through getBuffer, so it sees decrypted bytes when the payload is cipher-encrypted.
	 */
	public int				getInt(int offset, int size){return BufferConversion.bytesToInt(getBuffer(offset, size), offset, size);}
	/**
	 * Writes into buffer itself, never into the quick-decrypt cache, and does not clear the write
	 * caches.
	 */
	public void				setInt(int value, int offset, int size)	{BufferConversion.intToBytes(value, buffer, offset, size);}

	/**
	 * Sizes the result to the inflated length when compressed, otherwise to bufferLength, and asks
	 * for full decompression so that one call fills the array.
	 */
	public byte [] read()
	{
		int length = (isCompressed() ? getInflatedSize() : bufferLength);

		byte [] b = new byte[length];

		read(b, 0, length, true);

		return b;
	}

	/**
	 * Copies or inflates the payload into b. It returns the bytes delivered by this call and
	 * records partial progress in bytesConsumed. Exceptions are logged and swallowed, so a short
	 * count is the only sign of failure.
	 */
	public synchronized int read(byte [] b, int offset, int length, boolean decompress)
	{
		int rx = 0;

		try
		{
			int received;

			while (bufferLength > 0)
			{
				boolean compressed = isCompressed();

				int read = 0;
				// The total deliverable for this buffer: the raw length, or the inflated length
				// for compressed data.
				int size = (!compressed ? bufferLength : getInflatedSize()); // get available read length

				// Resumes from earlier calls. For plain data, the consumed count is also the copy
				// offset into buffer.
				if (bytesConsumed > 0)
				{
					read += bytesConsumed;		  // had left over from last read
					size -= bytesConsumed;
				}

				// Example: 100 bytes remain and length is 40, so 40 are delivered now.
				received = (size > length ? length : size); // get largest read size

				if (!compressed)
				{
					System.arraycopy(buffer, read, b, offset, received);	// copy uncompressed data directly
				}
				else
				{
					// Created lazily over the whole compressed buffer and kept across calls, so
					// inflation continues where it stopped.
					if (zipStream == null)
						zipStream = new InflaterInputStream(new ByteArrayInputStream(buffer, 0, bufferLength));

					received = zipStream.read(b, offset, received);			  // decompress & give to user
				}

				rx += received;

				// Everything remaining was delivered, so the stream is dropped and the next read
				// starts from the beginning.
				if (received == size)					  // finished with this buffer
				{
					zipStream = null;					  // close zip input stream
					bytesConsumed = 0;					  // reset consumed bytes
					break;
				}
				else								  // not all this buffer has been decompressed
				  if (size > received)
				  {
					  bytesConsumed += received;			 // indicate the amount we are keeping

					  if (!decompress)
						break;							 // coming back next time for the rest
				  }

				length -= received;						 // stats for next inflate call
				offset += received;
			}
		}
		catch (Exception e)
		{
			dump("caught:" + e, 64);
			Utilities.exceptionHandler(e);
		}

		return rx;
	}

	private byte [] encryptHeader(boolean encrypt)
	{
		return encryptHeader(header, 0, encrypt);
	}

	/**
	 * XOR-toggles header bytes 11-15 (request and inflated size) with key bytes 0-4. It acts only
	 * when the requested state differs from the current one, so repeated calls are harmless.
	 */
	private static byte [] encryptHeader(byte [] header, int offset, boolean encrypt)
	{
		boolean wasEncrypted = isEncrypted(header, offset, true);

		if (!wasEncrypted && encrypt || wasEncrypted && !encrypt )
		{
			int e = 0;

			for (int x = offset + 11; x < offset + HEADER_SIZE; ++x, ++e)
				header[x] ^= Message.encrypt[e % 26];

			// The flag bit is changed by subtraction or addition, which is correct because the
			// state was tested above.
			if (wasEncrypted)
				setFlags(header, offset, getFlags(header, offset)-FLAG_HEADER_ENCRYPTED);
			else
				setFlags(header, offset, getFlags(header, offset)+FLAG_HEADER_ENCRYPTED);
		}

		return header;
	}

	/**
	 * Cipher-decrypted prefix of the payload, kept apart from buffer so that buffer stays
	 * encrypted.
	 */
	private byte [] m_quickDecrypt;

	public byte [] quickDecrypt(Cipher c)
	{
		return quickDecrypt(c, 8);
	}

	/**
	 * Decrypts with padding as the length and reuses the cached result unless it is shorter than
	 * padding. It returns the cache unchanged, possibly null, when no cipher is given or the
	 * buffer is not cipher-encrypted.
	 */
	public byte [] quickDecrypt(Cipher c, int padding)
	{
		if (c != null && isEncrypted())
			 if (m_quickDecrypt == null || m_quickDecrypt.length < padding)
				m_quickDecrypt = c.decrypt(buffer, padding);

		if (m_debug)
		{
			Utilities.DumpBuffer(header, 0, "quickDecrypt:", null, false);
			Utilities.DumpBuffer(m_quickDecrypt, 0, null, null, true);
		}

		return m_quickDecrypt;
	}

	/**
	 * Replaces buffer with the cipher output, then updates the length field and clears the cipher
	 * and padding bits. Without a cipher, or with the bit clear, the buffer is returned as is.
	 */
	public byte [] decrypt(Cipher c)
	{
		if (c != null && isEncrypted())
		{
			buffer = c.decrypt(buffer, bufferLength, isPadded());
			bufferLength = buffer.length;
			setSize(bufferLength);
			setFlags(getFlags() & FLAG_CLEAR_ENCRYPTED);

			if (m_debug)
				dump("decrypt:"+bufferLength,16);
		}

		return buffer;
	}

	/**
	 * Always removes the header XOR. The buffer XOR is removed only when all is false; passing
	 * true leaves the buffer's XOR state unchanged.
	 */
	public byte [] decrypt(boolean all)
	{
		encryptHeader(false);

		if (!all)
			encryptBuffer(false);

		return buffer;
	}

	/**
	 * Parses either a request line (POST or GET) or a status line, then the header lines up to the
	 * blank line. It returns the content length, or 0 when no binary message follows. In proxy
	 * mode, errors are not thrown; control is set to RECONNECT instead.
	 */
	private int readHttpHeader(DataInputStream dis, boolean proxy, boolean authorization) throws Exception
	{
		Exception eoe = null;

		httpHeader = dis.readLine();

		if (httpHeader == null)
			eoe = new Exception("HTTP closed");
		else
		if (httpHeader.indexOf("HTTP/") == -1)
			eoe = new Exception("invalid HTTP format\n" + httpHeader);

		if (eoe == null)
		{
			httpStatus = HTTP_OK;

			if (httpHeader.startsWith("POST"))
			{
				// proxy or host connection
				connectionType = (httpHeader.indexOf("/Proxy") != -1 ? 1 : 2);
			}
			else
			if (httpHeader.startsWith("GET"))
				connectionType = 4; // streaming connection
			else
			{
				// Characters 9-12 of a status line hold the code: for "HTTP/1.1 200 OK" the
				// substring is "200 ", which trims to 200.
				httpStatus = Integer.parseInt(httpHeader.substring(9,13).trim());

				if (httpStatus == 200)
					httpStatus = HTTP_OK;
				else
				if (httpStatus == 408)
					httpStatus = HTTP_TIMEOUT;
				else
				if (httpStatus == 401)
					httpStatus = HTTP_AUTHORIZATION;
			}

            // streaming requests carry the route id as BID=<id>
            if (connectionType == 4)
            {
                int bidLocation = httpHeader.indexOf("BID=");
                if (bidLocation != -1)
                {
                    // Short.SIZE is 16, so this skips 4 characters, the length of "BID=". For "GET
                    // /s?BID=12 HTTP/1.1" the route becomes 12.
                    bidLocation += Short.SIZE >> 2;
                    int indexOfSpaceAfterID = httpHeader.indexOf(" ", bidLocation);
                    int routeID = 0;
                    if (indexOfSpaceAfterID != -1)
                        routeID = Integer.parseInt(httpHeader.substring(bidLocation, indexOfSpaceAfterID));
                    else
                        routeID = Integer.parseInt(httpHeader.substring(bidLocation));
                    setRoute(routeID);
                }
            }
			// contentLength starts at -1 to mark the header as not yet seen. Only the first
			// Content-Length line counts, read after its 15-character prefix.
			httpBody = "";
			contentLength = -1;

			String line = dis.readLine();

			// e.g. Content-Length: 8

			while (line != null && line.length() > 0)
			{
				httpBody += line + "\n";

				if (contentLength == -1)
					if (line.startsWith("Content-Length:"))
						contentLength = Integer.parseInt(line.substring(15).trim());

				line = dis.readLine();
			}

			// Every connection type except streaming must send a length; a streaming GET without
			// one yields 0, so no binary message is read.
			if (eoe == null && contentLength == -1)
			{
				if (connectionType != 4)
					eoe = new Exception("Content-Length: ?");
				else
					contentLength = 0;
			}
			
			// For a non-OK status, the response body is drained so that the stream stays aligned
			// for the next message.
			if (eoe == null && httpStatus != HTTP_OK)
			{
				Utilities.println("HTTP " + httpStatus);

				if (contentLength > 0)
					dis.readFully(new byte[contentLength]);

				// When authorization handling is enabled, a proxy-authentication status is turned
				// into a route/disconnect message and not an error.
				if (authorization && httpStatus == HTTP_AUTHORIZATION)
				{
					// alter message to simulate closed https connection
					setRequest(ROUTE);
					setRoute  (DISCONNECT);
				}
				else
					eoe = new Exception("HTTP/x.x " + httpStatus);

				contentLength = 0;
			}
		}

		if (eoe != null)
		{
			if (!proxy)
				throw eoe;

			setControl(RECONNECT);
		}

		return contentLength;
	}

	/**
	 * Returns any read failure instead of throwing it, so that the callers can merge it with their
	 * own validation errors.
	 */
	private Exception readData(DataInputStream dis, boolean encrypt)
	{
		Exception eoe = null;

		int size = allocBuffer();

		if (size > 0)
			try
			{
				dis.readFully(buffer, 0, size);
			}
			catch (Exception e)
			{
				return e;
			}

		// Removes the header and buffer XOR that the sender applied.
		if (encrypt)
			decrypt(false);

		return eoe;
	}

    /**
     * Builds the outgoing bytes without changing this message; all masking and length rewrites are
     * applied to the copy. A cipher turns off both XOR options and is applied only to a buffer
     * that has neither cipher nor buffer XOR applied yet.
     */
    private byte [] fillWriteBuffer(boolean encryptHeader, boolean encryptBuffer, Cipher c, String httpHeader)
    {
        byte[] buffer       = this.buffer;
        int bufferLength    = this.bufferLength;
        boolean doneEncrypt = false;

        if (c != null)
        {
            encryptBuffer = false;
            encryptHeader = false;

            if (this.buffer != null && !isEncrypted() && !isEncrypted(false))
            {
                buffer = c.encrypt(this.buffer, this.bufferLength);
                bufferLength = buffer.length;
                doneEncrypt = true;
            }
        }

        byte[] wb;
        int size	= header.length + bufferLength;
        int lastHttpField = 0;
        int headerOffset = header.length;
        byte[] lastHttp = null;

        if (httpHeader != null)
        {
            // The Content-Length value is the 16 header bytes plus the payload after any cipher
            // step. A 100-byte payload is written as "...Content-Length: 116" and then a blank
            // line.
            lastHttp = new String(httpHeader + size + "\r\n\r\n").getBytes();
            size += lastHttp.length;
            lastHttpField = lastHttp.length;
            headerOffset += lastHttp.length;
        }

        wb = new byte[size];

        if (lastHttp != null)
            System.arraycopy(lastHttp, 0, wb, 0, lastHttp.length);

        System.arraycopy(header,  0, wb, lastHttpField, header.length);
        if (encryptHeader)
            encryptHeader(wb, lastHttpField, true);

        // With a null buffer, the image holds only the optional HTTP prefix and the header.
        if (this.buffer != null)
        {
            System.arraycopy(buffer, 0, wb, headerOffset, bufferLength);

            if (encryptBuffer)
                encryptBuffer(wb, lastHttpField, wb, headerOffset, size, true);
            else
            if (doneEncrypt)
            {
                // Writes the cipher length into the copied header. FLAG_PADDED is added only when
                // the output grew: 100 plain bytes that become 104 set both FLAG_ENCRYPTED and
                // FLAG_PADDED, and the length field becomes 115.
                setSize(wb, lastHttpField, bufferLength);
                setFlags(wb, lastHttpField, getFlags(wb, lastHttpField)
                        |(bufferLength > this.bufferLength ? FLAG_ENCRYPTED|FLAG_PADDED : FLAG_ENCRYPTED));
            }
        }

        return wb;
    }

	/**
	 * Sizes and allocates the buffer from the header's length field. A zero or negative length
	 * leaves buffer untouched.
	 */
	private int allocBuffer()
	{
		bufferLength = getSize();

		if (bufferLength > 0)
			buffer = new byte[bufferLength];

		return bufferLength;
	}

	public Message (byte [] b, int offset, int size)
	{
		System.arraycopy(b,  offset, header,  0, header.length);

		// A size of -1 means the length is taken from the header, after the header XOR is undone.
		// unchain relies on this.
		if (size == -1)
		{
			encryptHeader(false);
			size = getSize();
		}

		if (size > 0)
		{
			bufferLength = size;
			// Takes bufferLength payload bytes starting right after the 16-byte header at offset.
			buffer = BufferConversion.getBytes(b, offset + header.length, 0, bufferLength);
		}
	}

	/**
	 * Packs several messages into one CHAIN message: each header and payload is placed back to
	 * back, with the count in the inflated-size field. Two messages with 10 and 0 payload bytes
	 * give a 42-byte buffer. The inner headers keep their current XOR state.
	 */
	public Message (Vector messages)
	{
		this(CHAIN, 0, null);

		int size	= messages.size();

		try
		{
			for (int m = 0; m < size; ++m)
			{
				Message newMessage = (Message)messages.elementAt(m);
				bufferLength += (HEADER_SIZE + newMessage.bufferLength);
			}

			setInflatedSize(size);
			setSize(bufferLength);
			buffer = new byte [bufferLength];
			int index = 0;

			for (int m = 0; m < size; ++m)
			{
				Message newMessage = (Message)messages.elementAt(m);
				System.arraycopy(newMessage.header,  0, buffer, index, HEADER_SIZE);
				index += HEADER_SIZE;

				if (newMessage.bufferLength != 0)
				{
					System.arraycopy(newMessage.buffer,		0, buffer,  index, newMessage.bufferLength);
					index +=newMessage.bufferLength;
				}
			}
		}
		catch (Exception e)
		{
			// If packing fails, the exception is logged with the expected offset of each part, and
			// the message is left partly built.
			Utilities.exceptionHandler(e);
			Utilities.println("size:"+size+" bufferLength:"+bufferLength);
			int index = 0;

			for (int m = 0; m < size; ++m)
			{
				Message newMessage = (Message)messages.elementAt(m);
				Utilities.println("header -> " + index);
				index += HEADER_SIZE;
				Utilities.println(newMessage.bufferLength+ " -> " + index);
				index +=newMessage.bufferLength;
			}
		}
	}

	/**
	 * Reverses the chain constructor, appending the inner messages to messages or to a new Vector.
	 * It walks the parent buffer by each inner header's length, then removes the buffer XOR and
	 * applies the optional cipher decryption. The parent must still hold its raw, uncompressed
	 * buffer.
	 */
	public static Vector unchain(Message parent, Vector messages, Cipher cipher)
	{
		if (messages == null)
			messages = new Vector();

		Message newMessage;
		int size = parent.getInflatedSize();

		for (int offset = 0, m = 0; m < size; ++m)
		{
			newMessage = new Message(parent.buffer, offset, -1);
			offset += (HEADER_SIZE + newMessage.bufferLength);
			newMessage.encryptBuffer(false);
			newMessage.decrypt(cipher);
			messages.addElement(newMessage);
		}

		return messages;
	}

	private byte [] encryptBuffer(boolean encrypt)
	{
		return encryptBuffer(header, 0, buffer, 0, bufferLength, encrypt);
	}

	/**
	 * XOR-toggles buffer bytes from offset2 up to, but not including, size, with the key index
	 * starting at 5 so that it follows the 5 key bytes used for the header. When asked to mask a
	 * cipher-encrypted buffer, it only traces and changes nothing.
	 */
	private static byte [] encryptBuffer(byte [] header, int offset, byte [] buffer, int offset2, int size, boolean encrypt)
	{
		boolean wasEncrypted = isEncrypted(header, offset, false);

		if (!wasEncrypted && encrypt && isEncrypted(header, offset))
		{
			Utilities.trace("xor - cipher");
		}
		else
		  if (wasEncrypted && !encrypt || !wasEncrypted && encrypt )
		  {
				int e = 5;

				for (int b = offset2; b < size; ++b, ++e)
					buffer[b] ^= Message.encrypt[e % 26];

				if (wasEncrypted)
					setFlags(header, offset, getFlags(header, offset)-FLAG_BUFFER_ENCRYPTED);
				else
					setFlags(header, offset, getFlags(header, offset)+FLAG_BUFFER_ENCRYPTED);
		  }

		return buffer;
	}

	protected void finalize() throws Throwable {
	}

	public void dump(String caption, int length)
	{
		dump(caption, length, null);
	}

	/**
	 * Prints the header and, when length is positive, the first and last length/2 payload bytes,
	 * either to the given TextArea or to standard output. With m_dumpToFile set, a full dump is
	 * also written to a uniquely named file in a fixed directory.
	 */
	public synchronized void dump(String caption, int length, TextArea ta)
	{
		int offset = 0;
		int count   = length / 2;
		String text = Utilities.dumpBuffer(header, offset, 0, caption, true, (buffer == null));

		if (buffer != null)
		{
			text +=Utilities.dumpBuffer(buffer, offset, count, null, true, (count == 0 || (bufferLength < count)));

			if (count > 0 && bufferLength > count)
				text +=Utilities.dumpBuffer(buffer, bufferLength - count, count, "eob: "+bufferLength, true, true);
		}

		if (ta != null)
			ta.append(text);
		else
			System.out.println(text);

		if (m_dumpToFile)
			try
			{
				text = Utilities.dumpBuffer(header, offset, 0, caption, false, (buffer == null));

				if (buffer != null)
					text +=Utilities.dumpBuffer(buffer, offset, 0, null, false, true);

				FileOutputStream fos = new FileOutputStream(FileUtilities.uniqueFilename("c:\\temp\\", ".dump"));
				fos.write(text.getBytes());
				fos.close();
			}
			catch (Exception e)
			{
				Utilities.exceptionHandler(e);
			}
	}

    /**
     * The write path appends the byte count and a blank line after this text, which is why it ends
     * with "Content-Length: ".
     */
    protected static final String m_httpHeader   = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: ";
    protected static final String m_proxyHeader  = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: ";

	public static final int MANAGER		   = 0;  //manager component
	public static final int CHAT		   = 1;  //chat text messages
	public static final int VOICE 		   = 2;  //audio streaming
	public static final int VIEWPORT	   = 3;  //desktop snapshots (delivering)
	public static final int REMOTE_CONTROL = 4;  //remote control: mouse & kb events
	public static final int COBROWSE 	   = 5;  //cobrowse HTML data 
	public static final int CONNECTION_POINT 	   = 6;  
	public static final int FILE_TRANSFER  = 7;
	public static final int SUPERVISOR  = 8;
	public static final int RECOVER_IT	  = 9;
	public static final int VIDEO		  = 10;
	public static final int AUDIO		  = 11;
	public static final int SYSINFO		  = 12;
	public static final int FILE_IO		  = 13;
	public static final int POLLING		  = 14;
	public static final int WHITEBOARD	  = 15;
	
	public static final int FILE_SYSTEM	  = 16;
	public static final int CONTROLS	  = 17;
	
	/**
	 * Control values: readHttpHeader sets RECONNECT after a proxy-side HTTP failure, and the chain
	 * constructor uses CHAIN.
	 */
	public static final int RECONNECT 			= 67;
	public static final int CHAIN 				= 68;
	public static final int INTERNAL			= 69;
	
	public static final int DATA				= 0;	
	public static final int INIT				= 1;
	public static final int INFO				= 2;
	public static final int TEXT				= 3;
	
	public static final int COMPACT				= 69;
	
	
	public static final int CONTROL_LOAD		 = 2000;
	public static final int CONTROL_START		 = 2001;
	public static final int CONTROL_STOP		 = 2002;
	public static final int CONTROL_INTERNAL	 = 2004;
	

	/**
	 * These take the top of the 16-bit range, so they fit the two-byte route and request fields.
	 * readHttpHeader uses ROUTE as the request and DISCONNECT as the route.
	 */
	public static final int ABORT               = 65532;	//0xfffc
	public static final int DISCONNECT			= 65533;	//0xfffd int DISCONNECT   
	public static final int ROUTE				= 65534;	//0xfffe int ROUTING
	public static final int PENDING				= 65535;	//0xffff int IN PROGRESS


	/**
	 * Bits of the two-byte flags field. The XOR flags are toggled by addition and subtraction, so
	 * they must be changed only after checking their current state.
	 */
	public static final int FLAG_CONTINUATION					   = 0x0001; //boolean indicates a following message (continuation)
	public static final int FLAG_COMPRESSED					   = 0x0002; //boolean indicates a compressed message
	public static final int FLAG_HOST						   = 0x0004; //boolean indicates host to receive the message
	public static final int FLAG_FINAL						   = 0x0008; //boolean indicates final packet in continuation
	public static final int FLAG_HEADER_ENCRYPTED		   = 0x0010; //boolean indicates encrypted header
	public static final int FLAG_BUFFER_ENCRYPTED		   = 0x0020; //boolean indicates encrypted buffer

	public static final int FLAG_ARCHIVE		   			  = 0x0040;	  //archive flag
	public static final int FLAG_RECORDED						  = 0x0080;	  //indicates the message has been recorded
	public static final int FLAG_UPDATE						  = 0x0100;

	public static final int FLAG_INCREMENTAL					  = 0x0200;	   //capable of incremental updating
	public static final int FLAG_EMBEDDED						  = 0x0400;
	public static final int FLAG_AVAILABLE						  = 0x0800;
	public static final int FLAG_ENCRYPTED						  = 0x1000;	   //indicates a cipher encrypted buffer
	public static final int FLAG_PADDED					   	 	  = 0x2000;	   //indicates padding was added by the cipher
	public static final int FLAG_CLEAR_ENCRYPTED				  = 0xCFFF;  //clears FLAG_ENCRYPTED and FLAG_PADDED
}
