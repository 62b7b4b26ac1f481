import java.util.function.Supplier;

// A sample class that the example loads from its encrypted file.
public class Squares implements Supplier
{
	public Object get()
	{
		StringBuilder squares = new StringBuilder();
		for (int number = 1; number <= 5; number++)
			squares.append(number * number).append(' ');
		// Gives "1 4 9 16 25"; trim drops the trailing space.
		return squares.toString().trim();
	}
}
