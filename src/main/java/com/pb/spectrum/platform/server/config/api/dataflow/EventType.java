/*
 * Serializable, JAXB-bound event that a notification reacts to: a required name attribute plus any
 * number of filter elements, kept in document order.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class EventType implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(required = true)
	private String name;

	@XmlElement(name = "filter")
	private List<Filter> filters = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public List<Filter> getFilters()
	{
		// If the list is null it is recreated, so callers always get a live, mutable list.
		if (filters == null)
		{
			filters = new ArrayList<>();
		}
		return filters;
	}
}
