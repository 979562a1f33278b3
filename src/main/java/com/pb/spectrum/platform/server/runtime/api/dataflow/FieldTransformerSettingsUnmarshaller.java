/*
 * Unmarshals a settings XML string into an instance of the given class, caching one JAXBContext
 * per class. Empty input and JAXB failures both surface as FieldTransformerException.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;

import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

/**
 * Reads the XML settings of a channel field transformer into its JAXB settings class. The root element's
 * name is not checked.
 */
public class FieldTransformerSettingsUnmarshaller<T>
{
	/**
	 * Static and keyed by the class itself, so one cache serves every instance and type argument,
	 * and a context is reused once built.
	 */
	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

	public T unmarshall(String xml, Class<T> settingsClass) throws FieldTransformerException
	{
		// Null or whitespace-only XML is rejected before any JAXB work.
		if (xml == null || xml.trim().isEmpty())
		{
			throw new FieldTransformerException("No settings given for " + settingsClass.getSimpleName());
		}
		try
		{
			JAXBContext context = contexts.get(settingsClass);
			if (context == null)
			{
				context = JAXBContext.newInstance(settingsClass);
				contexts.put(settingsClass, context);
			}
			// Only the context is cached; a new Unmarshaller is made on each call.
			return context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), settingsClass)
					.getValue();
		}
		catch (JAXBException e)
		{
			// The message includes the full XML text that failed.
			throw new FieldTransformerException("Unable to read " + settingsClass.getSimpleName() + " from: " + xml, e);
		}
	}
}
