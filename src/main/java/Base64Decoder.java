/**
 * Builds a 128-entry table that maps ASCII codes to 6-bit Base64 values. When the class loads, it
 * also creates one shared instance whose loader field holds a string decoded by XOR with a key
 * that cycles every five characters.
 */
class Base64Decoder extends BaseContext
{
	static String name;
	Object loader;
	static BaseContext instance;
	static int count;
	static int[] decodeTable;

	static
	{
		Base64Decoder ctx = new Base64Decoder(0xffffff9a);
		ctx.loader = Base64Decoder.decodeString(Base64Decoder.decodeChars(">3H$o?$"));
		Base64Decoder.instance = ctx;
		// Codes outside the alphabet stay -1; for example 'A' (65) gives 0, 'a' (97) gives 26 and
		// '0' (48) gives 52.
		Base64Decoder.decodeTable = new int[128];
		for (int i = 0; Base64Decoder.decodeTable.length > i; i++)
			Base64Decoder.decodeTable[i] = -1;

		for (int i = 65; i <= 90; i++)
			Base64Decoder.decodeTable[i] = i - 65;

		for (int i = 97; i <= 122; i++)
			Base64Decoder.decodeTable[i] = i - 97 + 26;

		for (int i = 48; i <= 57; i++)
			Base64Decoder.decodeTable[i] = i - 48 + 52;

		// Both the standard and the alternative symbols map to 62 and 63.
		Base64Decoder.decodeTable[43] = 62;
		Base64Decoder.decodeTable[42] = 62;
		Base64Decoder.decodeTable[47] = 63;
		Base64Decoder.decodeTable[45] = 63;
	}

	Base64Decoder(int id)
	{
		super(id);
	}
	
	private static char[] decodeChars(String s)
	{
		final char[] chars = s.toCharArray();
		// Only a one-character string gets this extra XOR with 0xb before decodeString; longer
		// input passes through unchanged.
		if (chars.length < 2)
			chars[0] ^= 0xb;
		return chars;
	}
	
	private static String decodeString(char[] cs)
	{
		for (int index = 0; index < cs.length; ++index)
		{
			int key;
			// The key repeats every five characters, so index 7 falls in case 2 and is XORed with
			// 43.
			switch (index % 5)
			{
				case 0:
				{
					key = 90;
					break;
				}
				case 1:
				{
					key = 86;
					break;
				}
				case 2:
				{
					key = 43;
					break;
				}
				case 3:
				{
					key = 75;
					break;
				}
				default:
				{
					key = 11;
					break;
				}
			}
			
			cs[index] = (char) (cs[index] ^ key);
		}
		return new String(cs).intern();
	}
}
