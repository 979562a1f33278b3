/*
 * Adapts a FileBrowserManager to the FileBrowserWrapper interface by passing directory lookups to
 * the manager with a fixed true flag and rethrowing its FileBrowserException as an IOException.
 * The manager field starts null, so setFileBrowserManager must be called before
 * findDirectoryItems.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.fileserver;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserException;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserManager;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserWrapper;

import java.io.IOException;
import java.net.URL;
import java.util.List;

public class ProductFileBrowser implements FileBrowserWrapper {

    private FileBrowserManager fileBrowserManager;

    public void setFileBrowserManager(FileBrowserManager fileBrowserManager) {
        this.fileBrowserManager = fileBrowserManager;
    }

    public List<DirectoryItem> findDirectoryItems(URL url, String dirname, String filenamePattern) throws IOException {
        try {
            return fileBrowserManager.findDirectoryItems(url, dirname, filenamePattern, true);
        } catch (FileBrowserException e) {
            // Wrapping keeps the original failure as the cause while matching the IOException
            // declared by the method.
            throw new IOException(e);
        }
    }

    public boolean accepts(URL url) {
        // this implementation accepts all urls
        return true;
    }
}
