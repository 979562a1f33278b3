package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.runtime.core.sort.distributed.SortDistributorManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the two URLs a sorter node calls during a distributed sort, on the loopback interface:
 * GET .../distributedsort/input/&lt;id&gt; streams the rows to sort, POST .../distributedsort/output/&lt;id&gt; takes the
 * sorted rows back. The bound port is published as system property spectrum.http.port, where
 * {@link SortURLGenerator} reads it.
 */
public class DistributedSortHttpEndpoints
{
	private static final Logger logger = LoggerFactory.getLogger(DistributedSortHttpEndpoints.class);

	static final String PATH = "/managers/PlatformRuntime/distributedsort/";
	private static final String PORT_PROPERTY = "spectrum.http.port";

	private SortDistributorManager sortDistributorManager;
	private SecurityHelper securityHelper;
	private int port;
	private HttpServer server;
	private ExecutorService executor;

	public void setSortDistributorManager(SortDistributorManager sortDistributorManager)
	{
		this.sortDistributorManager = sortDistributorManager;
	}

	public void setSecurityHelper(SecurityHelper securityHelper)
	{
		this.securityHelper = securityHelper;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return server != null ? server.getAddress().getPort() : port;
	}

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// each sorter holds a request open while it streams
		executor = Executors.newCachedThreadPool(new NamedThreadFactory("DistributedSortHttp"));
		server.setExecutor(executor);
		server.createContext(PATH, this::handle);
		server.start();
		System.setProperty(PORT_PROPERTY, String.valueOf(getPort()));
		logger.info("Distributed sort endpoints listening on {}", server.getAddress());
	}

	public void stop()
	{
		if (server != null)
		{
			String boundPort = String.valueOf(server.getAddress().getPort());
			server.stop(0);
			executor.shutdownNow();
			server = null;
			// SortURLGenerator reads the port from this property: clear it unless another server has set its own since
			if (boundPort.equals(System.getProperty(PORT_PROPERTY)))
			{
				System.clearProperty(PORT_PROPERTY);
			}
			logger.info("Distributed sort endpoints stopped");
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String rest = exchange.getRequestURI().getPath().substring(PATH.length());
			int slash = rest.indexOf('/');
			String kind = slash > 0 ? rest.substring(0, slash) : rest;
			String sortId = slash > 0 ? rest.substring(slash + 1) : "";
			String method = exchange.getRequestMethod();
			if (!authorized(exchange))
			{
				exchange.sendResponseHeaders(401, -1);
			}
			else if (sortId.isEmpty())
			{
				exchange.sendResponseHeaders(404, -1);
			}
			else if ("input".equals(kind) && "GET".equals(method))
			{
				// the status goes out with the first bytes: an unknown id fails before them and gets an error status
				try (OutputStream body = new FilterOutputStream(exchange.getResponseBody())
				{
					@Override
					public void write(byte[] bytes, int offset, int length) throws IOException
					{
						if (exchange.getResponseCode() < 0)
						{
							exchange.sendResponseHeaders(200, 0);
						}
						out.write(bytes, offset, length);
					}
				})
				{
					sortDistributorManager.writeToStream(sortId, body);
				}
			}
			else if ("output".equals(kind) && "POST".equals(method))
			{
				try (InputStream body = exchange.getRequestBody())
				{
					sortDistributorManager.readFromStream(sortId, body);
				}
				exchange.sendResponseHeaders(204, -1);
			}
			else
			{
				exchange.sendResponseHeaders(405, -1);
			}
		}
		catch (Exception e)
		{
			logger.error("Distributed sort request failed: " + exchange.getRequestURI(), e);
			try
			{
				exchange.sendResponseHeaders(500, -1);
			}
			catch (IOException | RuntimeException alreadySent)
			{
				// headers were already sent: closing the exchange breaks the stream
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private boolean authorized(HttpExchange exchange)
	{
		String token = securityHelper != null ? securityHelper.getSystemToken() : null;
		return token == null || ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
	}
}
