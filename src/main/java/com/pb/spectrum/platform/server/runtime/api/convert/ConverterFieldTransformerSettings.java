/*
 * Holds, through JAXB field binding, the settings for converting one named field from one type to
 * another. The getters fill two gaps: a missing action becomes FailDataMap, and a missing or blank
 * locale becomes the JVM default. Pattern and defaultValue come back as read, so they may be null.
 */
package com.pb.spectrum.platform.server.runtime.api.convert;

import com.g1.dcg.stage.type.FailedTransformationAction;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Settings of a channel field transformer that converts one field from a type to another.
 */
@XmlRootElement(name = "ConverterFieldTransformerSettings", namespace = "http://transformer.g1.com/converter")
@XmlType(name = "ConverterFieldTransformerSettings", namespace = "http://transformer.g1.com/converter")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConverterFieldTransformerSettings
{
	/**
	 * Each field maps to a child element of the same name, and an absent element leaves the field
	 * null.
	 */
	@XmlElement(name = "fieldName")
	private String fieldName;
	@XmlElement(name = "fromType")
	private String fromType;
	@XmlElement(name = "toType")
	private String toType;
	@XmlElement(name = "pattern")
	private String pattern;
	@XmlElement(name = "action")
	private FailedTransformationAction action;
	@XmlElement(name = "locale")
	private String locale;
	@XmlElement(name = "defaultValue")
	private String defaultValue;

	public String getFieldName()
	{
		return fieldName;
	}

	public String getFromType()
	{
		return fromType;
	}

	public String getToType()
	{
		return toType;
	}

	public String getPattern()
	{
		return pattern;
	}

	public FailedTransformationAction getAction()
	{
		// The default applies only when the action element was absent.
		return action != null ? action : FailedTransformationAction.FailDataMap;
	}

	public Locale getLocale()
	{
		if (locale == null || locale.trim().isEmpty())
		{
			return Locale.getDefault();
		}
		// Underscores become hyphens first, so "en_US" is read as the language tag "en-US".
		return Locale.forLanguageTag(locale.trim().replace('_', '-'));
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}
}
