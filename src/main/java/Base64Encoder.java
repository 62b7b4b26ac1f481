/**
 * Holds a key object and a 64-character Base64 alphabet indexed by 6-bit value.
 */
class Base64Encoder extends ByteCacheBase
{
	Object key;
	private static char[] alphabet;
	
	
	Base64Encoder(int id)
	{
		super(id);
	}
	
	
	// Standard Base64 alphabet: A-Z, a-z, 0-9, '+', '/'.
	static
	{
		Base64Encoder.alphabet = new char[64];
		for (int i = 0; i < 26; i++)
			Base64Encoder.alphabet[i] = (char)('A' + i);
		for (int i = 26; i < 52; i++)
			Base64Encoder.alphabet[i] = (char)('a' + i - 26);
		for (int i = 52; 62 > i; i++)
			Base64Encoder.alphabet[i] = (char)('0' + i - 52);
		// Index 63 gets '/' (47) and index 62 gets '+' (43); for example, index 27 maps to 'b'.
		Base64Encoder.alphabet[63] = 47;
		Base64Encoder.alphabet[62] = 43;
	}
}
