/*
 * Holds one Velocity engine that has only the string resource loader and merges template text with
 * a parameter map. Velocity's runtime failures come back as a checked TemplateException.
 */
package com.g1.cdq.util.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;

/**
 * Merges Velocity templates given as strings with a map of parameters.
 */
public class TemplateEngine
{
	private final VelocityEngine engine;

	public TemplateEngine() throws TemplateException
	{
		try
		{
			engine = new VelocityEngine();
			// templates come as strings: no file system access through #include or #parse
			engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "string");
			engine.setProperty("resource.loader.string.class", StringResourceLoader.class.getName());
			engine.init();
		}
		catch (RuntimeException e)
		{
			throw new TemplateException("Unable to initialize the template engine", e);
		}
	}

	public String mergeTemplate(String template, Map<String, Object> parameters) throws TemplateException
	{
		// Parameters are copied into a new map, so values a template sets do not reach the
		// caller's map; null parameters give an empty context.
		VelocityContext context = new VelocityContext(parameters != null ? new HashMap<String, Object>(parameters) : new HashMap<String, Object>());
		StringWriter writer = new StringWriter();
		try
		{
			// 'template' is the log tag naming the source in error messages; a null template
			// merges as empty text and returns "".
			engine.evaluate(context, writer, "template", template != null ? template : "");
		}
		catch (RuntimeException e)
		{
			throw new TemplateException("Unable to merge template: " + e.getMessage(), e);
		}
		return writer.toString();
	}
}
