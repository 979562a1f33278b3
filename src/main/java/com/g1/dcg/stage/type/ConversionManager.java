/*
 * Supplies a ConversionConfiguration through its single getter.
 */
package com.g1.dcg.stage.type;

public interface ConversionManager
{
	ConversionConfiguration getConversionConfiguration();
}
