/*
 * Tests ClassCacheLoader.ClassLoad by AES-encrypting the nested Sample class's bytes into a
 * temporary folder, then loading the class through a ClassDefiner whose parent reads that folder.
 * setUp builds a fresh context for each test, with empty class and byte caches, the definer, a key
 * context and a protection domain. The tests check four things. The loaded class gets the definer
 * as loader and the given domain, and a repeat call is served from the cache. Raw bytes placed in
 * the byte cache are defined directly and removed. A missing resource falls through to the
 * definer's fallback, and key or guard failures come out as a Decryptor whose context names the
 * call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.Base64;
import java.util.Hashtable;
import java.util.function.Supplier;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassCacheLoaderTest
{
	// '*' and '-' stand for '+' and '/'.
	private static final String KEY_TEXT = "**-*AAECAwQFBgcICQoLDA==";
	/**
	 * The encrypted file is written as this name plus .enc in the temporary folder.
	 */
	private static final String NAME = "ClassCacheLoaderTest$Sample";

	public static class Sample implements Supplier
	{
		public Object get()
		{
			return "ran in " + getClass().getClassLoader().getClass().getName();
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final ProtectionDomain domain = new ProtectionDomain(null, null);
	private ClassCacheLoader context;
	private ClassDefiner definer;
	private byte[] classBytes;

	@Before
	public void setUp() throws Exception
	{
		// Reads the compiled Sample class file from the test class path, so a real class is
		// encrypted.
		classBytes = getClass().getResourceAsStream(NAME + ".class").readAllBytes();
		Cipher cipher = Cipher.getInstance("AES");
		// Maps '*' and '-' back to '+' and '/' for the standard decoder, giving the same key that
		// Decryptor.decrypt derives from KEY_TEXT.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(KEY_TEXT.replace('*', '+').replace('-', '/')), "AES"));
		Files.write(new File(folder.getRoot(), NAME + ".enc").toPath(), cipher.doFinal(classBytes));
		definer = new ClassDefiner(new URLClassLoader(new URL[]{folder.getRoot().toURI().toURL()}));
		context = new ClassCacheLoader(0);
		context.classCache = new Hashtable();
		context.byteCache = new Hashtable();
		context.loader = definer;
		context.key = keyContext(KEY_TEXT);
		context.holder = domain;
	}

	private static Base64Decoder keyContext(String text)
	{
		Base64Decoder key = new Base64Decoder(0);
		key.loader = text;
		return key;
	}

	@Test
	public void loadsEncryptedClassThenServesItFromTheCache() throws Exception
	{
		Class loaded = ClassCacheLoader.ClassLoad((byte) 165, NAME, context);
		// Sample is also visible to the system loader, so this checks that the definer itself
		// defined the class instead of a parent.
		assertSame(definer, loaded.getClassLoader());
		assertSame(domain, loaded.getProtectionDomain());
		assertEquals("ran in ClassDefiner", ((Supplier) loaded.getConstructor().newInstance()).get());
		// The second call must hit the class cache, because defining the same name twice in one
		// loader would throw a LinkageError.
		assertSame(loaded, ClassCacheLoader.ClassLoad((byte) 165, NAME, context));
	}

	@Test
	public void definesPreparedBytesAsTheyAreAndTakesThemOut() throws Exception
	{
		((Hashtable) context.byteCache).put(NAME, classBytes);
		// Plain class bytes in the byte cache skip decryption, and the entry is removed once it
		// has been used.
		assertSame(definer, ClassCacheLoader.ClassLoad((byte) 165, NAME, context).getClassLoader());
		assertTrue(((Hashtable) context.byteCache).isEmpty());
	}

	@Test(expected = ClassNotFoundException.class)
	public void nameWithNoResourceGoesToTheFallback() throws Exception
	{
		// No NoSuchSample.enc exists, so the definer's fallback loadClass throws
		// ClassNotFoundException.
		ClassCacheLoader.ClassLoad((byte) 165, "NoSuchSample", context);
	}

	@Test
	public void wrongKeyAndBadGuardComeOutWrappedWithTheCall() throws Exception
	{
		// With a different key the padding check fails, and the BadPaddingException turns up one
		// level below the Decryptor's cause.
		context.key = keyContext("AAAAAAAAAAAAAAAAAAAAAA==");
		assertTrue(loadFails((byte) 165).cause.getCause() instanceof BadPaddingException);
		context.key = keyContext(KEY_TEXT);
		// Guards -2 and 98 both end in an ArithmeticException wrapped in a Decryptor.
		assertTrue(loadFails((byte) -2).cause instanceof ArithmeticException);
		assertTrue(loadFails((byte) 98).cause instanceof ArithmeticException);
	}

	private Decryptor loadFails(byte guard) throws Exception
	{
		try
		{
			ClassCacheLoader.ClassLoad(guard, NAME, context);
		}
		catch (Decryptor e)
		{
			// The context must name the call together with its guard, for example "ClassLoad(-2,"
			// for guard -2; the actual context is shown if this assertion fails.
			assertTrue(e.context, e.context.contains("ClassLoad(" + guard + ","));
			return e;
		}
		// fail throws, so the return below is never reached at run time.
		fail("no Decryptor for guard " + guard);
		return null;
	}
}
