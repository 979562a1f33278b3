/*
 * Serializable, JAXB-bound filter whose expression is the element's text content. Only
 * unmarshalling sets it.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class Filter implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlValue
	private String filterExpression;

	public String getFilterExpression()
	{
		return filterExpression;
	}
}
