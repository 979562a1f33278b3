/*
 * Exercises the URL schemes of a test server started on a temporary home folder. A file server
 * named data is defined under definitions/fileservers before the server starts, and it points at
 * the files folder. A local HTTP server records the Authorization header of each request it gets.
 * The test then runs esfile writes and reads, a filtered browse, an esclient stream between two
 * threads and an esauth call, in that order. The finally block closes the context and stops the
 * HTTP server even when an assertion fails.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileBrowser;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * URL handlers and file servers: esfile: writes and reads a file under a named file server (and may not leave
 * its folder), a folder of it is browsed, esclient: pipes bytes from a writer to a reader, esauth: opens the
 * inner URL with its Authorization header.
 */
class FileServerUrlTest
{
	/**
	 * JUnit gives each test a new empty folder here, and TestServer.start uses it as the server
	 * home.
	 */
	@TempDir
	Path home;

	@Test
	void urlHandlersReadAndWriteThroughTheWiredServers() throws Exception
	{
		Path files = Files.createDirectories(home.resolve("files"));
		Path fileServer = Files.createDirectories(home.resolve("definitions/fileservers")).resolve("data.xml");
		Files.write(fileServer, ("<fileServerConnection><name>data</name><url>esfile://localhost"
				+ files.toUri().getRawPath() + "</url></fileServerConnection>").getBytes(StandardCharsets.UTF_8));

		// Port 0 lets the system choose a free port; getAddress reads it back when the esauth URL
		// is built.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		AtomicReference<String> authorization = new AtomicReference<>();
		// The header is stored before the reply is sent, so it can be asserted as soon as read
		// returns.
		http.createContext("/hello", exchange -> {
			authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = "hi".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		ConfigurableApplicationContext context = TestServer.start(home);
		try
		{
			// esfile
			try (OutputStream out = new URL("esfile://data/out/a.txt").openConnection().getOutputStream())
			{
				out.write("hello".getBytes(StandardCharsets.UTF_8));
			}
			// The folder out did not exist before this write, so the file on disk shows that the
			// named server resolved the path and created the folder.
			assertEquals("hello", Files.readString(files.resolve("out/a.txt")));
			// Reads the same file by its absolute path on localhost instead of by the server name
			// data.
			assertEquals("hello", read(new URL("esfile://localhost" + files.resolve("out/a.txt").toUri().getRawPath())));
			// A path that climbs above the server's folder with .. must fail with an IOException.
			assertThrows(IOException.class, () -> new URL("esfile://data/../test.properties").openStream());

			// browsing
			Files.write(files.resolve("out/b.csv"), new byte[3]);
			// b.csv was written just before this call, so getting only a.txt shows that the *.txt
			// pattern filters the listing.
			List<DirectoryItem> items = context.getBean("productFileBrowser", FileBrowser.class)
					.findDirectoryItems(new URL("esfile://data/"), "out", "*.txt");
			assertEquals(List.of("a.txt"), items.stream().map(DirectoryItem::getName).collect(Collectors.toList()));

			// esclient: a writer and a reader of one stream; the writer fills the queue (66,560 bytes) and closes
			// before the reader starts reading
			byte[] bytes = new byte[66_560];
			// The narrowing cast keeps the low byte, so each index holds i mod 256; index 300
			// holds 44.
			for (int i = 0; i < bytes.length; i++)
			{
				bytes[i] = (byte) i;
			}
			CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> {
				try (OutputStream out = new URL("esclient://localhost/stream-1").openConnection().getOutputStream())
				{
					out.write(bytes);
				}
				catch (IOException e)
				{
					// runAsync takes a Runnable, so the checked exception is wrapped and comes out
					// of writer.get below.
					throw new IllegalStateException(e);
				}
			});
			byte[] received;
			// The reader opens the same path, stream-1, as the writer, which pairs the two ends.
			// The reader's end is opened before the pause, and only the reading is delayed.
			try (InputStream in = new URL("esclient://localhost/stream-1").openStream())
			{
				Thread.sleep(1500);
				// Reading on another thread with a 10 second bound means a stalled stream ends in
				// a TimeoutException instead of a hung test.
				received = CompletableFuture.supplyAsync(() -> {
					try
					{
						return in.readAllBytes();
					}
					catch (IOException e)
					{
						throw new IllegalStateException(e);
					}
				}).get(10, TimeUnit.SECONDS);
			}
			// Joining the writer makes any failure it wrapped fail the test.
			writer.get(10, TimeUnit.SECONDS);
			assertArrayEquals(bytes, received);

			// esauth
			String inner = "esauth://localhost:" + http.getAddress().getPort() + "/http/Token-abc/hello";
			// The path after the port holds the inner scheme http, the token and the target
			// /hello. The next assertion shows that the token was sent as the Authorization
			// header.
			assertEquals("hi", read(new URL(inner)));
			assertEquals("Token-abc", authorization.get());
		}
		finally
		{
			context.close();
			http.stop(0);
		}
	}

	/**
	 * Opens the stream, reads it to the end as UTF-8 text and closes it.
	 */
	private static String read(URL url) throws IOException
	{
		try (InputStream in = url.openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
