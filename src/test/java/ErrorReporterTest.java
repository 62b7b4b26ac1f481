/*
 * Checks ErrorReporter.reportError by capturing System.out and, in one test, by running a local
 * HTTP server at the applet's code base. The printed report holds a compact Class.method:line
 * trace, then the exception and the message, each on its own line. A wrapped exception's context
 * is printed at the head of the report. The network test sends two reports and searches their
 * query strings for the revision, world id, user name, Java vendor and version, and the message,
 * or for a user-id-based value when no name is set. tearDown restores stdout and clears the shared
 * statics that the tests change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ErrorReporterTest
{
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream standardOut;

	@Before
	public void setUp()
	{
		standardOut = System.out;
		// Autoflush makes each printed line land in the buffer as soon as it is written.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void tearDown()
	{
		System.setOut(standardOut);
		ErrorReporter.applet = null;
		ClientInfo.userName = null;
	}

	@Test
	public void printsCompactTraceThenMessageOnTheirOwnLines()
	{
		ErrorReporter.reportError(58, "while testing", new IllegalStateException("boom"));
		String text = printed.toString();
		assertTrue(text, text.matches("(?s).*ErrorReporterTest\\.printsCompactTraceThenMessageOnTheirOwnLines:\\d+ .*"));
		// The trace line ends with a space, followed by the exception's toString and then the
		// message on its own line.
		assertTrue(text, text.endsWith(" \njava.lang.IllegalStateException: boom\nwhile testing\n"));
	}

	@Test
	public void wrappedContextHeadsTheReport()
	{
		ErrorReporter.reportError(58, null, ExceptionWrapper.wrapThrowable(new IllegalStateException("boom"), "outer(call)"));
		String text = printed.toString();
		assertTrue(text, text.contains("outer(call)\nErrorReporterTest.wrappedContextHeadsTheReport:"));
	}

	@Test
	public void sendsEachReportToTheCodeBase() throws Exception
	{
		final Vector queries = new Vector();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each raw query and answers with 200 and a one-byte body.
		server.createContext("/", exchange ->
		{
			queries.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write(0);
			exchange.close();
		});
		server.start();
		try
		{
			// The server was bound to port 0, so the real port is read back to build the code base
			// URL.
			final URL codeBase = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			ErrorReporter.applet = new Applet()
			{
				public URL getCodeBase()
				{
					return codeBase;
				}
			};
			ClientInfo.revision = 7;
			WorldInfo.id = 3;
			// The non-ASCII name checks the encoding: ë becomes %EB and € becomes %80, each a
			// single byte, and the space becomes '+'.
			ClientInfo.userName = "Zo\u00eb Smith\u20ac";
			ErrorReporter.reportError(58, "note", new IllegalStateException("boom"));
			ClientInfo.userName = null;
			ConsoleLogger.userId = 5;
			// With no user name set, the second report carries the user id multiplied by a fixed
			// long, and it is sent without any exception.
			ErrorReporter.reportError(58, "note", null);
		}
		finally
		{
			server.stop(0);
		}
		assertEquals(2, queries.size());
		String named = (String) queries.get(0);
		// The revision and world id must appear multiplied by fixed constants, and the vendor must
		// appear with its spaces as '+'.
		String[] expected = {"" + 7 * 352773475, "" + -151440529 * 3, "Zo%EB+Smith%80", System.getProperty("java.vendor").replace(' ', '+'), System.getProperty("java.version"), "boom"};
		for (int index = 0; index < expected.length; index++)
			assertTrue(named, named.contains(expected[index]));
		String anonymous = (String) queries.get(1);
		assertTrue(anonymous, anonymous.contains("" + 5 * -460470909048917891L));
		// The user name cleared before the second report must not appear in it.
		assertFalse(anonymous, anonymous.contains("Smith"));
	}
}
