/*
 * A checked exception for product resource operations, built either around a cause or from a
 * message key and its parameters.
 */
package com.pb.spectrum.platform.server.runtime.api.resource;

import java.util.Map;

public class ProductResourceRuntimeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ProductResourceRuntimeException(Throwable cause)
	{
		super(cause);
	}

	public ProductResourceRuntimeException(String messageKey, Map<String, Object> params)
	{
		// The key and the map's string form are joined by a space, for example "key {name=x}". A
		// null map prints as "null".
		super(messageKey + " " + params);
	}
}
