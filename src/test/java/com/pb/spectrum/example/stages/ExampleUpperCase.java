package com.pb.spectrum.example.stages;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.annotations.DataflowStage;

import java.util.Collections;
import java.util.Locale;

/**
 * Upper-cases one field of each row (settings: the field's name). When a report of the job reads the reporting
 * table EXAMPLE_NAMES, the upper-cased values are stored in it (column NAME).
 */
@DataflowStage(name = "ExampleUpperCase", settingsClass = ExampleUpperCase.FieldSettings.class,
		tables = ExampleUpperCase.TABLE, isReportable = true)
public class ExampleUpperCase implements Stage
{
	static final String TABLE = "EXAMPLE_NAMES";

	@Override
	public void execute(StageContext context) throws StageException
	{
		FieldSettings settings = (FieldSettings) context.getSettings();
		if (settings == null)
		{
			throw new StageException("ExampleUpperCase needs the name of a field");
		}
		Report report = context.getInterface(Report.class);
		// Decided once, before any row is read.
		boolean reporting = report != null && report.isTableActive(TABLE);
		DataMap row;
		while ((row = context.getInputPort(0).read()) != null)
		{
			Object value = row.get(settings.field);
			if (value != null)
			{
				// Locale.ROOT makes the result independent of the default locale, so "i" always
				// becomes "I".
				row.put(settings.field, value.toString().toUpperCase(Locale.ROOT));
				if (reporting)
				{
					// Stores the upper-cased value, and only for rows that have the field; rows
					// whose field is null add nothing to the table.
					report.storeData(TABLE, Collections.singletonMap("NAME", row.get(settings.field)));
				}
			}
			context.getOutputPort(0).write(row);
		}
	}

	public static class FieldSettings implements Settings
	{
		private String field;

		/**
		 * Every tag is removed and the remaining text kept, so
		 * "<settings><field>name</field></settings>" gives "name".
		 */
		@Override
		public ValidationResults initialize(String settings)
		{
			// the field's name, or the XML form <settings><field>name</field></settings>
			field = settings.trim().startsWith("<") ? settings.replaceAll("<[^>]*>", "").trim() : settings.trim();
			return new ValidationResults();
		}
	}
}
