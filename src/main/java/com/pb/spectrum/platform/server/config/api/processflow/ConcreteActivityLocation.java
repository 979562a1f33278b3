/*
 * A named activity location whose value can be overridden for a run and then put back. The first
 * setLocation call saves the value defined in XML, and cleanup restores it. Both methods are
 * synchronized, and the saved value and the flag are transient, so a deserialized copy starts with
 * no override.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.ActivityLocation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

@XmlAccessorType(XmlAccessType.FIELD)
public class ConcreteActivityLocation<T> implements ActivityLocation, ActivityInterfaceLocation, Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(required = true)
	private String name;

	/**
	 * In XML the location appears as a streamLocation element bound to StreamDataSourceLocation.
	 */
	@XmlElements({ @XmlElement(name = "streamLocation", type = StreamDataSourceLocation.class) })
	private T location;

	private transient T definedLocation;
	private transient boolean overridden;

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public T getLocation()
	{
		return location;
	}

	public synchronized void setLocation(T location)
	{
		// Only the first override saves the earlier value, so after set(a) and then set(b),
		// cleanup still restores the original value rather than a.
		if (!overridden)
		{
			definedLocation = this.location;
			overridden = true;
		}
		this.location = location;
	}

	@Override
	public synchronized void cleanup()
	{
		// Does nothing when no override is active, so calling it twice is harmless.
		if (overridden)
		{
			location = definedLocation;
			definedLocation = null;
			overridden = false;
		}
	}
}
