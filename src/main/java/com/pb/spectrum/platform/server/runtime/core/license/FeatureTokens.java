/*
 * Keeps a per-thread cache of feature tokens. Each token is checked out from a shared license
 * manager the first time its key is incremented, and all of them are released together by checkin.
 * The map lives in an InheritableThreadLocal, so threads created while it is set start with a
 * reference to the same map. setLicenseManager must run before any increment or checkin;
 * LicenseRuntimeManagerImpl.start does this. checkin hands every cached token back, falls back to
 * undoCheckout when check-in fails, and clears the thread's map even if that throws.
 */
package com.pb.spectrum.platform.server.runtime.core.license;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeatureTokens
{
    private static final InheritableThreadLocal featureTokens = new InheritableThreadLocal();
    private static LicenseRuntimeManager licenseManager;
    private static final Log log = LogFactory.getLog(FeatureTokens.class);
    
    
    public static void setLicenseManager( LicenseRuntimeManager lm )
    {
        licenseManager = lm;
    }

    public static void increment( FeatureTokenKey tokenKey, int increment )
    {
        if(log.isDebugEnabled()) {
            log.debug("Incrementing feature: " + tokenKey);
        }
        
        // The first call for a key checks it out and caches it. If checkOut returns null, nothing
        // is cached and this increment is dropped; a LicenseException from the manager propagates
        // to the caller.
        FeatureToken ft = getFeatureToken( tokenKey );
        if ( ft != null )
        {
            ft.incrementUsage( increment );
        }
    }
    
    public static void increment( FeatureTokenKey tokenKey )
    {
        increment( tokenKey, 1 );
    }

    public static void checkin()
    {
        try
        {
            // Testing get first keeps getMap from creating an empty map only to discard it.
            if ( featureTokens.get() != null )
            {
                Map featureMap = getMap();
                for (Iterator it = featureMap.values().iterator(); it.hasNext();)
                {
                    FeatureToken ft = (FeatureToken) it.next();
                    checkin(ft);
                }
            }
        }
        finally
        {
            // This runs in finally, so the next increment on this thread checks tokens out afresh
            // instead of reusing released ones.
            featureTokens.set( null );
        }
    }

    /**
     * Failures are logged rather than thrown, so one failing token does not stop the loop from
     * releasing the rest.
     */
    private static void checkin(FeatureToken ft) 
    {
        try {
        	licenseManager.checkIn(ft);
			if( log.isTraceEnabled() ) {
				log.trace( "Successfully checked in feature token: "  + ft.getTokenKey());
			}
        } catch ( Throwable t) {
        	log.error("Failed to checkin feature token: " + ft.getTokenKey(), t);
			try {
				licenseManager.undoCheckout(ft);
				if( log.isTraceEnabled() ) {
					log.trace( "Successfully completed undoCheckout of feature token: "  + ft.getTokenKey());
				}
			} catch( Throwable t2 ) {
				log.error("Failed to undoCheckout for feature token: " + ft.getTokenKey(), t2);
			}
        }
		
	}

	private static FeatureToken getFeatureToken( FeatureTokenKey tokenKey ) throws LicenseException
    {
        Map featureMap = getMap();
        FeatureToken token = ( FeatureToken ) featureMap.get( tokenKey );
        if ( token == null )
        {
            token = licenseManager.checkOut( tokenKey );
            if ( token != null )
            {
            	log.debug("Successfully checked out feature token:  " + tokenKey );
                featureMap.put( tokenKey, token );
            }
        }
        return token;
    }

    /**
     * Creates and binds the map on first access, so callers never get null.
     */
    private static Map getMap()
    {
        Map featureMap = (Map) featureTokens.get();
        if ( featureMap == null )
        {
            featureMap = new HashMap();
            featureTokens.set( featureMap );
        }
        return featureMap;
    }

}
