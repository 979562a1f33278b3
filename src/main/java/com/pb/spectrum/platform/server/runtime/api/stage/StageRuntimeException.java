/*
 * A checked, message-only exception, declared by register in StageRuntimePublisher.
 */
package com.pb.spectrum.platform.server.runtime.api.stage;

public class StageRuntimeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public StageRuntimeException(String message)
	{
		super(message);
	}
}
