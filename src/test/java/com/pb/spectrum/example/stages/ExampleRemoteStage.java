/*
 * For each row of input port 0, replaces the value of the configured field with the component's
 * reversal of its text. It also adds "pid", the process id the component reports, and then writes
 * the row to output port 0.
 */
package com.pb.spectrum.example.stages;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.example.component.ExampleRemoteComponent;

/**
 * Has the example remote component reverse one field of each row (settings: the field's name), and adds the field
 * "pid": the id of the process the component ran in.
 */
@DataflowStage(name = "ExampleRemoteStage", settingsClass = ExampleRemoteStage.FieldSettings.class)
public class ExampleRemoteStage implements Stage
{
	/**
	 * This must be set before execute runs; each row makes two calls on it.
	 */
	private ExampleRemoteComponent component;

	public void setComponent(ExampleRemoteComponent component)
	{
		this.component = component;
	}

	@Override
	public void execute(StageContext context) throws StageException
	{
		FieldSettings settings = (FieldSettings) context.getSettings();
		if (settings == null)
		{
			// Without settings there is no field to reverse, so the stage stops before reading any
			// row.
			throw new StageException("ExampleRemoteStage needs the name of a field");
		}
		DataMap row;
		while ((row = context.getInputPort(0).read()) != null)
		{
			Object value = row.get(settings.field);
			if (value != null)
			{
				// The value's toString is reversed, so a non-string value such as 123 comes back
				// as the string "321".
				row.put(settings.field, component.reverse(value.toString()));
			}
			// Added even when the field is missing or null, and asked of the component again for
			// each row.
			row.put("pid", String.valueOf(component.processId()));
			context.getOutputPort(0).write(row);
		}
	}

	public static class FieldSettings implements Settings
	{
		private String field;

		@Override
		public ValidationResults initialize(String settings)
		{
			// The whole trimmed settings text is the field name; for example, " name\n" gives
			// "name".
			field = settings.trim();
			return new ValidationResults();
		}
	}
}
