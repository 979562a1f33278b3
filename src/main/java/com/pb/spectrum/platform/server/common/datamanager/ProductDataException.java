/*
 * A checked exception for failures in reading, extracting or deleting product data; its
 * constructors pass the message and cause to Exception.
 */
package com.pb.spectrum.platform.server.common.datamanager;

public class ProductDataException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ProductDataException(String message)
	{
		super(message);
	}

	public ProductDataException(Throwable cause)
	{
		super(cause);
	}

	public ProductDataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
