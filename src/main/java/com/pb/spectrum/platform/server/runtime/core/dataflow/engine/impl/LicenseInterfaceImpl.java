/*
 * Backs a stage's license checks with a runtime license manager. It checks out one feature token
 * per module, feature code and run mode, and caches each token for reuse. check, isValid,
 * increment and disable all go through getFeatureToken, so the first call for a feature performs
 * the checkout and later calls hit the cache. cleanup returns every cached token to the manager
 * and empties the cache, falling back to undoCheckout for any token that cannot be checked in. A
 * module id must be set, or every lookup throws LicenseException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.License;
import com.g1.dcg.stage.LicenseException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContextInterface;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureToken;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureTokenKey;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseInterfaceImpl implements License, ServerStageContextInterface {
    private static final Log log = LogFactory.getLog(LicenseInterfaceImpl.class);

    /**
     * All three fields are set only by the three-argument constructor. The no-argument constructor
     * leaves module null, so every feature lookup fails.
     */
    private LicenseRuntimeManager licenseManager;
    private String module;
    private String stageName;
    /**
     * Maps FeatureTokenKey to FeatureToken. It is a raw map, so values are cast on the way out.
     */
    private Map features = new HashMap();

    public LicenseInterfaceImpl() {
    }

    public LicenseInterfaceImpl(LicenseRuntimeManager licManagerProxy, String ownerModuleId, String stageName) {
        this.licenseManager = licManagerProxy;
        this.module = ownerModuleId;
        this.stageName = stageName;
    }

    @Override
    public void check(String featureCode) throws LicenseException {
        // Succeeds only when a token is already cached or can be checked out; the token itself is
        // discarded.
        getFeatureToken(featureCode);
    }

    @Override
    public boolean isValid(String featureCode) {
        // A failed checkout becomes false instead of an exception.
        try {
            FeatureToken ft = getFeatureToken(featureCode);
            return ft != null;
        } catch (LicenseException e) {
            return false;
        }
    }

    @Override
    public void increment(String featureCode) throws LicenseException {
        // Counts one use against the token; the first call for a feature also performs its
        // checkout.
        FeatureToken ft = getFeatureToken(featureCode);
        ft.incrementUsage(1);
    }

    @SystemMethod
    @Override
    public void disable(String featureCode) throws LicenseException {
        // The token stays in the cache after it is disabled, so cleanup still checks it in.
        FeatureToken ft = getFeatureToken(featureCode);
        if (ft != null) {
            if (log.isDebugEnabled()) {
                log.debug("Disabling feature: " + ft);
            }

            licenseManager.disableFeature(ft);
        }
    }

    public void checkIn() {
        // Each cached token is returned on its own; checkIn(FeatureToken) logs a failure and does
        // not stop the loop.
        for (Iterator iterFeatures = features.values().iterator(); iterFeatures.hasNext();) {
            FeatureToken featureToken = (FeatureToken) iterFeatures.next();
            checkIn(featureToken);
        }
        // The cache is cleared only after the loop, so a later lookup checks out a fresh token.
        features.clear();
    }

    @Override
    public void initialize() {
    }

    @Override
    public void cleanup() {
        checkIn();
    }

    private FeatureToken getFeatureToken(String featureCode) throws LicenseException {
        FeatureToken token;
        // The run mode is part of the cache key, so the same feature code under two modes gets two
        // separate tokens.
        RunMode runMode = RunMode.getMode();

        if (this.module == null) {
            // there must be a module associated with this license interface
            throw new LicenseException("No module has been associated with this stage: " + this.stageName);
        }

        FeatureTokenKey tokenKey = new FeatureTokenKey(this.module, featureCode, runMode);
        token = (FeatureToken) features.get(tokenKey);
        if (token != null) {
            // we've already done the checkout for this feature
            return token;
        }

        try {
            token = licenseManager.checkOut(tokenKey);
            // Only cache the token once the checkout has succeeded
            features.put(tokenKey, token);

            return token;
        } catch (com.pb.spectrum.platform.server.runtime.core.license.LicenseException e) {
            // The manager's exception is rewrapped as the stage API's LicenseException, keeping
            // only its message.
            throw new LicenseException(e.getMessage());
        }
    }

    private void checkIn(FeatureToken token) {
        // Catches any Throwable so cleanup can go on. undoCheckout is the fallback, and a failure
        // there is only logged.
        try {
            licenseManager.checkIn(token);
        } catch (Throwable t) {
            log.error("Failed to checkin feature token: " + token.getTokenKey(), t);
            try {
                // Fall back to undoCheckout when the checkin fails
                licenseManager.undoCheckout(token);

                if (log.isDebugEnabled()) {
                    log.debug("Successfully completed undoCheckout of feature token: " + token.getTokenKey());
                }
            } catch (Throwable t2) {
                log.error("Failed to undoCheckout for feature token: " + token.getTokenKey(), t2);
            }
        }
    }
}
