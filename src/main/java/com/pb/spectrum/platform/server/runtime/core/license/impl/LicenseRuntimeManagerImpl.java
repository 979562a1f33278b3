/*
 * Checks feature tokens out against the license held in memory, tracks which tokens are
 * outstanding, and on check-in records each restriction of the token's mode through the
 * configuration provider. start loads the license from the provider, runs the policy check on it,
 * registers this instance with FeatureTokens and stores the license. Methods that read the license
 * need start or updateLicense to have run first. Inspection-mode keys bypass the license in
 * checkOut and checkIn and are never tracked.
 */
package com.pb.spectrum.platform.server.runtime.core.license.impl;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.RestrictionUpdate;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestrictionUpdate;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureToken;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureTokenKey;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureTokens;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseException;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.license.impl.policy.PolicyException;
import com.pb.spectrum.platform.server.runtime.core.license.impl.policy.PolicyManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseRuntimeManagerImpl implements LicenseRuntimeManager
{
    private static final Log log = LogFactory.getLog( LicenseRuntimeManager.class );

    private LicenseConfigurationProvider licenseConfigurationProvider;

    private PolicyManager policyManager;
    
    /**
     * Holds the tokens issued by checkOut until checkIn or undoCheckout removes them. FeatureToken
     * does not override equals or hashCode, so membership is by identity and only the exact
     * instance returned can be handed back.
     */
    private Set<FeatureToken> checkedOutFeatures = Collections.synchronizedSet( new HashSet<FeatureToken>() );

    /**
     * volatile, so a license swapped in by updateLicense is seen by threads already calling
     * checkOut or checkIn.
     */
    private volatile License license;

    public void setLicenseConfigurationProvider( LicenseConfigurationProvider configProvider )
    {
        this.licenseConfigurationProvider = configProvider;
    }

    public void setPolicyManager( PolicyManager policyManager )
    {
        this.policyManager = policyManager;
    }

    @SystemMethod
    public void start() throws Exception
    {
        License license = licenseConfigurationProvider.getLicense();

        policyManager.complies( license );

        // Makes this instance the manager behind FeatureTokens' static methods; the license is
        // stored right after.
        FeatureTokens.setLicenseManager( this );
        updateLicense( license );

        log.info( "Started" );
    }

    public void stop()
    {
        log.info( "Stopped" );
    }

    public boolean isExistingFeature( String moduleName, String featureName )
    {
        boolean featureExists = false;

        // An unknown module or feature gives false instead of an exception, and modes are not
        // looked at.
        Module module = getLicense().getModule( moduleName );
        if ( module != null )
        {
            featureExists = module.getFeature( featureName ) != null;
        }

        return featureExists;

    }

    public FeatureToken checkOut( FeatureTokenKey tokenKey ) throws LicenseException
    {
        assert tokenKey != null;
        
        if ( log.isDebugEnabled() )
        {
            log.debug( "Checking out feature token: " + tokenKey );
        }
        // An inspection key gets a token without reading the license, running policy checks or
        // being added to checkedOutFeatures.
        if(tokenKey.getMode().equals(RunMode.INSPECTION.toString())) {
        	if ( log.isDebugEnabled() ) {
        		log.debug("Checking out INSPECTION feature token");
        	}
        	// Inspection mode always allowed
        	return new FeatureToken(tokenKey, null);
        }
        // Each missing level (module, then feature, then mode) fails the checkout with a message
        // naming the full key.
        Module module = getLicense().getModule( tokenKey.getModule() );
        if ( module == null )
        {
            throw new LicenseException( "Module " + tokenKey.getModule() + " does not exist in license. Check out failed for "
                    + tokenKey + "." );
        }
        Feature feature = module.getFeature( tokenKey.getFeature() );
        if ( feature == null )
        {
            throw new LicenseException( "Feature " + tokenKey.getFeature() + " does not " + "exist in license. Check out failed for " + tokenKey + "." );
        }

        Mode mode = feature.getMode( tokenKey.getMode() );
        if ( mode == null )
        {
            throw new LicenseException( "Mode " + tokenKey.getMode() + " does not " + "exist in license. Check out failed for " + tokenKey
                    + "." );
        }
        try
        {
            // first the feature then the mode.
            policyManager.complies( feature );
            // The mode check is given a "module/feature" label; for module M and feature F that is
            // "M/F".
            policyManager.complies( mode, module.getName() + "/" + feature.getName() );
        }
        catch ( PolicyException e )
        {
            throw new LicenseException( e );
        }

        FeatureToken featureToken = new FeatureToken( tokenKey, feature.getId() );

        // Only tokens that passed every check are tracked, so checkIn and undoCheckout reject any
        // other token.
        checkedOutFeatures.add( featureToken );

        return featureToken;

    }
    
    public void undoCheckout( FeatureToken featureToken ) throws LicenseException 
    {
        assert featureToken != null;
        
        if ( log.isDebugEnabled() )
        {
            log.debug( "Undoing check out on token: " + featureToken);
        }
        // This branch only logs and does not return. Inspection tokens are never added to
        // checkedOutFeatures, so undoing one ends in the exception below.
        if(featureToken.getTokenKey().getMode().equals(RunMode.INSPECTION.toString())) {
        	if ( log.isDebugEnabled() ) {
        		log.debug("Undoing checkout on INSPECTION feature token");
        	}
        }

        if ( !checkedOutFeatures.contains( featureToken ) )
        { 
           
            throw new LicenseException( "FeatureToken [" + featureToken + "] has not been checked out." );
        }
        
        checkedOutFeatures.remove( featureToken );
    }

    public void checkIn( FeatureToken featureToken ) throws LicenseException
    {
        assert featureToken != null;

        if ( log.isDebugEnabled() )
        {
            log.debug( "Checking in token: " + featureToken );
        }
        // Inspection tokens return before the tracking check, so they need no record and update no
        // restriction.
        if(featureToken.getTokenKey().getMode().equals(RunMode.INSPECTION.toString())) {
        	// Inspection mode always allowed
        	if ( log.isDebugEnabled() ) {
        		log.debug("Checking in INSPECTION feature token");
        	}
        	return;
        }

        if ( !checkedOutFeatures.contains( featureToken ) )
        {
            throw new LicenseException( "FeatureToken [" + featureToken + "] has not been checked out." );
        }

        FeatureTokenKey tokenKey = featureToken.getTokenKey();

        synchronized ( featureToken )
        {
            // The token leaves tracking before the license lookups. Even if its module, feature or
            // mode has since gone and the check-in is only logged, the token still counts as
            // returned.
            checkedOutFeatures.remove( featureToken );
            
            Module module = getLicense().getModule( tokenKey.getModule() );
            if ( module == null )
            {
                log.warn( "Module " + tokenKey.getModule() + " does not exist in license. Check in ignored for " + tokenKey + "." );
                return;
            }
            Feature feature = module.getFeature( tokenKey.getFeature() );
            if ( feature == null )
            {
                log.warn( "Feature " + tokenKey.getFeature() + " does not " + "exist in license. Check in ignored for " + tokenKey + "." );
                return;
            }

            Mode mode = feature.getMode( tokenKey.getMode() );
            if ( mode == null )
            {
                log.warn( "Mode " + tokenKey.getMode() + " does not " + "exist in license. Check in ignored for " + tokenKey + "." );
                return;
            }

            // Every restriction of the mode gets the current time as its last applied date. Usage
            // restrictions also carry the token's count; a token incremented three times sends 3.
            for ( Restriction restriction : mode.getRestrictions() )
            {
                restriction.setLastAppliedDate( new Date() );
                Object update;
                if ( restriction instanceof UsageRestriction )
                {
                    update = new UsageRestrictionUpdate( restriction.getId(), restriction.getLastAppliedDate(), featureToken.getUsages() );
                }
                else
                {
                    update = new RestrictionUpdate( restriction.getId(), restriction.getLastAppliedDate() );
                }
                
                // The cast relies on UsageRestrictionUpdate being a RestrictionUpdate, and each
                // restriction is sent to the provider separately.
                licenseConfigurationProvider.updateRestriction( (RestrictionUpdate) update );
            }
        }

    }

    public void disableFeature( FeatureToken featureToken ) throws LicenseException
    {
        FeatureTokenKey tokenKey = featureToken.getTokenKey();
        // Unlike checkOut, a missing module or feature only logs a warning here, and the key's
        // mode plays no part.
        Module module = getLicense().getModule( tokenKey.getModule() );
        if ( module == null )
        {
            log.warn( "Module " + tokenKey.getModule() + " does not exist in license. " + "Disable ignored for " + tokenKey + "." );
            return;
        }
        Feature feature = module.getFeature( tokenKey.getFeature() );
        if ( feature == null )
        {
            log.warn( "Feature " + tokenKey.getFeature() + " does not " + "exist in license. Disable ignored for " + tokenKey + "." );
            return;
        }

        // The in-memory feature is disabled before the provider is told, so it stays disabled here
        // even if the provider call throws.
        feature.setEnabled( false );

        try
        {
            licenseConfigurationProvider.disableFeature( feature.getId() );
        }
        catch ( LicenseConfigurationException e )
        {
            throw new LicenseException( e );
        }

    }

    public void updateLicense( License license )
    {
        // Replaces the whole license. Tokens already checked out are looked up in the new one at
        // check-in, which is ignored for any module, feature or mode that no longer exists.
        this.license = license;
    }

    private License getLicense()
    {
        return this.license;
    }

}
