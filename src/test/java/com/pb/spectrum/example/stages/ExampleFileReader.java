/*
 * Streams the text at the settings' URL as UTF-8 and turns each non-empty line after the first
 * into a row keyed by the first line's trimmed names, stopping early once the context reports
 * cancellation.
 */
package com.pb.spectrum.example.stages;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Reads a delimited text file (its first line names the fields) into rows on the output port. A line with more
 * values than the first line has names goes to the malformed port, where the dataflow names that port.
 */
@DataflowStage(name = "ExampleFileReader", settingsClass = ExampleFileSettings.class)
public class ExampleFileReader implements Stage
{
	private DataMapFactory dataMapFactory;

	public void setDataMapFactory(DataMapFactory dataMapFactory)
	{
		this.dataMapFactory = dataMapFactory;
	}

	@Override
	public void execute(StageContext context) throws StageException
	{
		ExampleFileSettings settings = (ExampleFileSettings) context.getSettings();
		if (settings == null || settings.getUrl() == null)
		{
			throw new StageException("ExampleFileReader needs a url setting");
		}
		// Quoting makes the delimiter literal, so "|" or "." splits on that character instead of
		// acting as a regex.
		String delimiter = Pattern.quote(settings.getDelimiter());
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(settings.getUrl().openStream(), StandardCharsets.UTF_8)))
		{
			String header = reader.readLine();
			// A limit of -1 keeps trailing empty values, so "a,b," gives three; an empty stream
			// gives no names, and the loop then reads nothing.
			String[] names = header != null ? header.split(delimiter, -1) : new String[0];
			String line;
			while ((line = reader.readLine()) != null && !context.isCancelled())
			{
				if (line.isEmpty())
				{
					continue;
				}
				String[] values = line.split(delimiter, -1);
				DataMap row = dataMapFactory.create();
				for (int i = 0; i < names.length; i++)
				{
					// Short lines get null for their missing fields: under "name,city" the line
					// "ada" gives city null. Values past the last name are left out of the row.
					row.put(names[i].trim(), i < values.length ? values[i] : null);
				}
				// Example: "ada,london,uk" under "name,city" gives 3 > 2, so it goes to
				// "malformed" if that port exists, and otherwise to port 0 like any other row.
				boolean malformed = values.length > names.length && context.getOutputPort("malformed") != null;
				(malformed ? context.getOutputPort("malformed") : context.getOutputPort(0)).write(row);
			}
		}
		catch (IOException e)
		{
			throw new StageException(e);
		}
	}
}
