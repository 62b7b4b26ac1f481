/**
 * Prints a message to standard output after a fixed prefix, turning each occurrence of a separator
 * string into a line break.
 */
final class ConsoleLogger
{
	static long timestamp;
	static long userId;
	static int callCount;
	private static final String[] strings;
	
	
	static final void printWrapped(int guard, String message)
	{
		boolean debug = BaseContext.debug;
		++ConsoleLogger.callCount;
		// strings[1] is the separator that gets replaced, and strings[0] is the prefix that is
		// printed.
		int index = message.indexOf(ConsoleLogger.strings[1]);
		
		// Replace every occurrence of the separator with a line break.
		while (true)
		{
			if (index != -1)
			{
				message = (message.substring(0, index) + "\n" + message.substring(index + ConsoleLogger.strings[1].length()));
				if (debug)
					break;
				// The search restarts just past the inserted newline, so spliced-in text is not
				// scanned again; for example, with a one-character separator at index 3, the next
				// search starts at 4.
				index = message.indexOf(ConsoleLogger.strings[1], index + "\n".length());
				if (!debug)
					continue;
				++Rs2Applet.counter;
			}
			break;
		}
		
		System.out.println(ConsoleLogger.strings[0] + message);
		if (guard != 0)
			ConsoleLogger.printWrapped(-124, null);
	}
	
	private static char[] decodeChars(String s)
	{
		final char[] chars = s.toCharArray();
		// Only a one-character string gets this extra XOR with 0x41 before the cycling XOR in
		// decodeString.
		if (chars.length < 2)
			chars[0] ^= 0x41;
		return chars;
	}
	
	private static String decodeString(char[] cs)
	{
		for (int index = 0; index < cs.length; ++index)
		{
			int key;
			switch (index % 5)
			{
				case 0:
				{
					key = 68;
					break;
				}
				case 1:
				{
					key = 86;
					break;
				}
				case 2:
				{
					key = 71;
					break;
				}
				case 3:
				{
					key = 83;
					break;
				}
				default:
				{
					key = 65;
					break;
				}
			}
			
			cs[index] = (char) (cs[index] ^ key);
		}
		return new String(cs).intern();
	}
	
	static
	{
		strings = new String[]{ConsoleLogger.decodeString(ConsoleLogger.decodeChars("\001$5<3d$\"#.6\"}s")), ConsoleLogger.decodeString(ConsoleLogger.decodeChars("y"))};
	}
}
