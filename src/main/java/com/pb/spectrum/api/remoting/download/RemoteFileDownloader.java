package com.pb.spectrum.api.remoting.download;

import java.io.File;
import java.io.IOException;

public interface RemoteFileDownloader
{
	/**
	 * Downloads the URL into the file of the name in the directory (created if absent).
	 *
	 * @return the downloaded file
	 */
	File downloadFile(String url, String directory, String fileName) throws IOException;
}
