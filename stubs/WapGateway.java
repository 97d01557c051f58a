// Stand-in for the operator's cmwap WAP gateway, which can't be had here. Run: java stubs/WapGateway.java PORT
// For each GET it fetches http://<X-Online-Host><path> with the request's Range header and returns that
// status, its Content-Length, Content-Range and Location headers, and the body.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Executors;

public class WapGateway {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", WapGateway::forward);
		server.start();
	}

	private static void forward(HttpExchange exchange) throws IOException {
		URL target = new URL("http://" + exchange.getRequestHeaders().getFirst("X-Online-Host") + exchange.getRequestURI());
		HttpURLConnection upstream = (HttpURLConnection) target.openConnection();
		upstream.setInstanceFollowRedirects(false);
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null)
			upstream.setRequestProperty("Range", range);
		int status = upstream.getResponseCode();
		for (String header : new String[] { "Content-Range", "Location" })
			if (upstream.getHeaderField(header) != null)
				exchange.getResponseHeaders().set(header, upstream.getHeaderField(header));
		long length = upstream.getContentLengthLong();
		InputStream body = status < 400 ? upstream.getInputStream() : upstream.getErrorStream();
		// 0 means a body of unknown length to HttpServer, -1 none
		exchange.sendResponseHeaders(status, length < 0 ? 0 : length == 0 ? -1 : length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null)
				body.transferTo(out);
		}
		upstream.disconnect();
	}
}
