/*
 * Serializable, JAXB-bound link from a dataflow option to a stage option. It chooses the stage by
 * id or by name and can rename the option.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class OptionTarget implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String stageId;

	@XmlAttribute
	private String stageName;

	@XmlAttribute
	private String optionName;

	boolean matches(String id, String name)
	{
		// A set stage id takes precedence, and stageName is then ignored even if it would match.
		if (stageId != null)
		{
			return stageId.equals(id);
		}
		return stageName != null && stageName.equals(name);
	}

	public String translateOptionName(String sourceName)
	{
		// A null or empty optionName keeps the source name, so Country stays Country.
		return (optionName != null && optionName.length() > 0) ? optionName : sourceName;
	}
}
