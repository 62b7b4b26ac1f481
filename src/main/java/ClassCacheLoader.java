/*
 * Loads classes by name for a context object. It looks first in a Hashtable of defined classes,
 * then in a Hashtable of preloaded bytes, and otherwise reads a resource through the context's
 * loader and decrypts it. The resulting bytes are defined through the loader with the context's
 * protection domain and then cached, so a repeat request for the same name returns the cached
 * Class. Runtime failures come out as a wrapped exception whose message holds the guard and shows
 * which arguments were null.
 */
import java.io.IOException;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.Hashtable;

final class ClassCacheLoader extends ErrorReporter
{
	Object classCache;
	static int loadCount;
	private static final String[] strings;

	
	/**
	 * The context must be castable to ClassCacheLoader, ByteCacheBase, Base64Decoder,
	 * Base64Encoder and ErrorReporter; a failed cast is a RuntimeException and ends in the catch
	 * below.
	 */
	static final Class ClassLoad(byte guard, String className, BaseContext context) throws ClassNotFoundException
	{
		final boolean debug = BaseContext.debug;
		
		try
		{
			// Divides by zero when guard lies between -2 and 98.
			int guardCheck = 108 / ((48 - guard) / 51);
			
			++ClassCacheLoader.loadCount;
			
			Class cached = (Class) ((Hashtable) ((ClassCacheLoader) context).classCache).get(className);
			if (null != cached)
				return cached;
			
			byte[] classData = (byte[]) ((Hashtable) ((ByteCacheBase) context).byteCache).get(className);
			prepared:
			{
				// Preloaded bytes are removed when used, so the byte cache serves each name at
				// most once; break prepared skips the resource read.
				if (classData != null)
				{
					((Hashtable) ((ByteCacheBase) context).byteCache).remove(className);
					if (!debug)
						break prepared;
				}
				// The dotted class name becomes a slash-separated resource path, with strings[0]
				// appended as a suffix.
				final String resourceName = className.replace('.', '/') + ClassCacheLoader.strings[0];
				final InputStream in = ((ClassLoader) ((Base64Decoder) context).loader).getResourceAsStream(resourceName);
				if (null != in)
				{
					// The 5242880-byte (5 MiB) buffer limits how much of the resource can be read.
					final byte[] buffer = new byte[5242880];
					int totalBytesRead = 0;
					try
					{
						int bytesRead = in.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
						while (bytesRead != -1)
						{
							totalBytesRead += bytesRead;
							bytesRead = in.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
							if (debug)
								break;
						}
					}
					catch (IOException e) {}
					try
					{
						in.close();
					}
					catch (IOException e) {}
					// If an IOException ends the read early, the bytes read so far are still
					// copied into an array of exact length and decrypted.
					final byte[] encrypted = new byte[totalBytesRead];
					System.arraycopy(buffer, 0, encrypted, 0, totalBytesRead);
					
					try
					{
						classData = Decryptor.decrypt((byte) 165, (BaseContext)((Base64Encoder) context).key, encrypted);
					}
					
					catch (Exception e)
					{
						// The exception is rethrown as unchecked so the outer catch can add the
						// call context to it.
						throw new RuntimeException(e);
					}
				}
				else
				{
					return ((ClassDefiner) ((Base64Decoder) context).loader).defineClass(className, 86);
				}
			}
			if (null == classData)
			{
				return ((ClassDefiner) ((Base64Decoder) context).loader).defineClass(className, 54);
			}
			Class definedClass = ((ClassDefiner) ((Base64Decoder) context).loader).defineClass(className, (ProtectionDomain)((ErrorReporter) context).holder, classData, classData.length, 0, 2);
			((Hashtable) ((ClassCacheLoader) context).classCache).put(className, definedClass);
			return definedClass;
		}
		catch (RuntimeException e)
		{
			throw ExceptionWrapper.wrapThrowable(e, ClassCacheLoader.strings[2] + guard + ',' + (className != null ? ClassCacheLoader.strings[3] : ClassCacheLoader.strings[1]) + ',' + (context != null ? ClassCacheLoader.strings[3] : ClassCacheLoader.strings[1]) + ')');
		}
	}

	ClassCacheLoader(int id)
	{
		super(id);
	}

	private static char[] stringToChars(String s) {
		final char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0x30;
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int index = 0; index < chars.length; ++index) {
			int key;
			switch (index % 5) {
				case 0: {
					key = 119;
					break;
				}
				case 1: {
					key = 21;
					break;
				}
				case 2: {
					key = 26;
					break;
				}
				case 3: {
					key = 89;
					break;
				}
				default: {
					key = 48;
					break;
				}
			}

			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		strings = new String[]{decodeString(stringToChars("Ypt:")), decodeString(stringToChars("\031`v5")), decodeString(stringToChars("4y{*C4ty1U;z{=U\005;Y5Q\004fV6Q\023=")), decodeString(stringToChars("\001tv,U"))};
	}
}
