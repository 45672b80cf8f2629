// Stand-in for the game's update server (a game's server, not rebuilt here): serves the files of one
// folder over HTTP on localhost. It sends Content-Length, answers "Range: bytes=a-b" with 206 and just
// those bytes, 404 for a missing file, and ignores the query string. With a rate (bytes a second, a connection)
// it sends that slowly, as a phone's network would, so that a download's progress can be seen.
package content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class UpdateServer {

	private final HttpServer server;

	public UpdateServer(final File folder, int port, final int rate) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				serve(new File(folder, exchange.getRequestURI().getPath()), exchange, rate);
			} catch (IOException | InterruptedException e) {
				// the client went away, as a download's first connection does once it has the length
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static void serve(File file, HttpExchange exchange, int rate) throws IOException, InterruptedException {
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0;
		int to = data.length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring("bytes=".length()).split("-");
			from = Integer.parseInt(ends[0]);
			if (ends.length > 1) {
				to = Math.min(to, Integer.parseInt(ends[1]));
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		int length = to - from + 1;
		exchange.sendResponseHeaders(status, length > 0 ? length : -1);
		OutputStream body = exchange.getResponseBody();
		for (int pos = from; pos <= to; pos += 256) {
			body.write(data, pos, Math.min(256, to + 1 - pos));
			body.flush();
			if (rate > 0) {
				Thread.sleep(256 * 1000 / rate);
			}
		}
	}
}
