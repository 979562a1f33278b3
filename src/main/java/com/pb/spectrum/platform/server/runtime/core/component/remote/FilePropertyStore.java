package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.PropertyStore;
import com.g1.dcg.component.remote.RemoteComponentException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property store that stores remote component properties on the local processor file system.
 *
 */
public class FilePropertyStore implements PropertyStore {
    private static final Log log = LogFactory.getLog(FilePropertyStore.class);

    /**
     * Property representing the name allocated to a block of properties in the file system
     */
    private static final String NAME_PROPERTY = "__REMOTE_COMPONENT_NAME__";

    /**
     * Property directory in the local file system where properties are stored.
     */
    private File storageDir;

    /**
     * Map of properties.
     */
    private Map<String, File> nameMap;

    /**
     * Flag indicating if the property store has been initialized.
     */
    private boolean initialized;

    /**
     * Instantiates a new File property store.
     */
    public FilePropertyStore() {
    }

    /**
     * Sets the directory in which properties are stored.  This MUST be called before the store is initialized.
     *
     * @param dir the dir
     * @throws IOException if the storage directory cannot be created.
     */
    public void setStorageDir(String dir) throws IOException {
        if (initialized) {
            throw new IllegalStateException("Cannot change storage directory after being initialized");
        }

        storageDir = new File(dir);
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("Unable to create storage directory [" + storageDir + "]");
        }
    }

    /**
     * Initializes the registry.
     *
     * @throws com.g1.dcg.component.remote.RemoteComponentException
     */
    public synchronized void initialize() throws RemoteComponentException {
        nameMap = new HashMap<String, File>();

        File[] propertyFiles = storageDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".properties");
            }
        });

        // add each file into the name map
        for (File propertyFile : propertyFiles) {
            // get the name from the file.
            Properties props = loadProperties(propertyFile);

            assert (props != null);

            String name = props.getProperty(NAME_PROPERTY);
            if (name == null) {
                // no name set, use the file as the name
                String filename = propertyFile.getName();
                name = filename.substring(0, filename.lastIndexOf('.'));
            }

            if (nameMap.containsKey(name)) {
                log.warn("Properties already registered under name [" + name + "].  Ignoring properties in file " +
                         propertyFile);
                continue;
            }

            nameMap.put(name, propertyFile);
        }

        initialized = true;
    }

    /**
     * Returns the names of all stored property blocks.
     *
     * @return the names
     * @throws com.g1.dcg.component.remote.RemoteComponentException
     */
    public synchronized Collection<String> getAllNames() throws RemoteComponentException {
        return nameMap.keySet();
    }

    /**
     * Stores a copy of the given properties under the given name.
     *
     * @param name  the name
     * @param props the properties
     * @throws com.g1.dcg.component.remote.RemoteComponentException
     */
    public synchronized void addProperties(String name, Properties props) throws RemoteComponentException {
        if (props == null) {
            throw new RemoteComponentException("Cannot add null properties");
        }

        if (nameMap.containsKey(name)) {
            // already have properties by that name
            throw new RemoteComponentException("Properties with name [" + name + "] already exist ");
        }

        File propertyFile = createPropertyFile();

        // create a copy of the properties
        Properties propsToStore = new Properties();
        propsToStore.putAll(props);
        propsToStore.setProperty(NAME_PROPERTY, name);

        writeProperties(propertyFile, propsToStore);
        nameMap.put(name, propertyFile);
    }

    /**
     * Deletes the properties stored under the given name.
     *
     * @param name the name
     * @return the deleted properties, or null if none were stored
     * @throws com.g1.dcg.component.remote.RemoteComponentException
     */
    public synchronized Properties deleteProperties(String name) throws RemoteComponentException {
        File propertyFile = getPropertyFile(name);

        Properties props = loadProperties(propertyFile);

        nameMap.remove(name);

        if (propertyFile != null && propertyFile.exists()) {
            propertyFile.delete();
        }

        if (props != null) {
            // remove the property
            props.remove(NAME_PROPERTY);
        }

        return props;
    }

    /**
     * Returns the properties stored under the given name.
     *
     * @param name the name
     * @return the properties, or null if none are stored
     * @throws com.g1.dcg.component.remote.RemoteComponentException
     */
    public synchronized Properties getProperties(String name) throws RemoteComponentException {
        Properties props = loadProperties(getPropertyFile(name));

        if (props != null) {
            // remove the property
            props.remove(NAME_PROPERTY);
        }

        return props;
    }

    /**
     * Create a property file in the storage directory.
     *
     * @return The property file.
     * @throws com.g1.dcg.component.remote.RemoteComponentException
     */
    private File createPropertyFile() throws RemoteComponentException {
        File propertyFile = null;
        try {
            propertyFile = File.createTempFile("rcm_", ".properties", storageDir);
        } catch (IOException e) {
            throw new RemoteComponentException(e);
        }

        return propertyFile;
    }

    /**
     * Returns the property file represented by the given name.  This may return null if no file is registered
     * under that name.
     *
     * @param name the name
     * @return the property file
     */
    private File getPropertyFile(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Cannot have null property file name");
        }
        return nameMap.get(name);
    }

    /**
     * Loads the file contents into a property object instance
     *
     * @param propertyFile
     * @return The Properties
     * @throws com.g1.dcg.component.remote.RemoteComponentException
     */
    private Properties loadProperties(File propertyFile)
            throws RemoteComponentException {
        Properties props = null;

        if (propertyFile != null && propertyFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(propertyFile);
                try {
                    props = new Properties();
                    props.load(fis);
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                throw new RemoteComponentException(e);
            }
        }

        return props;
    }

    /**
     * Writes the properties to the given file.
     *
     * @param propertyFile the target file
     * @param props        the properties
     * @throws com.g1.dcg.component.remote.RemoteComponentException
     */
    private void writeProperties(File propertyFile, Properties props)
            throws RemoteComponentException {
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(propertyFile);
                props.store(fos, "");
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (IOException e) {
            throw new RemoteComponentException(e);
        }

    }

}
