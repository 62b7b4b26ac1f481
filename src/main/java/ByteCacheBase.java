/**
 * Base64Decoder subtype adding an untyped byteCache slot; the tests store a Hashtable of class
 * bytes there.
 */
class ByteCacheBase extends Base64Decoder
{
	Object byteCache;

	ByteCacheBase(int id)
	{
		super(id);
	}
}
