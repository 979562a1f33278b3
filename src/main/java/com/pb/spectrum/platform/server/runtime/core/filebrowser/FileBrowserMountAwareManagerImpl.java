/*
 * Wraps another file browser, adding a mount-restriction check and URL preprocessing before a
 * directory listing. A restricted listing of a local root while local-system mounts are enabled
 * needs CREATE or WRITE permission on the server-directory resource, or the call fails with
 * AccessDeniedException. The root URL is then passed through the file server manager, and the
 * listing is delegated. The delegate and fileServerRuntimeManager are used on every call; the
 * other two collaborators are used only for restricted local roots.
 */
package com.pb.spectrum.platform.server.runtime.core.filebrowser;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserException;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserManager;
import com.pb.spectrum.platform.server.common.protocols.esfile.local.ESFile;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.runtime.api.filebrowser.RuntimeFileBrowserProvider;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.system.LocalSystemRuntimeManager;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.springframework.security.access.AccessDeniedException;

public class FileBrowserMountAwareManagerImpl implements RuntimeFileBrowserProvider {

    private FileBrowserManager delegate;
    private LocalSystemRuntimeManager localSystemRuntimeManager;
    private AclSecurityHelper aclSecurityHelper;
    private FileServerRuntimeManager fileServerRuntimeManager;

    
    public void setDelegate(FileBrowserManager delegate) {
        this.delegate = delegate;
    }

    public void setLocalSystemRuntimeManager(LocalSystemRuntimeManager localSystemRuntimeManager) {
        this.localSystemRuntimeManager = localSystemRuntimeManager;
    }

    public void setAclSecurityHelper(AclSecurityHelper aclSecurityHelper) {
        this.aclSecurityHelper = aclSecurityHelper;
    }

    public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager) {
        this.fileServerRuntimeManager = fileServerRuntimeManager;
    }

    public List<DirectoryItem> findDirectoryItems (URL rootUrl, String filePath, String filenamePattern, boolean restricted) throws FileBrowserException {
        try {
            // All three conditions must hold for the check to apply. A non-local root, disabled
            // mounts or an unrestricted call skips straight to preprocessing and delegation.
            if (restricted && ESFile.isLocal(rootUrl) && localSystemRuntimeManager.isMountsEnabled()) {
                if ((aclSecurityHelper.hasPermission(null, "Platform.Server Directory", SpectrumPermission.CREATE) ||
                     aclSecurityHelper.hasPermission(null, "Platform.Server Directory", SpectrumPermission.WRITE))) {
                    // User has required permissions
                } else {
                // AccessDeniedException is unchecked, so it leaves the method as is rather than
                // being wrapped as FileBrowserException.
                throw new AccessDeniedException("Access Denied. The requested directory is not accessible due to local system mounting restrictions." + 
                        " The Spectrum Administrator has restricted access to the requested directory.");
                }
            }
            URL url = fileServerRuntimeManager.preprocessUrl(rootUrl);
            return delegate.findDirectoryItems(url, filePath, filenamePattern, restricted);
        } catch (IOException e) {
            // A checked IOException from the calls above is wrapped into the method's declared
            // exception type.
            throw new FileBrowserException(e);
        } 
    }

}
