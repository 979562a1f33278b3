/*
 * Holds one file seen by the monitor, whether it is a data or control file, and the overrides read
 * from it; toFileArray turns a set of these back into plain files.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class TriggerFile
{
    private File file = null;
    private TriggerFileType triggerFileType;
    private Properties properties;

    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public TriggerFileType getTriggerFileType()
    {
        return triggerFileType;
    }
    
    public void setTriggerFileType(TriggerFileType triggerFileType)
    {
        this.triggerFileType = triggerFileType;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }
    
    /**
     * The array is sized from the set and filled in iterator order, so an empty set gives an empty
     * array and a null file leaves a null slot.
     */
    public static File[] toFileArray(Set<TriggerFile> triggerFiles)
    {
        File[] files = new File[triggerFiles.size()];
        Iterator<TriggerFile> iter = triggerFiles.iterator();
        int i = 0;
        while ( iter.hasNext() )
        {
            files[i] = iter.next().getFile();
            i++;
        }
        
        return files;
    }

}
