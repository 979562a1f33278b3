/*
 * Gives DOM marshaller subclasses XPath look-ups of one node or a node list relative to a context
 * node, turning malformed expressions into IllegalArgumentException.
 */
package com.g1.cdq.util.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the DOM marshallers: XPath look-ups relative to a node.
 */
public abstract class AbstractMarshaller
{
	protected Node getNode(Node context, String xpath)
	{
		if (context == null)
		{
			return null;
		}
		return (Node) evaluate(context, xpath, XPathConstants.NODE);
	}

	protected NodeList getNodes(Node context, String xpath)
	{
		return (NodeList) evaluate(context, xpath, XPathConstants.NODESET);
	}

	private static Object evaluate(Node context, String xpath, javax.xml.namespace.QName type)
	{
		try
		{
			// A new XPathFactory and XPath are made on each call, so no XPath object is shared
			// between threads.
			return XPathFactory.newInstance().newXPath().evaluate(xpath, context, type);
		}
		catch (XPathExpressionException e)
		{
			throw new IllegalArgumentException("Invalid XPath expression: " + xpath, e);
		}
	}
}
