package com.pb.spectrum.example.stages;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.ValidationResults;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Settings of the example file stages, as properties: url (the file, required), delimiter (default ","). The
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
			properties.load(new StringReader(settings));
			url = new URL(properties.getProperty("url", "").trim());
		}
		catch (IOException e)
		{
			results.addError("Invalid url setting: " + e.getMessage());
		}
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
