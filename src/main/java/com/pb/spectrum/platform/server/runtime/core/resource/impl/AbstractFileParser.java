/*
 * Holds a file for subclasses and renames it in place by appending a suffix to its name. The file
 * reference is fixed at construction and is never reassigned, even after a rename.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public abstract class AbstractFileParser {
    
    private File file;
    
    public AbstractFileParser(File file) {
        // A null file is rejected up front, so getFile and rename can rely on a non-null value.
        if (file == null) {
            throw new IllegalArgumentException("Cannot pass null file");
        }
        this.file = file;
    }
    
    /**
     * Rename file with an extension
     * @param newExtension The new extension to append
     * @throws IOException
     */
    public void rename(String newExtension) throws IOException
    {
        // A file that does not exist is skipped silently rather than raising an error.
        if (file.exists()) {
            File parentDir = file.getParentFile();
            // The suffix is appended to the full name: for example "db.properties" with ".bak"
            // becomes "db.properties.bak" in the same canonical directory.
            Path newPath = Paths.get(parentDir.getCanonicalPath(), file.getName() + newExtension);
            // REPLACE_EXISTING overwrites any file already at the new path.
            Files.move(file.toPath(), newPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }
    
    protected File getFile() {
        return file;
    }

}
