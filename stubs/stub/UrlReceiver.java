package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * Stand-in for the web server behind View.writeURL and View.readURL. It listens on this machine's
 * loopback interface only. A POST stores its body under the name in its "file=" query (as
 * View.writeURL sends to /servlet/writeurl), or under its path when there is none; a GET serves a
 * stored body back by the same name or path, or answers 404. Run it with
 * `java stub.UrlReceiver [port]`, or start one from a test with new UrlReceiver(0).
 */
public class UrlReceiver implements HttpHandler
{
	private final HttpServer server;
	private final Hashtable files = new Hashtable();

	public UrlReceiver(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The loopback host name to put in URLs, such as "localhost". */
	public final String getHost()
	{
		return InetAddress.getLoopbackAddress().getHostName();
	}

	public final int getPort()
	{
		return server.getAddress().getPort();
	}

	/** What was last stored under name, or null. */
	public final byte[] get(String name)
	{
		return (byte[]) files.get(name);
	}

	/** Stores data under name, for a later GET. */
	public final void put(String name, byte[] data)
	{
		files.put(name, data);
	}

	public final void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null && query.startsWith("file="))
			name = URLDecoder.decode(query.substring(5), "UTF-8");
		byte[] reply;
		int code = 200;
		if ("POST".equals(exchange.getRequestMethod()))
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			files.put(name, body.toByteArray());
			reply = ("stored " + name + ", " + body.size() + " bytes").getBytes("UTF-8");
		}
		else if ((reply = get(name)) == null)
		{
			code = 404;
			reply = ("no file " + name).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(code, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		UrlReceiver receiver = new UrlReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("UrlReceiver on http://" + receiver.getHost() + ":" + receiver.getPort() + "/");
	}
}
