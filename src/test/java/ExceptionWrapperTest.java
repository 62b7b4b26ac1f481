/*
 * Tests ExceptionWrapper.wrapThrowable with the debug flag both off and on. A plain throwable gets
 * a new Decryptor that holds it along with the context. An existing Decryptor is returned as is,
 * with the new context appended after a space.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ExceptionWrapperTest
{
	@Test
	public void wrapsPlainExceptionThenAppendsToTheWrappedContext()
	{
		IllegalStateException plain = new IllegalStateException();
		Decryptor wrapped = ExceptionWrapper.wrapThrowable(plain, "first(call)");
		assertSame(plain, wrapped.cause);
		assertEquals("first(call)", wrapped.context);
		assertSame(wrapped, ExceptionWrapper.wrapThrowable(wrapped, "second(call)"));
		assertEquals("first(call) second(call)", wrapped.context);
	}

	@Test
	public void wrapsPlainExceptionWithDebugOn()
	{
		IllegalStateException plain = new IllegalStateException();
		BaseContext.debug = true;
		try
		{
			Decryptor wrapped = ExceptionWrapper.wrapThrowable(plain, "first(call)");
			assertSame(plain, wrapped.cause);
			assertEquals("first(call)", wrapped.context);
		}
		finally
		{
			// debug is static, so it is reset here to keep it from leaking into other tests.
			BaseContext.debug = false;
		}
	}
}
