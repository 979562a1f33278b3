/*
 * Scans each visited stage's settings for URLs that use the esclient protocol. Each such URL is
 * rewritten to point at a fresh random id, and a FileResource is recorded that ties that id to the
 * original path and its input and append flags. Resources accumulate in one collection across all
 * visits, and callers read it afterwards. When client file support is turned off, a visit throws
 * as soon as that collection holds any resource.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.URLProviderSettingsParser;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.LocalFilesNotSupportedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientStreamConsumerVisitor implements StageContextVisitor {
    private static final Logger logger = LoggerFactory.getLogger(ClientStreamConsumerVisitor.class);

    private static final String CLIENT_PROTOCOL = "esclient";
    private static final String PARAM_APPEND = "append";
    private static final String PARAM_INPUT = "input";

    /**
     * Defaults to true; set it to false before visiting so that visit rejects client files.
     */
    private boolean clientFileSupported = true;

    private Collection<FileResource> fileResources = new ArrayList<>();

    /**
     * @return whether client file support enabled
     */
    public boolean isClientFileSupported() {
        return clientFileSupported;
    }

    /**
     * Sets client file support flag
     * @param clientFileSupported - flag to set
     */
    public void setClientFileSupported(boolean clientFileSupported) {
        this.clientFileSupported = clientFileSupported;
    }

    /**
     * @return client file sources from dataflow
     */
    public Collection<FileResource> getFileResources() {
        return fileResources;
    }

    @Override
    public void visit(ServerStageContext context) throws Exception {
        Settings settings = context.getSettings();
        URLProviderSettingsParser urlParser = new URLProviderSettingsParser(settings);
        for (URLProvider provider : urlParser.getURLProviders()) {
            addFileResource(provider);
        }

        // Check if support of client stream is disabled and dataflow uses client files
        if (!clientFileSupported &&
                fileResources != null &&
                fileResources.size() > 0) {
            // The check runs after this stage's URLs were already rewritten and recorded, so those
            // changes stay in place when the exception is thrown.
            throw new LocalFilesNotSupportedException("Current operation is not supported for flows containing client files.");
        }

    }

    private void addFileResource(URLProvider provider) throws MalformedURLException {
        URL url = provider.getUrl();
        // Non-client URLs and providers with no URL are left unchanged.
        if (url != null && CLIENT_PROTOCOL.equals(url.getProtocol())) {
            Map<String, String> queryParams = parseQueryString(url.getQuery());
            // A missing flag gives null, which Boolean.parseBoolean treats as false; for the query
            // "input=true&append", input is true and append is false.
            boolean append = Boolean.parseBoolean(queryParams.get(PARAM_APPEND));
            boolean input = Boolean.parseBoolean(queryParams.get(PARAM_INPUT));
            String uniqueId = UUID.randomUUID().toString();
            // The stage now sees only esclient:<uuid>, while the original path lives on in the
            // FileResource under the same id.
            provider.setUrl(new URL(CLIENT_PROTOCOL + ":" + uniqueId));
            FileResource fileResource = new FileResource(uniqueId, url.getPath(), input, append);
            logger.debug("FileResource: {}", fileResource);
            fileResources.add(fileResource);
        }
    }

    private Map<String, String> parseQueryString(String query) {
        // A URL without a query yields an empty map, so both flags default to false.
        if (query == null) return Collections.emptyMap();
        Map<String, String> parameters = new HashMap<String, String>();
        String[] params = query.split("&");
        for (String param : params) {
            // The limit of 2 keeps any further '=' inside the value, so "a=b=c" maps a to "b=c".
            String[] keyValue = param.split("=", 2);
            // a parameter without a value is kept with a null value
            parameters.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : null);
        }
        return parameters;
    }
}
