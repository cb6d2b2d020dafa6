package dorlatro.utilities;

import static org.junit.Assert.*;

import org.junit.Test;

public class BufferConversionTest
{
	@Test
	public void numbersRoundTripLittleEndian()
	{
		byte[] b = new byte[16];

		BufferConversion.intToBytes(0x01020304, b, 1, 4);
		assertArrayEquals(new byte[] {0, 4, 3, 2, 1}, java.util.Arrays.copyOf(b, 5));
		assertEquals(0x01020304, BufferConversion.dwordToInt(b, 1));
		assertEquals(0x01020304, BufferConversion.bytesToInt(b, 1, 4));
		BufferConversion.intToBytes(-5, b, 0, 4);
		assertEquals(-5, BufferConversion.bytesToInt(b, 0, 4));
		// a message header's 3-byte size and 2-byte flags
		BufferConversion.intToBytes(0x123456, b, 2, 3);
		assertEquals(0x123456, BufferConversion.bytesToInt(b, 2, 3));
		BufferConversion.intToBytes(0x8001, b, 7, 2);
		assertEquals(0x8001, BufferConversion.bytesToInt(b, 7, 2));
		assertEquals(0x8001, BufferConversion.wordToInt(b, 7));
		assertEquals(0x8001 - 0x10000, BufferConversion.bytesToInt(b, 7, 2, true));
		// a B,G,R pixel reads as 0xRRGGBB
		assertEquals(0x112233, BufferConversion.tbyteToInt(new byte[] {0x33, 0x22, 0x11}, 0));
		// an archive time stamp, and a length read from 8 bytes
		long t = 0x0102030405060708L;
		assertSame(b, BufferConversion.longToBytes(t, b, 8, 8));
		assertEquals(t, BufferConversion.bytesToLong(b, 8, 8));
		BufferConversion.longToBytes(123456789L, b, 0, 8);
		assertEquals(123456789, BufferConversion.bytesToInt(b, 0, 8));
	}

	@Test
	public void byteAndStringFormsRoundTrip()
	{
		byte[] src = {1, 2, 3, 4};

		assertArrayEquals(new byte[] {0, 0, 2, 3, 4}, BufferConversion.getBytes(src, 1, 2, 0));
		assertArrayEquals(new byte[] {0, 2, 3}, BufferConversion.getBytes(src, 1, 1, 3));
		assertArrayEquals(new byte[] {1, 2}, BufferConversion.getBytes(src, 2));
		assertArrayEquals(new byte[] {0, 'a', 'b', 0}, BufferConversion.getBytes("ab", 1, 4));
		// NativeControl's example: userID "xy", clientID "abc" after a 5-byte header give 12 bytes
		byte[] users = BufferConversion.getBytes(new String[] {"xy", "abc"}, 5, true, false);
		assertEquals(12, users.length);
		assertEquals("xy", BufferConversion.bytesToString(users, 5));
		assertEquals("abc", BufferConversion.bytesToString(users, 8));
		assertArrayEquals(new byte[] {'a', 0, 'b', 0}, BufferConversion.getBytes(new String[] {"a", "b"}));
		String[] args = {"0", "url", "node", "sid", "uid", "extra"};
		assertArrayEquals(new String[] {"node"}, BufferConversion.getStrings(args, 2, 3));
		assertArrayEquals(new String[] {"extra"}, BufferConversion.getStrings(args, 5));
		assertNull(BufferConversion.getStrings(args, 6));
		assertEquals("dXNlcjpwYXNz", BufferConversion.stringToBase64("user:pass"));
	}
}
