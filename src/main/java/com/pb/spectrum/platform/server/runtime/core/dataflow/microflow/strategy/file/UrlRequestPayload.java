/*
 * Serializable payload carrying the single URL that a microflow request reads its input from;
 * equality and hash code depend only on that URL.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file;

import java.io.Serializable;
import java.net.URL;
import java.util.Objects;

public class UrlRequestPayload implements Serializable {

    private URL inputUrl;

    public UrlRequestPayload(URL inputUrl) {
        this.inputUrl = inputUrl;
    }

    public URL getInputUrl() {
        return inputUrl;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UrlRequestPayload{");
        sb.append(", inputUrl=").append(inputUrl);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        UrlRequestPayload that = (UrlRequestPayload) o;
        // Two payloads are equal when their URLs are equal, including both null; URL.equals may
        // resolve host names.
        return Objects.equals(inputUrl, that.inputUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inputUrl);
    }
}
