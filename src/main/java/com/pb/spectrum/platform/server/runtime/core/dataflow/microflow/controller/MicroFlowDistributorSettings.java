/*
 * Stage settings built from a settings string: the XML is unmarshalled with JAXB into a
 * DistributorSettings. Any failure becomes a validation error rather than a thrown exception.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;

import java.io.StringReader;

import javax.xml.bind.JAXB;

public class MicroFlowDistributorSettings implements Settings {
	private DistributorSettings distributorSettings;
	
	@Override
	public ValidationResults initialize(String settings) throws StageException {
		ValidationResults validationResults = new ValidationResults();
		
		try {
			StringReader reader = new StringReader(settings);
			distributorSettings = JAXB.unmarshal(reader, DistributorSettings.class);
		} catch(Exception e) {
			// On failure distributorSettings keeps its previous value, which is null on first use.
			validationResults.addError(e.getMessage());
		}
		return validationResults;
	}

	public DistributorSettings getDistributorSettings() {
		return distributorSettings;
	}

}
