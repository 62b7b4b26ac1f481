/**
 * Context base type holding a static debug flag; the constructor ignores its argument.
 */
class BaseContext
{
	static boolean debug;

	BaseContext(int id)
	{
	}
}
