/*
 * Checked exception, carrying a message, for failures to start or query jobs.
 */
package com.pb.spectrum.api.product.job;

public class ProductJobExecutorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ProductJobExecutorException(String message)
	{
		super(message);
	}
}
