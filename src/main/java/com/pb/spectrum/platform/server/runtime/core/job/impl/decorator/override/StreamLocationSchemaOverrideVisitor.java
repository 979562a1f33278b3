package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override;

import com.g1.dcg.stage.SchemaOverrideProvider;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamStageVisitor;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.io.IOException;
import java.net.URL;

/**
 * Visits a StageContext and overrides the schema location if supplied in the job options
 */
public class StreamLocationSchemaOverrideVisitor implements StreamStageVisitor
{
	private JobOptions jobOptions;
	
	/**
	 * Instantiates a new stream location schema override visitor.
	 *
	 * @param jobOptions the job options
	 */
	public StreamLocationSchemaOverrideVisitor(JobOptions jobOptions)
	{
		this.jobOptions = jobOptions;
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor#visit(com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext)
	 */
	@Override
	public void visit(ServerStageContext context) throws IOException
	{
		//if we do not have job options, do nothing
		if(jobOptions ==null)
		{
			return;
		}
		
		//Retrieve stage label
        String stageLabel = context.get("StageLabel");
        
        //Retrieve schema location from job options
        StreamLocation dataSourceLocation = getLocationSchema(context.getNamespace(),stageLabel);
        
        //Only override if we have supplied
        if(dataSourceLocation != null)
        {
			Settings settings = context.getSettings();
			if(settings instanceof SchemaOverrideProvider)
			{
				//Take the supplied URL, append the schema parameter and set as an override
				URLProvider provider = new URLProvider()
				{
					URL url;
					public void setUrl(URL value) {url =value;}
					public URL getUrl() {return url;}
				};
				
				provider.setUrl(new URL(dataSourceLocation.getUrl()+"?input=true"));
				((SchemaOverrideProvider)settings).setSchemaOverride(provider);
			}
		}

	}

	private StreamLocation getLocationSchema(Namespace namespace, String stageLabel)
	{
        //Retrieve schema location from job options
        StreamLocation dataSourceLocation = jobOptions.getLocationSchema(namespace + stageLabel);

        //Fall back to the plain stage label
        if (dataSourceLocation == null)
        {
            dataSourceLocation = jobOptions.getLocationSchema(stageLabel);
        }
        
		return dataSourceLocation;
	}
}
