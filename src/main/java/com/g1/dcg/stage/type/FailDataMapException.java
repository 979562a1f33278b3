package com.g1.dcg.stage.type;

/**
 * Thrown by a converter whose failed transformation action is FailDataMap: the row is marked failed and the
 * dataflow goes on.
 */
public class FailDataMapException extends TypeConverterException
{
	private static final long serialVersionUID = 1L;

	public FailDataMapException(String message)
	{
		super(message);
	}
}
