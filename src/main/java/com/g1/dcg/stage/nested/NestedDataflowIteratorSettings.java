/*
 * Settings are loaded by initialize, which parses the XML text into a second, temporary instance
 * and copies its four values into this one. Problems come back in the returned ValidationResults
 * rather than as exceptions: a parse or binding failure adds one error, and a blank iteration port
 * adds another. The getters expose the copied values; iterationFields is never null.
 */
package com.g1.dcg.stage.nested;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Settings of the nested dataflow iterator stage, read from XML such as
 * <pre>
 * &lt;nestedDataflowIteratorSettings&gt;
 *   &lt;iterationPortId&gt;input&lt;/iterationPortId&gt;
 *   &lt;iterationFields&gt;&lt;field name="Group"/&gt;&lt;/iterationFields&gt;
 *   &lt;iteratePerRecord&gt;false&lt;/iteratePerRecord&gt;
 *   &lt;casingIgnored&gt;true&lt;/casingIgnored&gt;
 * &lt;/nestedDataflowIteratorSettings&gt;
 * </pre>
 */
@XmlRootElement(name = "nestedDataflowIteratorSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class NestedDataflowIteratorSettings implements Settings
{
	@XmlElement(name = "iterationPortId")
	private String iterationPortId;

	@XmlElementWrapper(name = "iterationFields")
	@XmlElement(name = "field")
	private List<IterationField> iterationFields = new ArrayList<IterationField>();

	@XmlElement(name = "iteratePerRecord")
	private boolean iteratePerRecord;

	@XmlElement(name = "casingIgnored")
	private boolean casingIgnored;

	@Override
	public ValidationResults initialize(String settings)
	{
		ValidationResults results = new ValidationResults();
		try
		{
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// With DTD support and external entities switched off, the reader does not process
			// document type definitions or resolve external entities.
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(settings));
			// Unmarshalling by declared type binds the content to this class without checking the
			// root element's name; a new JAXBContext is built on each call.
			NestedDataflowIteratorSettings read = JAXBContext.newInstance(NestedDataflowIteratorSettings.class)
					.createUnmarshaller().unmarshal(reader, NestedDataflowIteratorSettings.class).getValue();
			// Values are copied only after parsing succeeds, so on failure this object keeps
			// whatever values it had before.
			iterationPortId = read.iterationPortId;
			// A missing iterationFields element becomes an empty list.
			iterationFields = read.iterationFields != null ? read.iterationFields : new ArrayList<IterationField>();
			iteratePerRecord = read.iteratePerRecord;
			casingIgnored = read.casingIgnored;
			// The values are already copied when the port is blank, so callers must check the
			// results; an id of only spaces counts as missing.
			if (iterationPortId == null || iterationPortId.trim().isEmpty())
			{
				results.addError("No iteration port specified");
			}
		}
		catch (JAXBException | XMLStreamException e)
		{
			// The error text ends with the exception's toString: its class name and message.
			results.addError("Invalid nested dataflow iterator settings: " + e);
		}
		return results;
	}

	public String getIterationPortId()
	{
		return iterationPortId;
	}

	public List<IterationField> getIterationFields()
	{
		return iterationFields;
	}

	public boolean isIteratePerRecord()
	{
		return iteratePerRecord;
	}

	public boolean isCasingIgnored()
	{
		return casingIgnored;
	}
}
