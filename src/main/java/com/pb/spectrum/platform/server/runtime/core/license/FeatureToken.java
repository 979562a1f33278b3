/*
 * Holds one grant issued by the license manager: the key it was checked out for, the license
 * feature id, and a usage count that callers raise before the token is checked in.
 */
package com.pb.spectrum.platform.server.runtime.core.license;

public class FeatureToken {
    private FeatureTokenKey tokenKey;
    private String featureId;
    private long usages;

    public FeatureToken( FeatureTokenKey tokenKey, String featureId )
    {
        // The key is required, but this assertion only runs when the JVM enables assertions.
        // featureId may be null, as it is for inspection tokens.
        assert tokenKey != null;

        this.tokenKey = tokenKey;
        this.featureId = featureId;

    }

    public String getFeatureId() {
        return featureId;
    }

    public void incrementUsage() {
        this.usages++;
    }
    
    
    public void incrementUsage(int increment) {
        this.usages += increment;
    }

    public long getUsages() {
        return usages;
    }

	public FeatureTokenKey getTokenKey() {
		return tokenKey;
	}
	
	public String toString() {
		return "FeatureToken{tokenKey=" + tokenKey + 
				", usages=" + usages + "}"; 
	}
}
