package com.pb.spectrum.api.event;

import java.util.List;

public class ProductEventException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param causes the failures of the listeners: the first is the cause, the others are suppressed
	 */
	public ProductEventException(List<? extends Throwable> causes)
	{
		super(causes.isEmpty() ? "Product event failed" : causes.get(0).toString(),
				causes.isEmpty() ? null : causes.get(0));
		for (int i = 1; i < causes.size(); i++)
		{
			addSuppressed(causes.get(i));
		}
	}
}
