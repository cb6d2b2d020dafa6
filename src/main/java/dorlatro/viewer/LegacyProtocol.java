/*
 * Rewrites legacy viewport messages with control 3 into the newer layout before they go on. A
 * viewport update (type 11) is rewritten in place, and the bits per pixel it carries are stored in
 * m_bpp. A buffer update (full, incremental or compressed) is rebuilt patch by patch using m_bpp
 * and re-marshalled through the given Deflater. A viewport update must therefore be handled before
 * buffer updates for pixel sizes to be right; until then m_bpp is 1.
 */
package dorlatro.viewer;

import java.util.Vector;
import java.util.zip.Deflater;

import dorlatro.Messages;
import dorlatro.connection.Message;
import dorlatro.utilities.BufferConversion;

/**
 * Message converter for the legacy viewport message format
 * <p>
 * In particular it converts viewport updates and buffer updates
 * in the old format to the new
 */

public class LegacyProtocol {

	private final static int VIEWPORT_V1 = 10;
	private final static int VIEWPORT_V2 = 12;
	private final static int VIEWPORT_V3a = 21;
	private final static int VIEWPORT_V3 = 33;

	/**
	 * These masks describe 5 bits per channel (0x7c00, 0x03e0, 0x001f), and they are written into
	 * every rewritten viewport update.
	 */
	public final static int RED_MASK = 0x7c00;
	public final static int GREEN_MASK = 0x03e0;
	public final static int BLUE_MASK = 0x001f;

	public final static int FULL_UPDATE = 0x00;
	public final static int INCREMENTAL_UPDATE = 0x01;

	/**
	 * Shared state: written by reformatViewportUpdate and read by reformatBufferUpdate.
	 */
	private int m_bpp = 1; // bytes per pixel
	
