/*
 * Classifies a detected file as data or control and loads a control file's stage=path lines as
 * Properties; create() returns a TriggerFile whose Properties is never null, and is empty unless
 * the file qualifies.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TriggerFileFactory
{
    private static final String CHARSET_NAME = "ISO-8859-1";
    private static final long MAX_CONTROL_FILE_SIZE = 1048576L;
    private final static Log log = LogFactory.getLog(TriggerFileFactory.class);
    
    public TriggerFile create(File file)
    {
        TriggerFile triggerFile = new TriggerFile();
        triggerFile.setFile(file);
        triggerFile.setTriggerFileType(TriggerFileType.DATA_FILE);
        
        initProperties(triggerFile);
        return triggerFile;
    }
    
    private void initProperties(TriggerFile triggerFile)
    {
        // Attaching the empty Properties before any check means every early return still leaves
        // the caller an empty, usable set.
        Properties properties = new Properties();
        triggerFile.setProperties(properties);
        
        InputStreamReader streamReader = null;
        
        File file = triggerFile.getFile();

        // Directories, missing files and anything over 1048576 bytes stay DATA_FILE without being
        // read.
        if (!file.isFile() || file.length() > MAX_CONTROL_FILE_SIZE)
            return;
        
        // ISO-8859-1 maps every byte to a character, so the scan cannot fail on encoding. A line
        // such as a,b,c keeps the file as data, and so does a key: value line, even though
        // Properties.load would accept it.
        try
        {
            // a control file holds only stage=path lines (and comments); any other file is data, not overrides
            for (String line : java.nio.file.Files.readAllLines(file.toPath(), Charset.forName(CHARSET_NAME)))
                if (!line.trim().isEmpty() && !line.trim().startsWith("#") && !line.trim().startsWith("!") && line.indexOf('=') < 0)
                    return;
            streamReader = new InputStreamReader(new FileInputStream(triggerFile.getFile()), Charset.forName(CHARSET_NAME));
            // The type is set before load, so if load throws, the file stays marked CONTROL_FILE
            // with whatever entries were read, and the IOException is only logged at debug.
            triggerFile.setTriggerFileType(TriggerFileType.CONTROL_FILE);
            properties.load(streamReader);
        }
        catch (IOException exc)
        {
            log.debug(exc);
        }
        finally
        {
            // Close failures are ignored because the properties have already been loaded or the
            // read has already failed.
            if (streamReader != null)
            {
                try
                {
                    streamReader.close();
                }
                catch (IOException e)
                {
                    //ignore
                }
            }
        }
    }

}
