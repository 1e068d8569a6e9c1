// Stand-in for the servers the app talks to, which can't be had here: the samples server
// (www.samples.example/download/Sample-wav/<name>, served from a folder) and the usage-tracking server
// (POST .../mpone/ajax/timetrack.php, recorded). It listens on loopback; useAsProxy() points the JVM's
// http proxy setting at it, so the app's URLs stay as they are and arrive whole in the request line.
package com.miralin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MPStubServer {

	private static final String SAMPLES_PATH = "/download/Sample-wav/";
	private static final String TRACKING_PATH = "/mpone/ajax/timetrack.php";

	/** the tracking events received, in order: the request URL with its action and userId */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** when set, a Range request is answered with the whole file (200), as by a server without resumption */
	public volatile boolean ignoreRange = false;
	/** when set, a file is sent without its length (chunked), as by a server that does not report it */
	public volatile boolean omitLength = false;

	private final File folder;
	private final HttpServer server;

	public MPStubServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	/** writes a silent WAV file: a 44-byte PCM header, then zeroes up to length */
	public static void writeSilentWav(File file, long length) throws IOException {
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(0);
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes((int) (length - 8)));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1)); // PCM
			out.writeShort(Short.reverseBytes((short) 1)); // mono
			out.writeInt(Integer.reverseBytes(44100));
			out.writeInt(Integer.reverseBytes(88200));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes((int) (length - 44)));
			out.setLength(length);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && path.endsWith(TRACKING_PATH)) {
			String event = exchange.getRequestURI().toString();
			events.add(event);
			System.out.println("MPStubServer: tracking event " + event);
			send(exchange, 200, "ok");
			return;
		}
		File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		if (!path.startsWith(SAMPLES_PATH) || !file.isFile()) {
			send(exchange, 404, "not found");
			return;
		}
		long length = file.length();
		long from = 0;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && !ignoreRange && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Long.parseLong(range.substring(6, range.length() - 1));
			if (from >= length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(exchange, 416, "range not satisfiable");
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		exchange.sendResponseHeaders(code, omitLength ? 0 : length - from);
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.skipNBytes(from);
			in.transferTo(out);
		}
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
