package app.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads what is written to its stream as the body of one HTTP POST to a URL, such as a server's
 * /servlet/writeurl?file=NAME; finish ends the upload and reads the server's reply.
 */
public class UrlOutput
{
	private URL url;
	private HttpURLConnection connection;
	private OutputStream stream;

	public UrlOutput(URL url)
	{
		this.url = url;
	}

	/**
	 * http://host:port followed by path and query, for example "/servlet/writeurl" and
	 * "?file=a.xls".
	 */
	public UrlOutput(String host, int port, String path, String query) throws IOException
	{
		this(new URL("http", host, port, path + query));
	}

	/**
	 * The request body; the connection is opened on the first call.
	 */
	public final OutputStream getStream() throws IOException
	{
		if (stream == null)
		{
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			stream = connection.getOutputStream();
		}
		return stream;
	}

	/**
	 * Sends the request and returns the reply text; a reply code of 400 or above throws.
	 */
	public final String finish() throws IOException
	{
		getStream().close();
		int code = connection.getResponseCode();
		InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (in != null)
		{
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;)
				reply.write(buffer, 0, n);
			in.close();
		}
		String text = reply.toString("UTF-8");
		if (code >= 400)
			throw new IOException("HTTP " + code + " from " + url + ": " + text);
		return text;
	}

	public final void close()
	{
		if (connection != null)
			connection.disconnect();
	}
}
