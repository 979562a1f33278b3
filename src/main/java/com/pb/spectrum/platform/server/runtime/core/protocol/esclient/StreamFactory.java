/*
 * Produces input and output streams for a URL; ESClientStreamConnection asks it once per stream
 * request.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public interface StreamFactory {

    InputStream createInputStream(URL url) throws IOException;
    
    
    OutputStream createOutputStream(URL url) throws IOException;
}
