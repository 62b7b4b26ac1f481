/**
 * Static world id; error reports carry it multiplied by a fixed constant.
 */
final class WorldInfo
{
	static int id;
}
