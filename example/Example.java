import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.function.Supplier;

// Does the host's and the caller's part: loads each named class from its encrypted file,
// runs it, and reports any failure to the code base.
// Arguments: the code base URL, the folder of encrypted classes, the Base64 key text, the class names.
final class Example implements AppletStub
{
	private final URL codeBase;

	Example(URL codeBase)
	{
		this.codeBase = codeBase;
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return codeBase;
	}

	public URL getCodeBase()
	{
		return codeBase;
	}

	public String getParameter(String name)
	{
		return null;
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}

	public static void main(String[] args) throws Exception
	{
		Applet applet = new Applet();
		// The stub supplies getCodeBase, where ErrorReporter sends its reports, so it is set
		// before anything can fail.
		applet.setStub(new Example(new URL(args[0])));
		ErrorReporter.applet = applet;
		ClientInfo.revision = 1;
		ClientInfo.userName = "Example User";
		WorldInfo.id = 1;

		URL folder = new File(args[1]).toURI().toURL();
		ClassCacheLoader context = new ClassCacheLoader(0);
		context.classCache = new Hashtable();
		context.byteCache = new Hashtable();
		// Encrypted files are looked up in this folder; a name with none falls back to what this
		// program's own loader can find.
		context.loader = new ClassDefiner(new URLClassLoader(new URL[]{folder}, Example.class.getClassLoader()));
		Base64Decoder key = new Base64Decoder(0);
		key.loader = args[2];
		context.key = key;
		context.holder = new ProtectionDomain(new CodeSource(folder, (Certificate[]) null), null);

		for (int index = 3; index < args.length; index++)
		{
			try
			{
				// The tests load with guard 165; other guards fail wrapped in a Decryptor.
				Class loaded = ClassCacheLoader.ClassLoad((byte) 165, args[index], context);
				// Each named class needs a public no-argument constructor and must implement
				// Supplier.
				Supplier sample = (Supplier) loaded.getConstructor().newInstance();
				System.out.println(args[index] + ": " + sample.get());
			}
			catch (Throwable e)
			{
				// Catching Throwable reports one bad class without stopping the rest.
				ErrorReporter.reportError(58, args[index], e);
			}
		}
	}
}
