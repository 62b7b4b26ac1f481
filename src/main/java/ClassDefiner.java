import java.security.ProtectionDomain;

final class ClassDefiner extends ClassLoader
{
	ClassDefiner(ClassLoader parent)
	{
		super(parent);
	}

	// Fallback for a name that has no encrypted resource: the class as the parents give it.
	final Class defineClass(String name, int guard) throws ClassNotFoundException
	{
		return loadClass(name);
	}

	final Class defineClass(String name, ProtectionDomain domain, byte[] data, int length, int offset, int guard)
	{
		// The guard is ignored, and length comes before offset here but after it in
		// ClassLoader.defineClass.
		return defineClass(name, data, offset, length, domain);
	}
}
