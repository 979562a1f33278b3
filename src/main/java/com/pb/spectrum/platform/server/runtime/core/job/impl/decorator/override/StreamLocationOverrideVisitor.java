package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamStageVisitor;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Visits a StageContext and overrides the stream location if supplied in the job options
 */
public class StreamLocationOverrideVisitor implements StreamStageVisitor
{
    private JobOptions jobOptions;

    /**
     * Instantiates a new stream location override visitor.
     *
     * @param jobOptions the job options
     */
    public StreamLocationOverrideVisitor(JobOptions jobOptions)
    {
        this.jobOptions = jobOptions;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor#visit(com.pb.spectrum.platform.server.runtime
     * .core.dataflow.engine.ServerStageContext)
     */
    @Override
    public void visit(ServerStageContext context) throws MalformedURLException
    {
        if(jobOptions == null)
        {
            return;
        }

        // Retrieve stage label
        String stageLabel = context.get("StageLabel");

        // Retrieve stream data source location from job options
        StreamLocation dataSourceLocation = getStreamLocation(context.getNamespace(), stageLabel);
        if(dataSourceLocation == null)
        {
            return;
        }

        Settings settings = context.getSettings();
        if(settings instanceof URLProvider)
        {
            URLProvider urlProvider = (URLProvider)settings;
            URL existingURL = urlProvider.getUrl();
            String queryString = existingURL.getQuery();

            String newURL = dataSourceLocation.getUrl();
            if(queryString != null && queryString.length() > 0)
            {
                String delimiter = newURL.contains("?") ? "&" : "?";
                newURL = newURL + delimiter + queryString;
            }

            // Override URL
            urlProvider.setUrl(new URL(newURL));
        }
    }

    /**
     * Gets the stream location.
     *
     * @param namespace the namespace
     * @param stageLabel the stage label
     * @return the stream location
     */
    private StreamLocation getStreamLocation(Namespace namespace, String stageLabel)
    {
        // Retrieve stream data source location from job options
        StreamLocation dataSourceLocation = jobOptions.getLocation(namespace + stageLabel);
        if(dataSourceLocation == null)
        {
            dataSourceLocation = jobOptions.getLocation(stageLabel);
        }

        return dataSourceLocation;
    }
}
