package com.pb.spectrum.platform.server.runtime.core.deploy.car.monitor;

import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;

import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Installer} for registering the URLs of the Monitor .xml files of a
 * {@link RuntimeCarDeployment}.
 * <p>
 * 
 */
public class MonitorRuntimeInstaller implements Installer {
    
    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(MonitorRuntimeInstaller.class);

    private Map<String, URL> monitorMap;

    /**
     * Constructor
     */
    public MonitorRuntimeInstaller() {

    }

    /**
     * Inject the map holding the Monitor registrations
     * 
     * @param monitorMap
     */
    public void setMonitorMap(Map<String, URL> monitorMap) {
        this.monitorMap = monitorMap;
    }

    /**
     * Return true if the provided object is an instance of
     * {@link RuntimeCarDeployment}
     * 
     * @param object
     *            an object such as an instance of {@link RuntimeCarDeployment}
     * @return true if the provided object is an instance of
     *         {@link RuntimeCarDeployment}, false otherwise.
     */
    public boolean accepts(Object object) {
        return object instanceof RuntimeCarDeployment;
    }

    /**
     * Registers the Monitors of the deployment in the monitor map, keyed by
     * file name.
     * 
     * @param object
     *            expects a {@link RuntimeCarDeployment}
     */
    @SystemMethod
    @Override
    public void install(Object object) {
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;
        Collection<URL> monitors = deployment.getMonitors();
        if (monitors != null) {
            for (URL url : monitors) {
                logger.trace("Installing Monitor: {}", url);
                String key = getKey(url);
                monitorMap.put(key, url);
                logger.trace("Installed Monitor:  {}", url);
            }
        }
    }

    /**
     * Unloads Monitors that were loaded via this installer.
     * 
     * @param object
     *            expects a {@link RuntimeCarDeployment}
     */
    @Override
    public void uninstall(Object object) {
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;
        Collection<URL> monitors = deployment.getMonitors();
        if (monitors != null) {
            for (URL url : monitors) {
                logger.trace("Uninstalling Monitor: {}", url);
                String key = getKey(url);
                monitorMap.remove(key);
                logger.trace("Uninstalled Monitor:  {}", url);
            }
        }
    }

    /**
     * Parses the given url and returns the last element in the url, excluding
     * any trailing ".xml"
     * 
     * @param url
     *            the {@link URL} of the Monitor .xml
     * @return a String such as 'config-monitors' if the URL path ends with
     *         'monitors/config-monitors.xml'
     */
    private String getKey(URL url) {
        String key = url.getFile();
        int dot = key.lastIndexOf("/");
        if (dot >= 0) {
            key = key.substring(dot + 1);
        }
        if (key.endsWith(".xml")) {
            key = key.substring(0, key.length() - 4);
        }
        return key;
    }
}
