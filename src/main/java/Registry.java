/**
 * When the class loads, creates a shared Base64Decoder with id -102 (0xffffff9a) whose loader
 * field holds a string decoded by XOR with a key that cycles every five characters.
 */
final class Registry
{
	static BaseContext instance;

	static
	{
		Base64Decoder ctx = new Base64Decoder(0xffffff9a);
		ctx.loader = Registry.decodeString(Registry.decodeChars("*o\001sJ,x\037"));
		Registry.instance = ctx;
	}
	
	private static char[] decodeChars(String s)
	{
		final char[] chars = s.toCharArray();
		// Only one-character input gets the extra XOR with 0x39; the eight-character string used
		// above skips it.
		if (chars.length < 2)
			chars[0] ^= 0x39;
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
					key = 88;
					break;
				}
				case 1:
				{
					key = 10;
					break;
				}
				case 2:
				{
					key = 102;
					break;
				}
				case 3:
				{
					key = 26;
					break;
				}
				default:
				{
					key = 57;
					break;
				}
			}
			
			cs[index] = (char) (cs[index] ^ key);
		}
		return new String(cs).intern();
	}
}
