/*
 * Serializable holder with no fields, returned by ConversionManager.
 */
package com.g1.dcg.stage.type;

import java.io.Serializable;

public class ConversionConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;
}
