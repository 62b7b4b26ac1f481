// Stand-in for the web server at the applet's code base, which receives the error reports.
// It listens on 127.0.0.1 only (port 0 takes a free one), answers every request with 200 and
// a one-byte body, and prints each request's path and query, one line a request.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

final class CodeBaseServer
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange ->
		{
			System.out.println(exchange.getRequestURI());
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write(0);
			exchange.close();
		});
		server.start();
		System.out.println("code base http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
