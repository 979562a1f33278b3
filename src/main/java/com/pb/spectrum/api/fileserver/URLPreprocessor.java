/*
 * Gives the URL to use in place of a given URL.
 */
package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.net.URL;

public interface URLPreprocessor
{
	URL preprocessUrl(URL url) throws IOException;
}
