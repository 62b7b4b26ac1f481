/**
 * Wraps a throwable in a Decryptor that carries a context message, or extends the message when the
 * throwable is already a Decryptor.
 */
final class ExceptionWrapper
{
	static int callCount;

	static final Decryptor wrapThrowable(Throwable cause, String context)
	{
		Decryptor wrapper;
		
		++ExceptionWrapper.callCount;
		
		if (!(cause instanceof Decryptor))
		{
			wrapper = new Decryptor(cause, context);
			if (!BaseContext.debug)
				return wrapper;
		}
		else
		{
			// Already wrapped: append the context to the existing message.
			wrapper = (Decryptor) cause;
			wrapper.context = wrapper.context + ' ' + context;
		}

		return wrapper;
	}
}
