/*
 * Writes the rows of input port 0 to the settings URL's file, joining values with the configured
 * delimiter. The first row fixes the column list and the header line, and each later row is
 * written in those columns.
 */
package com.pb.spectrum.example.stages;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the rows of its input port to a delimited text file; the first line names the fields of the first row.
 */
@DataflowStage(name = "ExampleFileWriter", settingsClass = ExampleFileSettings.class)
public class ExampleFileWriter implements Stage
{
	@Override
	public void execute(StageContext context) throws StageException
	{
		ExampleFileSettings settings = (ExampleFileSettings) context.getSettings();
		if (settings == null || settings.getUrl() == null)
		{
			throw new StageException("ExampleFileWriter needs a url setting");
		}
		// The url must be a file: URL, since File(URI) accepts only those. The PrintWriter creates
		// or truncates the file, so an input with no rows leaves an empty file with no header.
		try (PrintWriter writer = new PrintWriter(new File(settings.getUrl().toURI()), StandardCharsets.UTF_8.name()))
		{
			// Fixed by the first row in its keySet order. Keys that later rows add are dropped,
			// and keys they lack are written empty.
			List<String> names = null;
			DataMap row;
			while ((row = context.getInputPort(0).read()) != null)
			{
				if (names == null)
				{
					names = new ArrayList<>(row.keySet());
					writer.println(String.join(settings.getDelimiter(), names));
				}
				List<String> values = new ArrayList<>();
				for (String name : names)
				{
					// A null or absent value becomes an empty column; any other value uses
					// toString.
					values.add(row.get(name) != null ? row.get(name).toString() : "");
				}
				writer.println(String.join(settings.getDelimiter(), values));
			}
		}
		catch (IOException | URISyntaxException e)
		{
			throw new StageException(e);
		}
	}
}
