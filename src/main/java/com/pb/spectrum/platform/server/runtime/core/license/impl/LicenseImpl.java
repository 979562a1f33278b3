/*
 * Implements the library License for one module and caches every token it checks out in its own
 * map until close hands them all back. Lookups try the RealTime mode first and fall back to Batch,
 * so a token for either mode can end up cached. After close, check, isValid, increment and disable
 * throw, and the map is emptied. checkFeature only asks the manager whether the feature exists and
 * ignores the closed flag.
 */
package com.pb.spectrum.platform.server.runtime.core.license.impl;

import com.g1.dcg.license.License;
import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureToken;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureTokenKey;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class LicenseImpl implements License {

	private static final Log log = LogFactory.getLog(License.class);

	private LicenseRuntimeManager licenseRuntimeManager;

	private String module;

	private Map<FeatureTokenKey, FeatureToken> features = new HashMap<FeatureTokenKey, FeatureToken>();

	private boolean closed;

	LicenseImpl(LicenseRuntimeManager licenseRuntimeManager, String module) {
		this.licenseRuntimeManager = licenseRuntimeManager;
		this.module = module;
	}

	public void checkFeature(String featureCode) throws LicenseException {
		try {
			if (!licenseRuntimeManager.isExistingFeature(this.module,
					featureCode)) {
				throw new LicenseException("Feature " + featureCode + " "
						+ "does not exist in the license");
			}
		} catch (LicenseException e) {
			// This is already the library's exception, so it is passed on unwrapped; the next
			// catch wraps every other failure.
			throw e;
		} catch (Exception e) {
			throw new LicenseException(e);
		}
	}

	public void check(String featureCode) throws LicenseException {
		checkClosed();
		getFeatureToken(featureCode);

	}

	public boolean isValid(String featureCode) {
		boolean valid = false;

		try {
			checkClosed();
			FeatureToken token = getFeatureToken(featureCode);
			// A null token, which the cache can hold when checkOut returned null, counts as not
			// valid.
			if (token != null) {
				valid = true;
			}
		} catch (com.pb.spectrum.platform.server.runtime.core.license.LicenseException e) {
			valid = false;
		} catch (LicenseException e) {
			valid = false;
		}
		return valid;
	}

	public void increment(String featureCode) throws LicenseException {
		checkClosed();
		FeatureToken token = getFeatureToken(featureCode);
		token.incrementUsage(1);
	}

	public void disable(String featureCode) throws LicenseException {
		try {
			checkClosed();
			FeatureToken token = getFeatureToken(featureCode);
			if (token != null) {
				if (log.isDebugEnabled()) {
					log.debug("Disabling feature: " + token);
				}
				licenseRuntimeManager.disableFeature(token);
			}
		} catch (LicenseException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenseException(e);
		}
	}

	public void close() {
		// The flag is set first, so any later call except checkFeature fails in checkClosed.
		// Check-in failures are only logged in checkIn and never stop the loop, and a second close
		// finds the map already empty.
		closed = true;
		Collection<FeatureToken> tokens = features.values();
		for (FeatureToken featureToken : tokens) {
			checkIn(featureToken);
		}
		features.clear();

	}
	
	
	
	private void checkClosed() throws LicenseException {
		if (closed) {
			throw new LicenseException("License has been closed.  "
					+ "Request new one from factory.");
		}
	}
	
    private FeatureToken getFeatureToken( String featureCode ) throws LicenseException
    {
        try
        {
            // If checkOut fails for RealTime, the Batch key is tried next, and if both fail the
            // Batch error is thrown. For example, a feature licensed only for Batch throws here
            // for RealTime, and the Batch token is then checked out and cached.
            return getFeatureToken( featureCode, RunMode.REALTIME );
        } catch (LicenseException e) {
            return getFeatureToken( featureCode, RunMode.BATCH );
        }
    }
    
    private FeatureToken getFeatureToken( String featureCode, RunMode runMode ) throws LicenseException
    {
    	
    	if (module == null) {
    		throw new LicenseException("No module has been associated");
    	}
    	FeatureTokenKey tokenKey = new FeatureTokenKey(module, featureCode, runMode);
    	
    	// A cache hit returns the same token, so repeated calls add to one usage count and each
    	// key is checked out only once.
    	FeatureToken token = features.get(tokenKey);
    	if (token != null) {
    		return token;
    	}
    	
        try
        {
            token =  licenseRuntimeManager.checkOut( tokenKey );
            // The result is stored even when checkOut returns null, so later calls for that key
            // get null from the cache.
            features.put(tokenKey, token);
            return token;

        }
        catch ( Exception e )
        {
            // Wraps every failure, including the runtime's own LicenseException, in the library
            // exception that callers declare.
            throw new LicenseException( e );
        }
    }
    
    /**
     * Works like FeatureTokens.checkin for a single token: a failed check-in falls back to
     * undoCheckout, and both failures are only logged.
     */
    private void checkIn( FeatureToken token ) {
    	try {
			licenseRuntimeManager.checkIn( token );
			if( log.isTraceEnabled() ) {
				log.trace( "Successfully checked in feature token: "  + token.getTokenKey());
			}
		} catch ( Throwable t) {
			log.error("Failed to checkin feature token: " + token.getTokenKey(), t);
			try {
				licenseRuntimeManager.undoCheckout(token);
				if( log.isTraceEnabled() ) {
					log.trace( "Successfully completed undoCheckout of feature token: "  + token.getTokenKey());
				}
			} catch( Throwable t2 ) {
				log.error("Failed to undoCheckout for feature token: " + token.getTokenKey(), t2);
			}
		}
    	
    }

}
