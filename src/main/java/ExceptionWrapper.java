final class ExceptionWrapper
{
	static int callCount;

	static final Decryptor wrapThrowable(Throwable cause, String context)
	{
		Decryptor decryptorException = null;
		
		++ExceptionWrapper.callCount;
		
		if (!(cause instanceof Decryptor))
		{
			decryptorException = new Decryptor(cause, context);
			if (!BaseContext.debug)
				return decryptorException;
		}
		else
		{
			// Already wrapped: append the context to the existing message.
			decryptorException = (Decryptor) cause;
			decryptorException.context = decryptorException.context + ' ' + context;
		}

		return decryptorException;
	}
}
