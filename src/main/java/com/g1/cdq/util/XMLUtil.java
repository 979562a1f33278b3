/*
 * Parses XML from a string or an input stream into a DOM Document. Both overloads get a new
 * DocumentBuilder from newDocumentBuilder on each call, so no parser state is shared between calls
 * or threads.
 */
package com.g1.cdq.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML into DOM documents; external DTDs and entities are not loaded.
 */
public final class XMLUtil
{
	private XMLUtil()
	{
	}

	public static Document createDocument(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static Document createDocument(InputStream input) throws ParserConfigurationException, SAXException, IOException
	{
		try
		{
			return newDocumentBuilder().parse(input);
		}
		finally
		{
			// The stream belongs to this method once it is passed in: it is closed whether parsing
			// succeeds or throws, so callers must not read it again afterwards.
			input.close();
		}
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException when the factory implementation does not
		// support a feature, so a parser lacking any of these settings fails here instead of
		// parsing with fewer restrictions.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
}
