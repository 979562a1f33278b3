/*
 * Looks through a settings element tree for the first non-blank url value and turns it into a
 * java.net.URL.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads the stream location (the url property of a URLProvider) from a stage's settings XML.
 */
public class StreamLocationUnmarshaller
{
	private static final String URL_NAME = "url";

	private final Element settings;

	public StreamLocationUnmarshaller(Element settings)
	{
		this.settings = settings;
	}

	public URL getUrl() throws MalformedURLException
	{
		// Null settings or no match gives null rather than an error; a value that is found but
		// malformed throws MalformedURLException.
		String value = settings != null ? find(settings) : null;
		return value != null ? new URL(value) : null;
	}

	/**
	 * The search is depth-first. For each element it checks, in order, the element's own text if
	 * its name is url, ignoring case, then its attributes named url, then its child elements in
	 * document order. So <s URL="a"><url>b</url></s> yields "a", and a url element with blank text
	 * falls through to its attributes and children.
	 */
	private static String find(Element element)
	{
		if (URL_NAME.equalsIgnoreCase(localName(element)))
		{
			String text = element.getTextContent();
			if (text != null && !text.trim().isEmpty())
			{
				return text.trim();
			}
		}
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attr attribute = (Attr) attributes.item(i);
			if (URL_NAME.equalsIgnoreCase(localName(attribute)) && !attribute.getValue().trim().isEmpty())
			{
				return attribute.getValue().trim();
			}
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				String value = find((Element) child);
				if (value != null)
				{
					return value;
				}
			}
		}
		return null;
	}

	private static String localName(Node node)
	{
		// getLocalName is null for nodes made without namespace support, so the node name is used
		// then; a prefixed name such as x:url would then not match.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}
}
