package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.PlatformMapping;
import com.pb.spectrum.platform.server.config.api.license.PlatformMappingConfigurationProvider;

import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

/**
 * Platform Policy checks the licensed OS against the running OS
 * using the vendor mapping and java mapping
 */

public class PlatformPolicy extends AbstractPolicy implements LicensePolicy {
	
      /**
       * Injected PlatformMappingConfigurationProvider
       */
    private PlatformMappingConfigurationProvider platformMappingConfigurationProvider;
    
	private PlatformMapping platformMapping;

    /**
     * Constructor
     */
    public PlatformPolicy() {
        super(LICENSE);
    }

    /**
     * Method start
     * @throws PolicyException
     */
    public void start() throws PolicyException {
        // nothing to do here
    }

    /**
     * Method complies
     * @param       license                 a License
     * @throws PolicyException
     */
    public void complies(License license) throws PolicyException {

        String licensedPlatform = license.getOsType();

        /**
         * If the platform is not a valid one
         */
        if(licensedPlatform != null &&
           licensedPlatform.length() > 0 &&
           !isValid(licensedPlatform)) {
            throw new PolicyException("Server not licensed for platform - " + 
                licensedPlatform);
        }
    }

    /**
     * Method for checking if valid
     * @param platform
     * @return a boolean value
     * @throws PolicyException
     */
    boolean isValid(String platform) throws PolicyException {
        String error = isValid(platform, SystemUtils.OS_NAME);
        
        if(error != null) {
        	throw new PolicyException(error);
        }
        else {
            // everything is OK
            return true;
        }
    }

    /**
     * Method for checking if license platform is valid
     * @param licensedPlatform
     * @param referencedPlatform
     * @return      the error if one occurs, or null if no problem occurs
     */
    String isValid(String licensedPlatform, String referencedPlatform) {
    	PlatformMapping platformMapping = getPlatformMapping();
    	Map<String, String> vendorMap = platformMapping.getVendorMap();
    	Map<String,String> javaMap = platformMapping.getJavaMap();
    	
    	if (vendorMap == null) {
    		return "Vendor map was not initialized";
    	} 
    	
    	if (javaMap == null) {
    		return "Java map was not initialized";
    	}
    	
    	String vendorAlias = vendorMap.get( licensedPlatform );
    	String javaAlias = javaMap.get( referencedPlatform );

        if(log.isDebugEnabled()) {
            log.debug("Vendor Reference:" + licensedPlatform + "  Mapped name:" + vendorAlias);
            log.debug("Java Referenced OS:" + referencedPlatform + "  Mapped name:" + javaAlias);
        }
    	
    	//-------------------
    	// Special Case
    	// at least on some boxes the returned java.os.name value
    	// is not what we expect for windows - go figure
    	// if we can determine its with windows, generate a warning
    	// and just assume it's WINDOWS
    	if ( (javaAlias == null) && (referencedPlatform != null) && (referencedPlatform.indexOf("Windows") >= 0 )) {
    		log.warn("Unrecognized value for Java OS[" + referencedPlatform + "].  Assuming this is Windows.");
    		javaAlias = "Windows";
    	}
    	//-------------------
    	
    	boolean vendorIsValid = vendorAlias != null;
    	boolean javaIsValid = javaAlias != null;
    	
        if(vendorIsValid && javaIsValid) {
            boolean isValid = vendorAlias.equals( javaAlias );
            if(!isValid) {
            	return "Invalid OS name in license [" + licensedPlatform + "] for currently running OS [" + referencedPlatform + "]";
            }
        }
        else {
        	StringBuffer msg = new StringBuffer();
        	msg.append("License OS[" + licensedPlatform + "] ");
        	msg.append("Java OS[" + referencedPlatform + "] ");
        	msg.append("Unrecognized value for ");
        	if(!vendorIsValid) {
                msg.append("License OS");
        	}
        	if(!vendorIsValid && !javaIsValid) {
                msg.append(" and ");
        	}
        	if(!javaIsValid) {
        		msg.append("Java OS");
        	}
        	return msg.toString();
        }
        return null;
    }
    
	/**
	 * Returns the PlatformMapping
	 * @return a Platform Mapping
	 */
	private PlatformMapping getPlatformMapping() {
        if(platformMapping == null) {
            platformMapping = platformMappingConfigurationProvider.getPlatformMapping();
        }
        return platformMapping;
	}
	
	/**
	 * Injected with a Platform Mapping Configuration Provider
	 * @param platformMappingConfigurationProvider
	 */
	public void setPlatformMappingConfigurationProvider(
			PlatformMappingConfigurationProvider platformMappingConfigurationProvider) {
		this.platformMappingConfigurationProvider = platformMappingConfigurationProvider;
	}
}
