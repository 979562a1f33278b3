package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Addresses a micro-batch file by its file: URL. Enough on one node, where the runners share the folder.
 */
public class FileURLGenerator implements URLGenerator
{
	@Override
	public URL generate(MicroFlowFile microFlowFile)
	{
		try
		{
			return microFlowFile.getURL();
		}
		catch (MalformedURLException e)
		{
			throw new MicroFlowException(e);
		}
	}
}
