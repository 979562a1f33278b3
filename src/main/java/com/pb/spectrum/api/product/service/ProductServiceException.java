/*
 * Checked exception with only the default constructor.
 */
package com.pb.spectrum.api.product.service;

public class ProductServiceException extends Exception
{
	private static final long serialVersionUID = 1L;
}
