/*
 * Root of a resource connection metadata document. JAXB unmarshals it into connection definitions,
 * one per resource-connection-definition element, kept in document order.
 */
package com.pb.spectrum.platform.server.config.api.connection.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The resource connections a module declares in its rcm.xml:
 * &lt;resource-connection-metadata&gt;&lt;resource-connection-definition&gt;...&lt;/resource-connection-definition&gt;&lt;/resource-connection-metadata&gt;
 */
@XmlRootElement(name = "resource-connection-metadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceConnectionMetadata
{
	@XmlElement(name = "resource-connection-definition")
	private List<ResourceConnectionDefinition> resourceConnectionDefinitions = new ArrayList<>();

	public List<ResourceConnectionDefinition> getResourceConnectionDefinitions()
	{
		// Returns the live list. Because it starts empty, a document with no definitions yields an
		// empty list rather than null.
		return resourceConnectionDefinitions;
	}
}
