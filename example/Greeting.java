import java.util.function.Supplier;

// A sample class that the example loads from its encrypted file.
public class Greeting implements Supplier
{
	public Object get()
	{
		// Names the defining loader's class, ClassDefiner when decrypted and defined.
		return "hello from " + getClass().getClassLoader().getClass().getName();
	}
}
