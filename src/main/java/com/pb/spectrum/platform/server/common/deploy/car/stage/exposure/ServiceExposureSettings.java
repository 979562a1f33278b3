/*
 * JAXB root element holding the exposures a stage declares; each serviceExposure child element
 * becomes one entry in the list, and the getter hands out that same list.
 */
package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The web service exposures of a stage, read from its "-exposure.xml".
 */
@XmlRootElement(name = "serviceExposureSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceExposureSettings
{
	/**
	 * Initialised empty, so an instance that gets no entries returns an empty list rather than
	 * null.
	 */
	@XmlElement(name = "serviceExposure")
	private List<ServiceExposure> serviceExposures = new ArrayList<>();

	public List<ServiceExposure> getServiceExposures()
	{
		return serviceExposures;
	}
}
