package com.pb.spectrum.platform.server.common.deploy.car.aspects;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the META-INF/aop.xml that makes AspectJ load-time weaving apply the platform's aspects to a module's
 * classes: the configured aspects, woven into the classes that match the configured type patterns (all classes
 * when there is none). With no aspect configured nothing is written.
 */
public class AOPFileGenerator
{
	private List<String> aspects = new ArrayList<>();
	private List<String> includes = new ArrayList<>();
	private File workDir = new File(System.getProperty("java.io.tmpdir"), "car-aop");

	/**
	 * @param aspects the aspects' class names
	 */
	public void setAspects(List<String> aspects)
	{
		this.aspects = aspects;
	}

	/**
	 * @param includes the type patterns of the classes to weave ("*": all the module's classes)
	 */
	public void setIncludes(List<String> includes)
	{
		this.includes = includes;
	}

	/**
	 * @return a new folder holding META-INF/aop.xml for the module, to put on its class path; null when no aspect
	 *         is configured
	 */
	public File generate(String carName) throws IOException
	{
		if (aspects.isEmpty())
		{
			return null;
		}
		Files.createDirectories(workDir.toPath());
		File dir = Files.createTempDirectory(workDir.toPath(), safe(carName) + "-").toFile();
		File metaInf = new File(dir, "META-INF");
		Files.createDirectories(metaInf.toPath());
		try (Writer out = Files.newBufferedWriter(new File(metaInf, "aop.xml").toPath(), StandardCharsets.UTF_8))
		{
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			out.write("<aspectj>\n  <aspects>\n");
			for (String aspect : aspects)
			{
				out.write("    <aspect name=\"" + escape(aspect) + "\"/>\n");
			}
			out.write("  </aspects>\n");
			if (!includes.isEmpty())
			{
				out.write("  <weaver>\n");
				for (String include : includes)
				{
					out.write("    <include within=\"" + escape(include) + "\"/>\n");
				}
				out.write("  </weaver>\n");
			}
			out.write("</aspectj>\n");
		}
		return dir;
	}

	private static String safe(String name)
	{
		String s = name == null ? "car" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		return s.length() < 3 ? s + "___" : s;
	}

	private static String escape(String value)
	{
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
