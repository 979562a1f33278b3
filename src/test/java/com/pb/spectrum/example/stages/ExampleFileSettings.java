package com.pb.spectrum.example.stages;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.ValidationResults;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Settings of the example file stages, as properties or as XML (&lt;settings&gt;&lt;url&gt;..&lt;/url&gt;&lt;/settings&gt;,
 * the form job tasks read their stream locations from): url (the file, required), delimiter (default ","). The
 * url is the stage's stream location, so a job's location override replaces it.
 */
public class ExampleFileSettings implements Settings, URLProvider
{
	private URL url;
	private String delimiter = ",";

	@Override
	public ValidationResults initialize(String settings)
	{
		ValidationResults results = new ValidationResults();
		Properties properties = new Properties();
		try
		{
			// Any text that starts with "<" after trimming is parsed as XML; all other text is
			// read as properties.
			if (settings.trim().startsWith("<"))
			{
				// the XML form, as the product writes stage settings: <settings><url>..</url><delimiter>..</delimiter></settings>
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(settings))).getDocumentElement();
				for (String name : new String[] { "url", "delimiter" })
				{
					// Only the first matching element counts, and it may appear at any depth under
					// the root.
					NodeList nodes = root.getElementsByTagName(name);
					if (nodes.getLength() > 0)
					{
						properties.setProperty(name, nodes.item(0).getTextContent());
					}
				}
			}
			else
			{
				properties.load(new StringReader(settings));
			}
			// A missing or malformed url is caught below and becomes a validation error; url then
			// keeps its previous value.
			url = new URL(properties.getProperty("url", "").trim());
		}
		catch (IOException | ParserConfigurationException | SAXException e)
		{
			results.addError("Invalid url setting: " + e.getMessage());
		}
		// This runs even after an error, so a delimiter that was read still applies; without one,
		// the previous delimiter, at first ",", stays.
		delimiter = properties.getProperty("delimiter", delimiter);
		return results;
	}

	@Override
	public URL getUrl()
	{
		return url;
	}

	@Override
	public void setUrl(URL url)
	{
		this.url = url;
	}

	public String getDelimiter()
	{
		return delimiter;
	}
}