	/**
	 * conversion routine
	 * @param msg Original message
	 * @param flags compression flags
	 * @param def Deflater for compression
	 * @return Message either the same message or a compressed one
	 */
	public Message reformat(Message msg, int flags, Deflater def) {
		int control = msg.getControl();
		// Messages with any other control value are returned untouched.
		if (control == 3) {
			if (ViewportProtocol.isMessageType(msg, 11))
				msg = reformatViewportUpdate(msg, flags);
			else if (	ViewportProtocol.isMessageType(msg, FULL_UPDATE) ||
						isMessageType(msg, INCREMENTAL_UPDATE) ||
						msg.isCompressed()	) 
				msg = reformatBufferUpdate(msg, flags, def);
			else msg.dump("Legacy Message?", 256);
		}
		return(msg);
	}
	/**
	 * convert old viewport update message to new version
	 * @param msg Message
	 * @param flags compression flag
	 * @return Message with new viewport update type
	 */
	private Message reformatViewportUpdate(Message msg, int flags) {
			msg.dump("->reformatViewportUpdate", msg.bufferLength);
			int bufferLength = msg.bufferLength;

			// Buffers shorter than 33 bytes hold 2-byte fields from offset 2; longer ones hold
			// 4-byte fields from offset 1.
			int dataSize = (bufferLength < VIEWPORT_V3)?2:4;
			int offset = (bufferLength < VIEWPORT_V3)?2:1;
			int[] updateBuffer = new int[8];
			for (int index = 0; index < 5; index++) {
				// The fifth field, bits per pixel, is forced to 8 when the buffer is shorter than
				// 12 bytes.
				updateBuffer[index] = 
					(index == 4 && bufferLength < VIEWPORT_V2)?
					8:BufferConversion.bytesToInt(msg.buffer, offset, dataSize);
				offset += dataSize;
			}
			// Bits become bytes, for example 24 gives 3 and 16 gives 2.
			m_bpp = updateBuffer[4]/8; // *MUST* set bpp

			// The new layout is 33 bytes: the type byte 11 at 0, then eight 4-byte ints at offsets
			// 1 to 29 (the five fields followed by the three masks).
			msg.buffer = new byte[VIEWPORT_V3a+12];
			msg.bufferLength = msg.buffer.length;
			msg.setSize(msg.bufferLength);
			BufferConversion.intToBytes(11, msg.buffer, 0, 1);

			updateBuffer[5] = RED_MASK;
			updateBuffer[6] = GREEN_MASK;
			updateBuffer[7] = BLUE_MASK;

			offset = 1;
			for (int index = 0; index < updateBuffer.length; index++) {
				BufferConversion.intToBytes(updateBuffer[index], msg.buffer, offset, 4);
				offset += 4;
			}
			msg.dump("<-reformatViewportUpdate", msg.bufferLength);
			return(msg);
	}
	/**
	 * convert old buffer update message to new version
	 * @param msgIn Message
	 * @param flags compression flag
	 * @param def Deflater 
	 * @return Message with new buffer update type
	 */
	private Message reformatBufferUpdate(Message msgIn, int flags, Deflater def) {
		byte[] buffer = msgIn.read();
		// The patch count sits at bytes 2 and 3; the patches start at byte 4, each with a 12-byte
		// header whose first 8 bytes hold x, y, w and h.
		int numPatches = BufferConversion.bytesToInt(buffer, 2, 2, true);
		int bufferLength = 4;
		Vector buffers = (numPatches > 1)?new Vector():null;
		byte[] msgOut = null;
		// *WARNING* change to input msgBpp if starting to use 16/32 bpp internally
		int msgBpp = (m_bpp == 3)?4:m_bpp; // handle 24 bit in bytes
		int totalLength = 0;
		for (int i = 0; i < numPatches; i++) {
			if (bufferLength + 12 > buffer.length)
				throw new IllegalArgumentException("malformed buffer update");
			int x = BufferConversion.bytesToInt(buffer, bufferLength, 2, true);
			int y = BufferConversion.bytesToInt(buffer, bufferLength+2, 2, true);
			int w = BufferConversion.bytesToInt(buffer, bufferLength+4, 2, true);
			int h = BufferConversion.bytesToInt(buffer, bufferLength+6, 2, true);
			// The size is computed as a long and checked against the bytes left after the header,
			// so an oversized w*h cannot read past the input.
			long patchLength = (long)w * h * msgBpp;
			if (w < 0 || h < 0 || m_bpp < 0 || patchLength > buffer.length - (bufferLength + 12))
				throw new IllegalArgumentException("malformed buffer update");
			// Output bytes 0 to 20 hold the new header written next, so the pixel data goes from
			// offset VIEWPORT_V3a onward.
			msgOut = BufferConversion.getBytes(buffer, bufferLength+12, VIEWPORT_V3a, VIEWPORT_V3a + (w*h*m_bpp));
			BufferConversion.intToBytes(FULL_UPDATE, msgOut, 0, 1);
			BufferConversion.intToBytes(x, msgOut, 1, 4);
			BufferConversion.intToBytes(y, msgOut, 5, 4);
			BufferConversion.intToBytes(w, msgOut, 9, 4);
			BufferConversion.intToBytes(h, msgOut, 13, 4);
			BufferConversion.intToBytes(w*h*m_bpp, msgOut, 17, 4);
			// This copies 3 of every 4 input bytes and skips the fourth. Example: w=2, h=1 reads 8
			// bytes and writes 6.
			if (msgBpp == 4) {
				int index1 = bufferLength+12;
				int index2 = VIEWPORT_V3a;
				for (; index2 < VIEWPORT_V3a + (w*h*m_bpp);) {
					msgOut[index2++] = buffer[index1++];
					msgOut[index2++] = buffer[index1++]; 
					msgOut[index2++] = buffer[index1++];
					index1++;
				}
			}
			// With a single patch there is no Vector, and msgOut alone becomes the payload.
			if (buffers != null) {
				buffers.addElement(msgOut);
				totalLength += msgOut.length;
			}
			bufferLength += (w * h * msgBpp) + 12;
		}

		// The patches are joined in input order into one payload.
		if (buffers != null) {
			byte[] msgData = new byte[totalLength];
			int i = 0; // index
			for (int k1 = 0; k1 < buffers.size(); k1++) {
				byte[] msgBuffer = (byte[])buffers.elementAt(k1);
				System.arraycopy(msgBuffer, 0, msgData, i, msgBuffer.length);
				i += msgBuffer.length;
			}
			msgOut = msgData;
		}
		// Fixed bits are OR'd into the caller's flags before marshalling with control 3.
		return(Messages.marshallData(
			def, 3, msgOut, 0, msgOut.length, 
			flags|8|4|0x100
		));
	}
	/**
	 * test for type
	 * @param msg Message
	 * @param type message type
	 * @return true if message is type
	 */
	private boolean isMessageType(Message msg, int type) {
		// A compressed message cannot be checked by its type byte, so it matches only the
		// incremental type, and only if it is flagged incremental.
		if (msg.isCompressed())
			return(msg.isIncremental() && type == INCREMENTAL_UPDATE);
		return(!msg.isContinuation() && msg.getInt(0, 1) == type);
	}
}
