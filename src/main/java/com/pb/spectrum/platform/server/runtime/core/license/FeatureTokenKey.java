/*
 * Immutable, serializable key of module, feature and run mode for hash-based collections; equals
 * and hashCode cover the same three fields.
 */
package com.pb.spectrum.platform.server.runtime.core.license;

import java.io.Serializable;
import java.util.Objects;

public class FeatureTokenKey implements Serializable
{
    private final String module;
    private final String feature;
    private final String mode;

    public FeatureTokenKey( String module, String feature, RunMode runMode )
    {
        this.module = module;
        this.feature = feature;
        // String.valueOf turns a null runMode into the text "null", so mode is never null and
        // equals can call mode.equals directly; two keys with null run modes compare equal.
        this.mode = String.valueOf( runMode );
    }

    public String getModule()
    {
        return module;
    }

    public String getFeature()
    {
        return feature;
    }

    public String getMode()
    {
        return mode;
    }

    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof FeatureTokenKey ) )
        {
            return false;
        }
        FeatureTokenKey other = ( FeatureTokenKey ) o;
        return Objects.equals( module, other.module ) && Objects.equals( feature, other.feature )
                && mode.equals( other.mode );
    }

    public int hashCode()
    {
        return Objects.hash( module, feature, mode );
    }

    public String toString()
    {
        return "FeatureTokenKey{module=" + module + ", feature=" + feature + ", mode=" + mode + "}";
    }
}
