/*
 * Exposes a URL that can be read and replaced.
 */
package com.g1.dcg.stage;

import java.net.URL;

public interface URLProvider
{
	URL getUrl();

	void setUrl(URL url);
}
