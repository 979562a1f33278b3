/*
 * Implementers report an ExpirationInfo tree that check can then rate.
 */
package com.g1.dcg.component;

public interface Expirable
{
	ExpirationInfo getExpirationInfo();
}
