/*
 * Base for readers of a module's contents. The constructor resolves the CAR's location to a local
 * file and keeps the module's name, class loader and JSON mapper; buildEntryLists walks the CAR
 * once and hands every regular file's relative path to the subclass in sorted order. Folders and
 * packed jars give the same paths, since jar entry names have '/' replaced by the platform
 * separator.
 */
package com.pb.spectrum.platform.server.common.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * The contents of a module (CAR), a folder or a packed jar:
 *
 * <pre>
 * META-INF/MANIFEST.MF           Implementation-Version, Implementation-Vendor
 * CAR-INF/classes/, CAR-INF/lib/*.jar   the module's classes
 * CAR-INF/spring/*.xml           the module's Spring XML
 * CAR-INF/components/*.xml       stages (see ComponentDeploymentBuilderFactory)
 * CAR-INF/monitor/&lt;key&gt;.xml
 * CAR-INF/reports/*.jrxml, CAR-INF/reports/tables.xml
 * CAR-INF/connections/rcm.xml
 * </pre>
 *
 * Subclasses set the fields, then call {@link #buildEntryLists()}, which passes each file's path (relative to the
 * CAR, with the platform's file separator) to {@link #processEntry(String)}.
 */
public abstract class CarFile
{
	/**
	 * Built with File.separator to match the paths processEntry receives, e.g. "META-INF\" on
	 * Windows.
	 */
	protected static final String META_DIR = "META-INF" + File.separator;
	protected static final String REPORT_DIR = "CAR-INF" + File.separator + "reports" + File.separator;
	protected static final String CONNECTION_META_DIR = "CAR-INF" + File.separator + "connections" + File.separator;

	protected CarMetadata carMetaData;
	protected ObjectMapper objectMapper;
	protected ClassLoader carClassLoader;
	protected File carFile;
	protected URL baseURL;
	protected Manifest manifest;
	protected String vendor;
	protected String name;
	protected DataSchema carSchema;
	protected String carSchemaEntry;

	protected CarFile(CarMetadata carMetadata, URL url, ClassLoader classLoader, ObjectMapper objectMapper)
	{
		this.carMetaData = carMetadata;
		this.objectMapper = objectMapper;
		this.carClassLoader = classLoader;
		// toFile falls back to the URL's file part when the URL isn't a file: URL.
		this.carFile = toFile(url);
		this.baseURL = url;
		// Null when no metadata is given.
		this.name = carMetadata != null ? carMetadata.getName() : null;
	}

	public String getName()
	{
		return name;
	}

	protected abstract void processEntry(String path);

	private static File toFile(URL url)
	{
		try
		{
			return CARVerifier.toFile(url);
		}
		catch (DeploymentException e)
		{
			return new File(url.getFile());
		}
	}

	protected void buildEntryLists() throws IOException
	{
		for (String path : listEntries())
		{
			processEntry(path);
		}
	}

	private List<String> listEntries() throws IOException
	{
		List<String> paths = new ArrayList<>();
		if (carFile.isDirectory())
		{
			Path root = carFile.toPath();
			try (Stream<Path> files = Files.walk(root))
			{
				// Only regular files; each becomes a path relative to the CAR root, e.g.
				// "CAR-INF/spring/beans.xml".
				files.filter(Files::isRegularFile).forEach(p -> paths.add(root.relativize(p).toString()));
			}
		}
		else
		{
			try (JarFile jar = new JarFile(carFile))
			{
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = entries.nextElement();
					// Directory entries are skipped so a jar lists files only, as a folder walk
					// does.
					if (!entry.isDirectory())
					{
						paths.add(entry.getName().replace("/", File.separator));
					}
				}
			}
		}
		// Sorted lexically, so for example every "CAR-INF" path reaches processEntry before any
		// "META-INF" one.
		Collections.sort(paths);
		return paths;
	}
}
