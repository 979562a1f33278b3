/*
 * Defines the license operations the runtime relies on: testing whether a feature exists, checking
 * a token out for a key, handing it back by checkIn or undoCheckout, and disabling a feature.
 */
package com.pb.spectrum.platform.server.runtime.core.license;

import com.pb.spectrum.platform.server.runtime.api.license.LicenseRuntimePublisher;

public interface LicenseRuntimeManager extends LicenseRuntimePublisher
{
    public boolean isExistingFeature( String moduleName, String featureName );

    public FeatureToken checkOut( FeatureTokenKey tokenKey ) throws LicenseException;
    
    public void undoCheckout( FeatureToken featureToken ) throws LicenseException;

    public void checkIn( FeatureToken featureToken ) throws LicenseException;

    public void disableFeature( FeatureToken featureToken ) throws LicenseException;

}
