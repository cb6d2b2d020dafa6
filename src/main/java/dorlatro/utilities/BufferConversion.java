package dorlatro.utilities;

import java.util.Arrays;
import java.util.Base64;

/**
 * Byte buffer helpers. Every multi-byte value is little-endian, the order of the native side
 * (dword/word/tbyte, RGBQUAD palettes, B,G,R pixels). Strings are one byte a character (ISO-8859-1).
 */
public class BufferConversion
{
	public static void intToBytes(int value, byte[] b, int offset, int size)
	{
		longToBytes(value, b, offset, size);
	}

	public static int bytesToInt(byte[] b, int offset, int size)
	{
		return (int)bytesToLong(b, offset, size);
	}

	/**
	 * With signed true, a value of fewer than four bytes is sign-extended (e.g. 2 bytes ff ff give -1).
	 */
	public static int bytesToInt(byte[] b, int offset, int size, boolean signed)
	{
		int value = bytesToInt(b, offset, size);

		if(signed && (size < 4))
			value = (value << (32 - 8 * size)) >> (32 - 8 * size);
		return value;
	}

	public static byte[] longToBytes(long value, byte[] b, int offset, int size)
	{
		for(int i = 0; i < size; i++)
			b[offset + i] = (byte)(value >>> (8 * i));
		return b;
	}

	public static long bytesToLong(byte[] b, int offset, int size)
	{
		long value = 0;

		for(int i = Math.min(size, 8) - 1; i >= 0; i--)
			value = (value << 8) | (b[offset + i] & 0xff);
		return value;
	}

	public static int dwordToInt(byte[] b, int offset)
	{
		return bytesToInt(b, offset, 4);
	}

	public static int wordToInt(byte[] b, int offset)
	{
		return bytesToInt(b, offset, 2);
	}

	public static int tbyteToInt(byte[] b, int offset)
	{
		return bytesToInt(b, offset, 3);
	}

	/**
	 * A new buffer of total bytes (0: prefix + the rest of b): prefix zero bytes, then b from offset,
	 * e.g. getBytes(b,0,21,0) leaves room for a 21-byte header in front of b.
	 */
	public static byte[] getBytes(byte[] b, int offset, int prefix, int total)
	{
		if(total == 0)
			total = prefix + b.length - offset;

		byte[] rc = new byte[total];

		System.arraycopy(b, offset, rc, prefix, Math.min(b.length - offset, total - prefix));
		return rc;
	}

	/**
	 * As above (every caller passes terminate false).
	 */
	public static byte[] getBytes(byte[] b, int offset, int prefix, int total, boolean terminate)
	{
		return getBytes(b, offset, prefix, total);
	}

	/**
	 * The first length bytes of b.
	 */
	public static byte[] getBytes(byte[] b, int length)
	{
		return Arrays.copyOf(b, length);
	}

	/**
	 * The bytes of s after prefix zero bytes, in a buffer of total bytes (0: just long enough).
	 */
	public static byte[] getBytes(String s, int prefix, int total)
	{
		return getBytes(toBytes(s), 0, prefix, total);
	}

	/**
	 * The strings, each ended by a zero byte.
	 */
	public static byte[] getBytes(String[] strings)
	{
		return getBytes(strings, 0, true, false);
	}

	public static byte[] getBytes(String[] strings, int prefix, boolean terminate)
	{
		return getBytes(strings, prefix, terminate, false);
	}

	/**
	 * prefix zero bytes, then each string (null counts as empty), followed by a zero when terminate
	 * is set (every caller passes wide false).
	 */
	public static byte[] getBytes(String[] strings, int prefix, boolean terminate, boolean wide)
	{
		int size = prefix;

		for(int i = 0; i < strings.length; i++)
			size += (strings[i] == null ? 0 : strings[i].length()) + (terminate ? 1 : 0);

		byte[] rc = new byte[size];
		int index = prefix;

		for(int i = 0; i < strings.length; i++)
		{
			String s = strings[i] == null ? "" : strings[i];

			for(int j = 0; j < s.length(); j++, index++)
				rc[index] = (byte)s.charAt(j);
			if(terminate)
				index++;
		}
		return rc;
	}

	/**
	 * The elements of strings from index from on; null when there are none.
	 */
	public static String[] getStrings(String[] strings, int from)
	{
		return strings == null ? null : getStrings(strings, from, strings.length);
	}

	/**
	 * The elements from index from up to, not including, index to; null when there are none.
	 */
	public static String[] getStrings(String[] strings, int from, int to)
	{
		if((strings == null) || (from >= Math.min(to, strings.length)))
			return null;
		return Arrays.copyOfRange(strings, from, Math.min(to, strings.length));
	}

	/**
	 * The zero-terminated string at offset (or up to the end of b).
	 */
	public static String bytesToString(byte[] b, int offset)
	{
		int end = offset;

		while((end < b.length) && (b[end] != 0))
			end++;
		return new String(b, offset, end - offset, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static boolean compare(int[] a, int[] b)
	{
		return Arrays.equals(a, b);
	}

	public static boolean compare(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	public static String stringToBase64(String s)
	{
		return Base64.getEncoder().encodeToString(toBytes(s));
	}

	private static byte[] toBytes(String s)
	{
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
