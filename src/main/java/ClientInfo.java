/**
 * Static client revision and user name, which error reports include.
 */
final class ClientInfo
{
	static int revision;
	static String userName;
}
