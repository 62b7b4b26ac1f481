/**
 * Holds a single static int counter shared across the program.
 */
final class Rs2Applet
{
	static int counter;
}
