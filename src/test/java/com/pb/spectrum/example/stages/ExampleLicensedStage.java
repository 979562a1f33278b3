/*
 * Checks out a licence feature before passing each row of input port 0 unchanged to output port 0.
 */
package com.pb.spectrum.example.stages;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.LicenseException;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;

/**
 * Passes rows through once it has checked out the feature ExampleFeature of the licence module ExampleLicensedModule.
 */
@DataflowStage(name = "ExampleLicensedStage", licenseModule = "ExampleLicensedModule")
public class ExampleLicensedStage implements Stage
{
	public static final String FEATURE = "ExampleFeature";

	@Override
	public void execute(StageContext context) throws StageException
	{
		License license = context.getInterface(License.class);
		try
		{
			// The check runs before any row is read, so a LicenseException ends the stage as a
			// StageException with no row written.
			license.check(FEATURE);
		}
		catch (LicenseException e)
		{
			throw new StageException(e);
		}
		DataMap row;
		while ((row = context.getInputPort(0).read()) != null)
		{
			context.getOutputPort(0).write(row);
		}
	}
}
