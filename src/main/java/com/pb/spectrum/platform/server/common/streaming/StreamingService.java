package com.pb.spectrum.platform.server.common.streaming;

import com.g1.dcg.server.security.TokenAuthenticated;

import java.io.IOException;
import java.net.URLConnection;

/**
 * The streams of another cluster node: a stream is read with a GET and written with a POST of its id. The
 * authentication token it is given is sent as a bearer token.
 */
public interface StreamingService extends TokenAuthenticated
{
	URLConnection getStream(String id) throws IOException;

	URLConnection postStream(String id) throws IOException;
}
