/*
 * A serializable wrapper around any serializable event payload; its string form puts the payload's
 * own string inside "ProductEvent[...]".
 */
package com.pb.spectrum.platform.server.common.api.event;

import java.io.Serializable;

public class ProductEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Serializable event;

	public ProductEvent(Serializable event)
	{
		this.event = event;
	}

	public Serializable getEvent()
	{
		return event;
	}

	@Override
	public String toString()
	{
		return "ProductEvent[" + event + "]";
	}
}
