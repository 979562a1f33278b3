package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.common.InetUtil;
import com.pb.spectrum.platform.server.config.api.license.License;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This class implements a LicensePolicy to check if a deployment machine is
 * the same as the licensed host, as specified in the license object.
 *
 */
public class ServerPolicy extends AbstractPolicy implements LicensePolicy {
    
    /**
     * Constructor
     */
    ServerPolicy() {
        super(LICENSE);
    }

    /**
     * Checks the server host specified in the license with the
     * actual server host which the current JVM is currently running on.
     *
     * @param license The license object where the Host is specified
     * @throws PolicyException if neither the host name nor the host address
     *          matches the licensed host.
     */
    public void complies(License license) throws PolicyException {
        String licensedHostName = license.getHostName();
        
		if(log.isDebugEnabled()) {
            log.debug("ServerPolicy:licensed host name:" + licensedHostName);
		}
        
        /**
         * If the host name is null or null length, return without error
         */
        if(licensedHostName == null || licensedHostName.length() <= 0) {
            return;
        }
        
        try {
            // strip padding spaces; the comparison ignores case
            licensedHostName = licensedHostName.trim();
            
            String hostname = InetAddress.getLocalHost().getHostName();
            
            if(log.isDebugEnabled()) {
                log.debug("ServerPolicy:host name:" + hostname);
            }
            
            if(!hostname.equalsIgnoreCase(licensedHostName)) {
                String hostAddress = InetUtil.resolveAddress(null);
                
				if(log.isDebugEnabled()) {
                	log.debug("ServerPolicy:host address:" + hostAddress);
				}
                
                if(!hostAddress.equalsIgnoreCase(licensedHostName)) {
                    throw new PolicyException("Server license violation. Licensed host does not match server host.");
                }
            }
        }
        catch(IOException e) {
            throw new PolicyException(e);
        }
    }
}
