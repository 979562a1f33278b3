/*
 * Validates XML from a stream or string against a W3C XML schema found on the class path, trying
 * the thread's context class loader before this class's own. Compiled schemas are cached
 * process-wide by URL, and a new Validator is made for each call.
 */
package com.g1.cdq.util.xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Validates XML against W3C XML schemas found on the class path (the thread's context class loader first).
 */
public class SchemaValidator
{
	/**
	 * Keyed by the resolved URL's external form and shared by every instance.
	 */
	private static final Map<String, Schema> schemas = new ConcurrentHashMap<String, Schema>();

	public void validate(InputStream xml, String schemaPath) throws SAXException, IOException
	{
		validate(new StreamSource(xml), schemaPath);
	}

	public void validate(String xml, String schemaPath) throws SAXException, IOException
	{
		validate(new StreamSource(new StringReader(xml)), schemaPath);
	}

	private void validate(Source source, String schemaPath) throws SAXException, IOException
	{
		Validator validator = getSchema(schemaPath).newValidator();
		// Empty values forbid fetching external DTDs and schemas while validating.
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		validator.validate(source);
	}

	private Schema getSchema(String schemaPath) throws SAXException, IOException
	{
		URL url = findSchema(schemaPath);
		String key = url.toExternalForm();
		Schema schema = schemas.get(key);
		// Threads that miss together each compile the schema; the later put replaces the earlier.
		if (schema == null)
		{
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			schema = factory.newSchema(url);
			schemas.put(key, schema);
		}
		return schema;
	}

	private URL findSchema(String schemaPath) throws FileNotFoundException
	{
		// ClassLoader.getResource takes no leading slash: '/xsd/a.xsd' is looked up as
		// 'xsd/a.xsd'.
		String path = schemaPath.startsWith("/") ? schemaPath.substring(1) : schemaPath;
		URL url = null;
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (contextLoader != null)
		{
			url = contextLoader.getResource(path);
		}
		if (url == null)
		{
			url = SchemaValidator.class.getClassLoader().getResource(path);
		}
		if (url == null)
		{
			// The message reports the path as given, slash included.
			throw new FileNotFoundException("XML schema not found on the class path: " + schemaPath);
		}
		return url;
	}
}
