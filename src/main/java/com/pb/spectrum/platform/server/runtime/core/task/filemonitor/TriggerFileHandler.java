/*
 * Collects trigger files reported by a directory scanner until a minimum count is reached, then
 * moves them to a working directory. fileAdded wraps each new file through TriggerFileFactory,
 * stores it in the ready set and merges its properties into sourceSinkPaths, where later files
 * overwrite equal keys. isReady and isPicked let callers poll the ready set. moveFilesTo relocates
 * the ready files and records their new locations in the executing set. The minimum count must be
 * set before files arrive, since it gates fileAdded.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.g1.dcg.server.scanner.ScanDirectoryHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class TriggerFileHandler implements ScanDirectoryHandler
{
    private Properties sourceSinkPaths = new Properties();
    
    private Set<TriggerFile> readyFileSet;
    
    private Set<TriggerFile> executingFileSet;
    
    /**
     * Defaults to zero, in which case isReady is already true and fileAdded stores no file.
     */
    private int minimumFileCount;
    
    private TriggerFileFactory triggerFileFactory;
    
    public TriggerFileHandler()
    {
        this.triggerFileFactory = new TriggerFileFactory();
        this.readyFileSet = Collections.synchronizedSet(new HashSet<TriggerFile>());
        this.executingFileSet = Collections.synchronizedSet(new HashSet<TriggerFile>());
    }
    
    public Properties getSourceSinkPaths()
    {
        return sourceSinkPaths;
    }
    
    public Set<TriggerFile> getExecutingFileSet()
    {
        return executingFileSet;
    }

    public boolean isReady()
    {
        return readyFileSet.size() >= minimumFileCount;
    }
    
    public boolean isPicked()
    {
        return readyFileSet.size() > 0;
    }
    
    public void setMinimumFileCount(int minimumFileCount)
    {
        this.minimumFileCount = minimumFileCount;
    }
    
    /**
     * Moves the ready files into the given directory and registers the moved files as executing.
     */
    public void moveFilesTo(String directory) throws IOException
    {
        File dir = new File(directory);
        
        Iterator<TriggerFile> iter = readyFileSet.iterator();
        while ( iter.hasNext() )
        {
            TriggerFile triggerFile = iter.next();
            File file = triggerFile.getFile();
            
            File newFile = new File(dir, file.getName());
            // Removes any same-named file in the target first, because moveToDirectory throws if
            // the destination file already exists.
            FileUtils.deleteQuietly(newFile);
            
            FileUtils.moveToDirectory(file, dir, true);
            executingFileSet.add(triggerFileFactory.create(newFile));
        }
    }
    
    // callback methods from scanner
    
    public boolean watchSubDirectories()
    {
        return false;
    }

    public void fileAdded(URL url)
    {
        // With a minimum of 3, the first three files are stored and any later file is ignored.
        if (!isReady())
        {
            TriggerFile triggerFile = triggerFileFactory.create(FileUtils.toFile(url));
            readyFileSet.add(triggerFile);
            sourceSinkPaths.putAll(triggerFile.getProperties());
        }
    }
    
    public void fileUpdated(URL url)
    {
    }

    public void fileRemoved(URL url)
    {
    }
}
