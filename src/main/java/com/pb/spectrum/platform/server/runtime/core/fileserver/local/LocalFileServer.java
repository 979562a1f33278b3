package com.pb.spectrum.platform.server.runtime.core.fileserver.local;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.platform.server.common.protocols.esfile.local.ESFile;
import com.pb.spectrum.platform.server.common.protocols.esfile.local.ESFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The files of this server. esfile://localhost/&lt;absolute path&gt; (or file:) names a file of this machine;
 * esfile://&lt;name&gt;/&lt;path&gt; names a file under the folder of the named file server connection (whose URL is
 * a local esfile or file URL), and may not leave that folder.
 */
@StreamServer(name = "esfile", label = "Local file server")
public class LocalFileServer implements FileServer
{
	private static final Logger logger = LoggerFactory.getLogger(LocalFileServer.class);

	private static final String PROTOCOL = "esfile";

	private FileServerMetadataProvider fileServerMetadataProvider;

	public void setFileServerMetadataProvider(FileServerMetadataProvider fileServerMetadataProvider)
	{
		this.fileServerMetadataProvider = fileServerMetadataProvider;
	}

	@Override
	public boolean accepts(URL url)
	{
		return ESFile.isLocal(url);
	}

	@Override
	public URL preprocessUrl(URL url) throws IOException
	{
		// Returned unchanged: a null URL, any non-esfile URL (file: included), a URL
		// ESFile.isLocal already accepts, and one whose host is the fixed name in this condition.
		// Only the remaining esfile URLs are looked up as named connections.
		if (url == null || !PROTOCOL.equals(url.getProtocol()) || ESFile.isLocal(url)
				|| "Spectrum Technology Platform".equals(url.getHost()))
		{
			return url;
		}
		FileServerMetadata metadata = fileServerMetadataProvider != null
				? fileServerMetadataProvider.getFileServerMetadata(url.getHost()) : null;
		if (metadata == null || metadata.getUrl() == null)
		{
			throw new FileNotFoundException("File server with name " + url.getHost() + " is not defined");
		}
		URL base = new URL(metadata.getUrl());
		if (!ESFile.isLocal(base))
		{
			throw new IOException("File server " + url.getHost() + " is not a folder of this server: " + base);
		}
		File root = toFile(base);
		File file = new File(root, decode(url.getPath()));
		// The joined file is checked after decoding, so a percent-encoded path is judged by what
		// it decodes to. A failure is an IOException that names the raw path.
		if (!ESFileUtil.isSameOrParentDir(file, root))
		{
			throw new IOException("Path " + url.getPath() + " leaves the folder of file server " + url.getHost());
		}
		return toUrl(file, url.getQuery());
	}

	@Override
	public void testConnection(URL url) throws IOException
	{
		File file = toFile(preprocessUrl(url));
		if (!file.isDirectory())
		{
			throw new FileNotFoundException("Folder does not exist: " + file);
		}
	}

	@Override
	public StreamConnection getStreamConnection(URL url) throws IOException
	{
		final URL local = preprocessUrl(url);
		final File file = toFile(local);
		return new StreamConnection()
		{
			@Override
			public URL getUrl()
			{
				return local;
			}

			@Override
			public InputStream getInputStream() throws IOException
			{
				return new FileInputStream(file);
			}

			@Override
			public OutputStream getOutputStream(boolean append) throws IOException
			{
				File parent = file.getParentFile();
				// Missing parent folders are created first; without this, FileOutputStream would
				// fail with FileNotFoundException for a file in a new subfolder.
				if (parent != null && !parent.isDirectory() && !parent.mkdirs())
				{
					throw new IOException("Unable to create folder " + parent);
				}
				logger.debug("Writing {} (append {})", file, append);
				return new FileOutputStream(file, append);
			}
		};
	}

	@Override
	public List<DirectoryItem> findDirectoryItems(URL url, String dirname, String filenamePattern) throws IOException
	{
		File root = toFile(preprocessUrl(url));
		// A null or empty dirname lists the root itself. Otherwise dirname is taken relative to
		// root, without URL decoding, and then checked the same way as in preprocessUrl.
		File dir = dirname == null || dirname.isEmpty() ? root : new File(root, dirname);
		if (!ESFileUtil.isSameOrParentDir(dir, root))
		{
			throw new IOException("Folder " + dirname + " is outside of " + url);
		}
		File[] files = dir.listFiles();
		// listFiles gives null both when dir is not a folder and when it cannot be read, and both
		// are reported as a missing folder.
		if (files == null)
		{
			throw new FileNotFoundException("Folder does not exist: " + dir);
		}
		Arrays.sort(files);
		// A null or empty pattern turns filtering off. Otherwise the glob is matched against the
		// bare file name, so *.csv keeps a.csv and drops b.txt, while folders pass regardless.
		PathMatcher matcher = filenamePattern == null || filenamePattern.isEmpty() ? null
				: FileSystems.getDefault().getPathMatcher("glob:" + filenamePattern);
		List<DirectoryItem> items = new ArrayList<>();
		for (File file : files)
		{
			if (file.isDirectory() || matcher == null || matcher.matches(Paths.get(file.getName())))
			{
				items.add(new DirectoryItem(file.getName(), file.isDirectory(), file.isFile() ? file.length() : 0,
						file.lastModified()));
			}
		}
		return items;
	}

	private static File toFile(URL url) throws IOException
	{
		// file: URLs go through toURI so escapes decode the standard way. A URL that is not a
		// valid URI, or that File(URI) rejects (for example one with a host part), falls back to
		// decoding the path directly.
		if ("file".equals(url.getProtocol()))
		{
			try
			{
				return new File(url.toURI());
			}
			catch (URISyntaxException | IllegalArgumentException e)
			{
				return new File(decode(url.getPath()));
			}
		}
		String path = decode(url.getPath());
		// esfile://localhost/C:/dir names a Windows drive
		if (path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':')
		{
			// /C:/dir becomes C:/dir, while /data/in is left alone because its third character is
			// not a colon.
			path = path.substring(1);
		}
		return new File(path.isEmpty() ? "/" : path);
	}

	private static URL toUrl(File file, String query) throws MalformedURLException
	{
		String path = file.getAbsoluteFile().toURI().getRawPath();
		return new URL(PROTOCOL + "://localhost" + path + (query != null ? "?" + query : ""));
	}

	private static String decode(String path)
	{
		// URLDecoder would turn '+' into a space, so each '+' is first escaped as %2B and decodes
		// back to '+': a+b.csv stays a+b.csv, while a%20b.csv becomes a b.csv.
		return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
