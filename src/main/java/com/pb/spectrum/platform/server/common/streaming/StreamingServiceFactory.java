/*
 * Builds HTTP clients for the streaming endpoint of a node. Each client fixes its base URL at
 * creation and opens one connection per call: a GET to read a stream or a chunked POST to write
 * one. Connections are returned before they connect, so the caller still sends the request and
 * closes them.
 */
package com.pb.spectrum.platform.server.common.streaming;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Creates the HTTP client of a node's streaming service, served at /streaming/&lt;stream id&gt;.
 */
public class StreamingServiceFactory
{
	private String path = "/streaming/";

	public StreamingService create(String host, int port, boolean ssl)
	{
		return new HttpStreamingService((ssl ? "https" : "http") + "://" + host + ":" + port + path);
	}

	private static final class HttpStreamingService implements StreamingService
	{
		private final String baseUrl;
		/**
		 * Volatile so that a token set on one thread is seen by connections opened on another.
		 */
		private volatile String token;

		private HttpStreamingService(String baseUrl)
		{
			this.baseUrl = baseUrl;
		}

		@Override
		public void setAuthenticationToken(String token)
		{
			this.token = token;
		}

		@Override
		public URLConnection getStream(String id) throws IOException
		{
			HttpURLConnection connection = open(id);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			return connection;
		}

		@Override
		public URLConnection postStream(String id) throws IOException
		{
			HttpURLConnection connection = open(id);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Chunked in 64 KiB pieces so the body is sent as it is written, with no length known
			// ahead.
			connection.setChunkedStreamingMode(64 * 1024);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			return connection;
		}

		private HttpURLConnection open(String id) throws IOException
		{
			URL url = new URL(baseUrl + URLEncoder.encode(id, StandardCharsets.UTF_8.name()));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (token != null)
			{
				connection.setRequestProperty("Authorization", "Bearer " + token);
			}
			return connection;
		}

		@Override
		public String toString()
		{
			return "StreamingService[" + baseUrl + "]";
		}
	}
}
