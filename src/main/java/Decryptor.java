/*
 * Carries a failure's cause along with a text that names the call, and decrypts class data with
 * the AES key that a key context holds as Base64 text.
 */
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Decryptor extends RuntimeException
{
	Throwable cause;
	String context;

	Decryptor(Throwable cause, String context)
	{
		this.cause = cause;
		this.context = context;
	}

	// The key context holds the AES key as Base64 text; '*' and '-' count as '+' and '/'.
	static final byte[] decrypt(byte guard, BaseContext key, byte[] data) throws GeneralSecurityException
	{
		String text = (String) ((Base64Decoder) key).loader;
		// The array is sized for the whole text, while length counts the bytes actually filled,
		// because decoding stops at the first character the table maps below zero.
		byte[] keyBytes = new byte[text.length() * 3 / 4];
		int length = 0;
		int bits = 0;
		int buffer = 0;
		for (int index = 0; index < text.length(); index++)
		{
			int value = Base64Decoder.decodeTable[text.charAt(index)];
			if (value < 0)
				break;
			buffer = buffer << 6 | value;
			bits += 6;
			if (bits >= 8)
			{
				bits -= 8;
				// After two characters there are 12 pending bits, so one byte goes out and 4 bits
				// stay in the buffer.
				keyBytes[length++] = (byte) (buffer >> bits);
			}
		}
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 0, length, "AES"));
		return cipher.doFinal(data);
	}
}
