package com.pb.spectrum.example.stages;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DynamicStage;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.metadata.StageInterface;

import java.io.File;
import java.io.IOException;

/**
 * The stage of a named resource of the example module (ExampleResources, one per resource, registered as
 * ExampleResourceStage.&lt;resource&gt;): adds the resource's greeting to each row (field "greeting"). Settings: a
 * directory; the stage creates "started" in it and waits (up to a minute) for "go" there before it reads its input.
 */
@DataflowStage(name = "ExampleResourceStage", settingsClass = ExampleResourceStage.GateSettings.class)
public class ExampleResourceStage implements DynamicStage
{
	private String greeting;

	public void setGreeting(String greeting)
	{
		this.greeting = greeting;
	}

	@Override
	public void updateInterface(StageInterface stageInterface)
	{
	}

	@Override
	public void execute(StageContext context) throws StageException
	{
		File gate = ((GateSettings) context.getSettings()).dir;
		try
		{
			// Marks that execution has begun. If the file already exists, createNewFile returns
			// false and the stage carries on.
			new File(gate, "started").createNewFile();
			// 60000 ms is the one-minute limit; after it the stage goes on without "go" instead of
			// failing.
			long end = System.currentTimeMillis() + 60000;
			while (!new File(gate, "go").exists() && System.currentTimeMillis() < end)
			{
				// Polls every 50 ms, so "go" is noticed within about that delay.
				Thread.sleep(50);
			}
		}
		catch (IOException | InterruptedException e)
		{
			throw new StageException(e);
		}
		DataMap row;
		while ((row = context.getInputPort(0).read()) != null)
		{
			row.put("greeting", greeting);
			context.getOutputPort(0).write(row);
		}
	}

	public static class GateSettings implements Settings
	{
		private File dir;

		@Override
		public ValidationResults initialize(String settings)
		{
			dir = new File(settings.trim());
			return new ValidationResults();
		}
	}
}
