package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * How a service stage is exposed as a web service: its kind (SOAP or REST), the HTTP method of a REST exposure,
 * and whether it is enabled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceExposure implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "type", required = true)
	private String type;

	@XmlAttribute(name = "method")
	private String method;

	@XmlAttribute(name = "enabled")
	private boolean enabled = true;

	ServiceExposure()
	{
	}

	ServiceExposure(String type, String method, boolean enabled)
	{
		this.type = type;
		this.method = method;
		this.enabled = enabled;
	}
}
