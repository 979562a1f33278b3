/*
 * Serializable payload returned by a file-based microflow. It holds the input URL echoed from the
 * request, the URLs of the output files, and an optional map of URLs by name that the two-argument
 * constructor leaves null.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file;

import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UrlResponsePayload implements Serializable {

    private URL inputUrl;
    private List<URL> outputUrls;
    private Map<String, URL> resourceBundleUrls;

    public UrlResponsePayload(URL inputUrl, List<URL> outputUrls) {
        this(inputUrl, outputUrls, null);
    }

    public UrlResponsePayload(URL inputUrl, List<URL> outputUrls,
                              Map<String, URL> resourceBundleUrls) {
        this.inputUrl = inputUrl;
        // The list and map are stored as given, not copied, so later changes made by the caller
        // show through the getters.
        this.outputUrls = outputUrls;
        this.resourceBundleUrls = resourceBundleUrls;
    }

    public URL getInputUrl() {
        return inputUrl;
    }

    /**
     * May be null, as in the error payload built by MicroflowFileResponseStrategy.
     */
    public List<URL> getOutputUrls() {
        return outputUrls;
    }

    /**
     * Null unless the three-argument constructor was given a map.
     */
    public Map<String, URL> getResourceBundleUrls() {
        return resourceBundleUrls;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        UrlResponsePayload that = (UrlResponsePayload) o;
        return super.equals(o) && Objects.equals(inputUrl, that.inputUrl) && Objects.equals(outputUrls, that.outputUrls)
                && Objects.equals(resourceBundleUrls, that.resourceBundleUrls);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), inputUrl, outputUrls, resourceBundleUrls);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MicroFlowResponse{");
        sb.append(", inputUrl=").append(inputUrl);
        sb.append(", outputUrls=").append(outputUrls);
        sb.append(", resourceBundleUrls=").append(resourceBundleUrls);
        sb.append('}');
        return sb.toString();
    }
}
