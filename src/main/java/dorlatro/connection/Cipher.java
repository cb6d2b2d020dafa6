package dorlatro.connection;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher for message bodies: AES in counter mode, keyed from the SHA-256 of the key string.
 * Each encrypted buffer starts with its own random 16 byte IV, so it is always longer than the
 * plain text and Message marks it padded.
 **/
public class Cipher
{
	private static final int IV_SIZE = 16;
	private static final SecureRandom random = new SecureRandom();

	private final SecretKeySpec m_key;

	public Cipher(String key)
	{
		try
		{
			byte [] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			m_key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public byte [] encrypt(byte [] buf, int length)
	{
		byte [] iv = new byte[IV_SIZE];
		random.nextBytes(iv);
		byte [] text = crypt(javax.crypto.Cipher.ENCRYPT_MODE, iv, buf, 0, length);
		byte [] out = Arrays.copyOf(iv, IV_SIZE + text.length);
		System.arraycopy(text, 0, out, IV_SIZE, text.length);
		return out;
	}

	// every buffer this class encrypts carries its IV, so padded is always true for them
	public byte [] decrypt(byte [] buf, int length, boolean padded)
	{
		return crypt(javax.crypto.Cipher.DECRYPT_MODE, buf, buf, IV_SIZE, length - IV_SIZE);
	}

	// decrypts only the first length bytes of the plain text, for a look at the start of a buffer
	public byte [] decrypt(byte [] buf, int length)
	{
		return crypt(javax.crypto.Cipher.DECRYPT_MODE, buf, buf, IV_SIZE, Math.min(length, buf.length - IV_SIZE));
	}

	private byte [] crypt(int mode, byte [] iv, byte [] buf, int offset, int length)
	{
		try
		{
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
			c.init(mode, m_key, new IvParameterSpec(iv, 0, IV_SIZE));
			return c.doFinal(buf, offset, length);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
